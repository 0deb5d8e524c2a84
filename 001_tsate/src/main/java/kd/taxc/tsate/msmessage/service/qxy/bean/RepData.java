/*
 * Holds one JSON response: parse copies reqId, code, message and data from the response object
 * into fields, then sets success from the response's success flag combined with isFaild.
 * beforParse and afterParse are empty hooks run at the start and end of parse, which subclasses
 * override to reshape the payload. Subclasses can also override isFaild to change what counts as a
 * failure. wrap copies the request id and raw payload onto another instance so the same data can
 * be read through a subclass.
 */
package kd.taxc.tsate.msmessage.service.qxy.bean;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RepData {
    private static Log logger = LogFactory.getLog(RepData.class);
    
    /**
     * Raw value of the response's "data" member; it may be a JSONObject, a JSONArray, another
     * value or null, and subclasses branch on its type.
     */
    private Object originData;

    /**
     * The whole response object last passed to parse, used by toString.
     */
    private JSONObject repData;
    
    private String reqId;
    
    private String erroCode;
    
    private Boolean success;

    private String message;
    

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErroCode() {
        return erroCode;
    }

    public void setErroCode(String erroCode) {
        this.erroCode = erroCode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getOriginData() {
        return originData;
    }

    public void setOriginData(Object originData) {
        this.originData = originData;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public JSONObject getRepData() {
        return repData;
    }

    public void setRepData(JSONObject repData) {
        this.repData = repData;
    }

    /**
     * Copies only reqId and originData into t and returns that same instance; erroCode, message
     * and success are not carried over.
     */
    public <T extends RepData> T wrap(T t){
        t.setReqId(this.getReqId());
        t.setOriginData(originData);
        return t;
    }
    
    public void beforParse(){
        //解析之前检查是否需要特殊处理
    }
    
    public void afterParse(){
        //解析之后检查是否需要特殊处理
    }
    

    /**
     * Fields are assigned before success is computed so that isFaild, which subclasses may
     * override, sees the new code and payload; afterParse runs last, so hooks see the final
     * success and message. For example, success true with code "FAIL" gives success false.
     */
    public void parse(final JSONObject repJson) {
        
        beforParse();
        this.repData = repJson;
        final String reqId = repJson.getString("reqId");
        final String errCode = repJson.getString("code");
        final String message = repJson.getString("message");
        
        final Object responseData = repJson.get("data");
        this.erroCode = errCode;
        this.message = message;
        this.reqId = reqId;
        this.originData = responseData;
        logger.info("请求流水号：{}",reqId);
        
        this.setSuccess(repJson.getBoolean("success") && !isFaild());
        
        
        
        this.setMessage(message);
        
        this.setMessage(message);
        RepData data = new RepData();
        data.setReqId(reqId);
        data.setOriginData(responseData);
        afterParse();
    }


    /**
     * Any code other than exactly "SUCCESS", including a null code, counts as a failure.
     */
    public boolean isFaild() {
        //得判断所有失败
        return !"SUCCESS".equals(this.erroCode);
    }
    
    /**
     * Needs both a non-SUCCESS code and a null payload, so a non-SUCCESS response that still
     * carries data is not a failure here.
     */
    public boolean isFaildWithNoData(){
        return !"SUCCESS".equals(this.erroCode) && originData == null;
    }
    
    @Override
    public String toString() {
        // Falls back to the default Object text when parse has not run.
        if (this.repData != null){
            return repData.toJSONString();
        }
        return super.toString();
    }
    
}
