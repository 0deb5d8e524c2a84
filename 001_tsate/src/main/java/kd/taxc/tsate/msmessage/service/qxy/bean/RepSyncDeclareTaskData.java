/*
 * Task-response holder that finds, for a given task id, the state reported for one voucher-type
 * code in that task's detail list.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;

public class RepSyncDeclareTaskData extends RepTaskData{
    
    @Override
    public void afterParse() {
        super.afterParse();
    }
    
    /**
     * A single-object payload is wrapped in a one-element array so both shapes share the loop; any
     * other payload leaves the array empty and yields null. For example, data {taskId:"t1",
     * detail:[{yzpzzlDm:"A", state:"2"}]} with taskId "t1" and an enum whose QxyCode is "A"
     * returns "2".
     */
    public String getState(String taskId,QxyPzlDmEnum yzpzzldm){
        JSONArray array = new JSONArray();
        if (this.getOriginData() instanceof JSONObject){
            array.add(this.getOriginData());
        } else if (this.getOriginData() instanceof JSONArray){
            array = (JSONArray)this.getOriginData();
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject task = array.getJSONObject(i);
            String itemTaskId = task.getString("taskId");
            if (itemTaskId.equals(taskId)){
                JSONArray detailArray = task.getJSONArray("detail");
                // The first matching task without a detail array ends the search with null, even
                // if a later element has the same task id.
                if (detailArray == null){
                    return null;
                }
                for (int z = 0; z < detailArray.size(); z++) {
                    JSONObject detail = detailArray.getJSONObject(z);
                    String state = detail.getString("state");
                    String yzpzzl = detail.getString("yzpzzlDm");
                    if (yzpzzldm.getQxyCode().equals(yzpzzl)){
                        return state;
                    }
                }
            }
        }
        return null; 
    }
}
