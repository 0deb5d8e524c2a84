/*
 * Calls Zwy tax endpoints for tax proof, home information and approved-info downloads. Each public
 * method first obtains a token from KdDirectDeclareService and returns that result unchanged if it
 * failed. Otherwise it builds a BaseRequestParams with app id, random nonce, timestamp and token,
 * adds business params and optional login-identity extra info, calls genSign last, and posts the
 * JSON through ZwyRequest with empty headers. The base URL and app id are read from the common
 * config on every call. A response counts as successful only when its code field is the string
 * "0", and the raw response text becomes the result data.
 */
package kd.taxc.tsate.msmessage.service.zwy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.enums.KddlfsMappingEnums;
import kd.taxc.tsate.msmessage.service.KdDirectDeclareService;
import kd.taxc.tsate.msmessage.service.zwy.ZwyRequest;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwyDfsfMappingEnums;

public class ZwyApi {
    /**
     * JSON field names that dealRespResult reads from the response.
     */
    private static final String CODE_NUMBER = "code";
    private static final String MSG_NUMBER = "message";
    private static Log logger = LogFactory.getLog(ZwyApi.class);

    private static String ZWYTOKENKEY = "tsate_zwytoken_key";

    /**
     * skssqq and skssqz are sent as periodBegin and periodEnd, and identityData supplies the login
     * extra info. On success the data is the raw response and no message is set, unlike the
     * results built by dealRespResult.
     */
    public static ApiResult taxProve(String submitMonth, String skssqq, String skssqz, String taxCode, String taxType, IdentityData identityData){
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(), identityData);
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("periodBegin",skssqq);
        businessParams.put("periodEnd",skssqz);
        businessParams.put("submitMonth",submitMonth);
        businessParams.put("taxCode",taxCode);
        businessParams.put("taxType",taxType);
        reqparams.addBusinessParams(businessParams);
        reqparams.addExtraInfoParams(getExtralInfo(identityData));
        // Signing happens only after the business and extra info are in place; the other methods
        // keep the same order.
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl)
                .append("/taxopenservice/auto-tax/tax-info/get/tax/prove")
                .toString();
        //访问
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        //0 成功  其余失败
        if (!"0".equals(code)) {
            String msg = json.getString("message");
            return ApiResult.fail(msg);
        }
        return ApiResult.success(rep);
    }

    /**
     * Each call gets a fresh UUID nonce and the current time in milliseconds as a decimal string.
     * With null identityData no extra info is attached, which is how declareDataQuery and
     * downLoadApprovedInfos call it.
     */
    private static BaseRequestParams getBaseRequstParams(String token, IdentityData identityData) {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String appCode = configMap.get("zwy_app_id");
        String nonce = UUID.randomUUID().toString();
        Long timestamp = System.currentTimeMillis();
        BaseRequestParams reqParams = new BaseRequestParams();
        reqParams.setAppId(appCode);
        reqParams.setNonce(nonce);
        reqParams.setTimestamp(timestamp.toString());
        reqParams.setToken(token);
        if (identityData != null ){
            reqParams.addExtraInfoParams(getExtralInfo(identityData));
        }
        return reqParams;
    }

    /**
     * Builds the login block from identityData, which must be non-null. The username is sent
     * twice, once as username and once as sfzjhm inside additionalExtend; dlfs comes from
     * KddlfsMappingEnums by login type.
     */
    private static Map<String,Object> getExtralInfo(IdentityData identityData) {
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("username", identityData.getUsername());
        extraInfo.put("password", identityData.getPassword());
        extraInfo.put("taxmanName",identityData.getTaxmanName());
        extraInfo.put("taxmanPwd", identityData.getTaxmanPwd());
        ZwyDfsfMappingEnums dlsfEnum = ZwyDfsfMappingEnums.valueOfKdCode(identityData.getDlsf());
        if(dlsfEnum == null){
            // 默认办税人
            dlsfEnum = ZwyDfsfMappingEnums.BSR;
        }
        extraInfo.put("dlsf", dlsfEnum.getZwyCode());
        extraInfo.put("dlfs", KddlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
        Map<String, Object> additionalExtend = new HashMap<>();
        additionalExtend.put("sfzjhm",identityData.getUsername());
        additionalExtend.put("shPhone",identityData.getTelephoneNum());
        additionalExtend.put("caPwd",identityData.getCapassword());
        additionalExtend.put("rackId",identityData.getJghm());
        additionalExtend.put("rackPort",identityData.getJgport());
        extraInfo.put("additionalExtend", additionalExtend);
        return extraInfo;
    }

    /**
     * Every public method calls this first; the token is the result's data, and callers cast it to
     * String.
     */
    private static ApiResult refreshToken() {
        return KdDirectDeclareService.getToken();
    }

    /**
     * Sends no identity data; taskType goes out as infoType and nsrsbh as taxCode. Unlike
     * taxProve, a successful result here also carries the response message.
     */
    public static ApiResult declareDataQuery(String taskType,String nsrsbh){
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        BaseRequestParams reqparams = getBaseRequstParams((String) tokenResult.getData(), null);
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("infoType",taskType);
        businessParams.put("taxCode",nsrsbh);
        reqparams.addBusinessParams(businessParams);
        reqparams.genSign();
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String url = new StringBuilder(baseUrl)
                .append("/taxopenservice/auto-tax/tax-info/get/home/information")
                .toString();
        //访问账无忧接口
        String rep = ZwyRequest.doPost(url, new HashMap(0), JSON.toJSONString(reqparams));
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString("code");
        String msg = json.getString("message");
        //0 成功  其余失败
        if (!"0".equals(code)) {
            return ApiResult.fail(msg);
        }
        ApiResult successResult = ApiResult.success(rep);
        successResult.setMessage(msg);
        return successResult;
    }

    /**
     * Looks up identity data by nsrsbh through ConnectConfigService, so this request carries login
     * extra info; the sibling downLoadApprovedInfos sends the token alone.
     */
    public static ApiResult downLoadApprovedinfosTask(String nsrsbh) {
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("taxCode",nsrsbh);
        BaseRequestParams reqParams = getBaseRequstParamsAndBuildSignInfo((String) tokenResult.getData(), businessParams,ConnectConfigService.queryIdentityDataByNsrsbh(nsrsbh));
        // only business params are logged; the request carries token and login credentials
        logger.info("zwy approvedInfos task businessParams={}",JSON.toJSONString(businessParams));
        String rep = ZwyRequest.doPost(buildUrl("/taxopenservice/auto-tax/tax-info/approvedInfos"), new HashMap(0), JSON.toJSONString(reqParams));
        return dealRespResult(rep);
    }

    public static ApiResult downLoadApprovedInfos(String nsrsbh) {
        ApiResult tokenResult = refreshToken();
        if (!tokenResult.getSuccess()) {
            return tokenResult;
        }
        Map<String, Object> businessParams = new HashMap<>(8);
        businessParams.put("taxCode",nsrsbh);
        BaseRequestParams reqParams = getBaseRequstParamsAndBuildSignInfo((String) tokenResult.getData(), businessParams,null);
        // only business params are logged; the request carries the token
        logger.info("zwy get approvedInfos businessParams={}",JSON.toJSONString(businessParams));
        String rep = ZwyRequest.doPost(buildUrl("/taxopenservice/auto-tax/tax-info/get/approvedInfos"), new HashMap(0), JSON.toJSONString(reqParams));
        return dealRespResult(rep);
    }

    private static ApiResult dealRespResult(String rep) {
        return dealRespResultByNumber(rep,CODE_NUMBER,MSG_NUMBER);
    }

    /**
     * 不同的接口code、msg字段名称不同
     */
    private static ApiResult dealRespResultByNumber(String rep,String codeNumber, String msgNumber) {
        // Both outcomes carry errorCode and message. For example, {"code":"0","message":"ok"}
        // gives success with the whole response text as data, errorCode "0" and message "ok". A
        // code of "5", or no code at all, gives fail with the message set.
        JSONObject json = JSON.parseObject(rep);
        String code = json.getString(codeNumber);
        String msg = json.getString(msgNumber);
        ApiResult result;
        //0 成功  其余失败
        if (!"0".equals(code)) {
            result = ApiResult.fail(msg);
        }else{
            result = ApiResult.success(rep);
        }
        result.setErrorCode(code);
        result.setMessage(msg);
        return result;
    }

    /**
     * Appends the path to zwy_base_url from the common config; a missing entry makes new
     * StringBuilder(null) throw NullPointerException.
     */
    private static String buildUrl(String url){
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        String baseUrl = configMap.get("zwy_base_url");
        String completeUrl = new StringBuilder(baseUrl)
                .append(url)
                .toString();
        return completeUrl;
    }

    /**
     * Builds the base params, adds the business params, then signs, in that order, so callers must
     * hand in every business field up front.
     */
    private static BaseRequestParams getBaseRequstParamsAndBuildSignInfo(String data, Map<String, Object> businessParams,IdentityData identityData) {
        BaseRequestParams reqparams = getBaseRequstParams(data, identityData);
        reqparams.addBusinessParams(businessParams);
        reqparams.genSign();
        return reqparams;
    }
}
