/*
 * Company-info response holder that counts a non-SUCCESS code as a failure only when no data came
 * back, and reads the aggOrgId member from an object-shaped payload.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

public class RepCompanyInfoData extends RepTaskData {

    @Override
    public boolean isFaild() {
        return super.isFaildWithNoData();
    }
    
    /**
     * Returns null when the payload is not a JSONObject or has no aggOrgId.
     */
    public String getQyxOrgId(){
        String qyxOrgId = null;
        if (this.getOriginData() instanceof JSONObject){
            JSONObject valueData = (JSONObject)this.getOriginData();
            qyxOrgId = valueData.getString("aggOrgId");
        }
        return qyxOrgId;
    }
}
