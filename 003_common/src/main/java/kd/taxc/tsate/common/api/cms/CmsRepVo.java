/*
 * Wraps one CMS response. getJSONObjectData and getJSONArraryData return the payload as fastjson
 * types: a value that already has the right type is returned as is, a String is parsed, and any
 * other object is converted with JSON.toJSON before the cast.
 */
package kd.taxc.tsate.common.api.cms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 版云（CMS）接口返回：Data、ErrorCode、Success、Msg。
 */
public class CmsRepVo {

    /**
     * Stays untyped because the payload can arrive as a JSON string, a parsed JSON value, or a
     * plain object. The two accessors below handle each of these forms.
     */
    private Object data;
    private Integer errorCode;
    private Boolean success;
    private String msg;

    public CmsRepVo(Object data, Integer errorCode, Boolean success, String msg) {
        this.data = data;
        this.errorCode = errorCode;
        this.success = success;
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * 以 JSON 对象取返回数据，数据为字符串时按 JSON 解析
     */
    public JSONObject getJSONObjectData() {
        // A null payload passes through the cast unchanged, so this method returns null rather
        // than an empty object.
        if (data == null || data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String) {
            return JSON.parseObject((String) data);
        }
        // Converts a non-string object such as a Map into its JSON tree form before casting it.
        return (JSONObject) JSON.toJSON(data);
    }

    /**
     * 以 JSON 数组取返回数据，数据为字符串时按 JSON 解析
     */
    public JSONArray getJSONArraryData() {
        // As with the object accessor, a null payload returns null rather than an empty array.
        if (data == null || data instanceof JSONArray) {
            return (JSONArray) data;
        }
        if (data instanceof String) {
            return JSON.parseArray((String) data);
        }
        return (JSONArray) JSON.toJSON(data);
    }
}
