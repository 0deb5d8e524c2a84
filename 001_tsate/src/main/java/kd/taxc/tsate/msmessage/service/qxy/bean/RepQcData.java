/*
 * Response holder that, once parse finishes, takes the "initData" member from an object-shaped
 * payload and keeps it in qcData.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class RepQcData extends RepData {
    
    /**
     * Declared as Object because parsing can store either a JSONArray or a JSONObject here.
     */
    Object qcData;
    
    
    public Object getQcData() {
        return qcData;
    }


    public void setQcData(JSONObject qcData) {
        this.qcData = qcData;
    }


    @Override
    public void afterParse() {
        super.afterParse();
        parseQcData();
    }
    
    /**
     * qcData is left as it was when the payload is not a JSONObject or initData is neither an
     * array nor an object.
     */
    private void parseQcData(){
        Object data = this.getOriginData();
        if (data instanceof JSONObject){
            JSONObject json = (JSONObject)data;
            Object initData = json.get("initData");
            if (initData instanceof JSONArray){
                this.qcData = initData;
            } else if (initData instanceof JSONObject){
                this.qcData = initData;
            }
        }
        
    }
}
