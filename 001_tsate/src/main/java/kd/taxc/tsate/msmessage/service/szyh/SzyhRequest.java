/*
 * Adapts one external integration to AbstractIscRequest. The adapter supplies a display name and
 * an on/off switch read from ISC_SWITCH_SZYH. resolveApiCode maps URL path fragments to script api
 * codes, and doHttpUtilPost picks the HTTP call and the result form by URL and body type. The
 * static helpers all send through one shared instance. doPost turns the result into a String,
 * while doPostByteMode returns raw bytes or Base64-decoded bytes.
 */
package kd.taxc.tsate.msmessage.service.szyh;

import com.alibaba.fastjson.JSON;

import java.util.Base64;
import java.util.Map;

import kd.taxc.tsate.business.api.AbstractIscRequest;

public class SzyhRequest extends AbstractIscRequest {
    /**
     * All static helpers share this one instance. The class shown holds no per-call state.
     */
    private static SzyhRequest req = new SzyhRequest();

    @Override
    protected String name() {
        return "神州云合";
    }

    @Override
    protected boolean getIscSwitch() {
        String name = "ISC_SWITCH_SZYH";
        return querySwitch(name);
    }

    @Override
    protected String resolveApiCode(String url, Map<String, String> headers, Map<String, Object> params) {
        String apiCode;
        // The checks are substring matches taken in order. "/externalCompany/companyDataFile" must
        // be tested before "/externalCompany/companyData", because the shorter path is a prefix of
        // the longer one and would otherwise claim file URLs.
        if (url.contains("/submissionOfTaxMessage/dataSubmit")) {
            apiCode = "script_szyh_datasubmit";
        } else if (url.contains("/declareDataFile/submit")) {
            apiCode = "script_szyh_submit";
        } else if (url.contains("/declarationResultController/declareNumResultQuery")) {
            apiCode = "script_szyh_declarenumresultquery";
        } else if (url.contains("/declarationResultController/declareFileNoResultQuery")) {
            apiCode = "script_szyh_declarefilenoresultquery";
        } else if (url.contains("/deductionController/deductionDeclareNum")) {
            apiCode = "script_szyh_deductiondeclarenum";
        } else if (url.contains("/externalCompany/companyDataFile")) {
            apiCode = "script_szyh_companydatafile";
        } else if (url.contains("/externalCompany/companyData")) {
            apiCode = "script_szyh_companydata";
        } else if (url.contains("/token/getToken")) {
            apiCode = "script_szyh_gettoken";
        } else if (url.contains("/servyou/userService/userInit")) {
            apiCode = "script_szyh_userinit";
        } else if (url.contains("/servyou/orgService/orgInit")) {
            apiCode = "script_szyh_orginit";
        } else if (url.contains("/collectionResults/submit")) {
            apiCode = "script_szyh_collectionresults_submit";
        } else if (url.contains("/taxCollection/submit")) {
            apiCode = "script_szyh_taxcollection_submit";
        } else if (url.contains("/declarationInfo/queryDeclarationData")) {
            apiCode = "script_szyh_querydeclarationdata";
        } else if (url.contains("/declarationInfo/queryDeclarationFile")) {
            apiCode = "script_szyh_querydeclarationfile";
        } else {
            // A URL that matches none of the fragments yields a null api code.
            apiCode = null;
        }
        return apiCode;
    }

    /**
     * 按地址区分直接发送的请求方式
     *
     * @param url
     * @param headers
     * @param body
     * @return
     */
    @Override
    protected Object doHttpUtilPost(String url, Map<String, String> headers, Object body) {
        String bodyStr;

        if (url.contains("/declarationInfo/queryDeclarationData")) {
            // A Map body is serialized to JSON with fastjson, and any other body is sent as its
            // toString.
            bodyStr = body.toString();
            if (body instanceof Map) {
                bodyStr = JSON.toJSONString(body);
            }
            // The JSON response is turned into a String here, so doPost callers receive text for
            // query-data URLs.
            return new String(kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtil.doPostJSON(url, headers, bodyStr));
        }

        /**
         * queryDeclarationFile 返回为字节 流数据
         */
        if (url.contains("/declarationInfo/queryDeclarationFile")) {
            bodyStr = body.toString();
            if (body instanceof Map) {
                bodyStr = JSON.toJSONString(body);
            }
            // The result is returned without conversion, so doPostByteMode can take its byte[]
            // branch for file downloads.
            return kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtil.doPostJSON(url, headers, bodyStr);
        }

        /**
         * 字符串请求体以流方式发送
         */
        if (body instanceof String) {
            // A String body is sent as a stream. Any other body is cast to Map, so a body of
            // another type throws ClassCastException.
            return kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtil.doPostStream(url, headers, (String) body);
        }
        return kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtil.doPost(url, headers, (Map) body);
    }

    /**
     * 使用此方法调用接口时返回结果字符串
     *
     * @param url
     * @param headers
     * @param body
     * @return
     */
    public static String doPost(String url, Map<String, String> headers, String body) {
        Object data = req.post(url, headers, body);
        // A null result stays null. Any other result is returned as its toString.
        if (data == null) {
            return null;
        }
        return data.toString();
    }

    /**
     * 使用此方法调用接口时返回结果字符串
     *
     * @param url
     * @param headers
     * @param params
     * @return
     */
    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        Object data = req.post(url, headers, params);
        if (data == null) {
            return null;
        }
        return data.toString();
    }

    /**
     * 此方法返回字节数组
     *
     * @param url
     * @param headers
     * @param params
     * @return
     */
    public static byte[] doPostByteMode(String url, Map<String, String> headers, Map<String, Object> params) {
        Object data = req.post(url, headers, params);
        // The method starts from an empty array. A byte[] result is returned as is. A Map result
        // is Base64-decoded from its "data" entry when that entry is present. Any other result, or
        // a Map without "data", gives an empty array, never null.
        byte[] res = new byte[0];
        if (data instanceof byte[]) {
            res = (byte[]) data;
        } else if (data instanceof Map) {
            Object base64Str = ((Map) data).get("data");
            if (base64Str != null) {
                res = Base64.getDecoder().decode(base64Str.toString());
            }
        } else {
            res = new byte[0];
        }
        return res;
    }
}
