/*
 * Calls a CMS service through CmsRequest, using the base URL and credentials held under by_ keys
 * in the common configuration. A business call builds a value object, obtains a token (the stored
 * one from ApiTokenBusiness, or a fresh one from /Authorization that is then saved through
 * ApiTokenService), and posts to base URL plus "/CommonService" with bizCode inside the body and
 * the token as the Authorization header. parseRep maps the JSON reply onto a TaxResult<CmsRepVo>.
 * reTryErrorWithToken reauthorizes once on a token error and repeats the call.
 */
package kd.taxc.tsate.business.api.cms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.token.ApiTokenBusiness;
import kd.taxc.tsate.business.token.ApiTokenService;
import kd.taxc.tsate.common.api.cms.CmsBaseApiVo;
import kd.taxc.tsate.common.api.cms.CmsRepVo;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.CommonInfoUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * CMS接口类
 */
public class CmsApi {
    /**
     * The logger is keyed to CmsRepVo, so these lines appear under that class's name.
     */
    private static Log logger = LogFactory.getLog(CmsRepVo.class);

    /**
     * Configuration is read on every call; the object carries no token and targets /Authorization.
     */
    public static CmsBaseApiVo buildAuthorizationVo() {
        Map<String, String> configInfo = CommonInfoUtil.getCommonConfigInfo();
        CmsBaseApiVo cmsBaseApiVo = new CmsBaseApiVo(configInfo.get("by_base_url"), configInfo.get("by_appId"),
                configInfo.get("by_userName"), configInfo.get("by_passWord"));
        cmsBaseApiVo.setBizCode("/Authorization");
        return cmsBaseApiVo;
    }

    public static CmsBaseApiVo buildBusinessVo(String bizCode) {
        CmsBaseApiVo cmsBaseApiVo = buildAuthorizationVo();
        // The token is fetched while bizCode is still "/Authorization", so any authorization
        // getToken triggers takes the authorization path of doPost.
        cmsBaseApiVo.setToken(getToken(cmsBaseApiVo));
        cmsBaseApiVo.setBizCode(bizCode);
        return cmsBaseApiVo;
    }

    public static TaxResult<CmsRepVo> reTryErrorWithToken(TaxResult<CmsRepVo> repResult, String bizCode,
            Map<String, Object> params) {
        if (!repResult.isSuccess()) {
            // The code is String.valueOf of the reply's ErrorCode, so an ErrorCode of 401 matches
            // "401"; the message check is case-sensitive.
            if ("401".equals(repResult.getCode()) || repResult.getMessage().startsWith("token")) {
                logger.info("reTryErrorWithToken");
                updateToken();
                // Retries exactly once: a new object looks the token up again via getToken, and
                // the second result is returned unchecked.
                return parseRep(doPost(buildBusinessVo(bizCode), params));
            }
        }
        return repResult;
    }

    /**
     * 获取token
     *
     * @param cmsBaseApiVo
     * @return
     */
    public static String getToken(CmsBaseApiVo cmsBaseApiVo) {
        // A blank or absent stored token triggers authorization; a failed authorization throws
        // instead of returning an empty token.
        String token = ApiTokenBusiness.getEnableToken(SupplierEnum.CMS);
        if (StringUtils.isBlank(token)) {
            TaxResult<CmsRepVo> authorizationResult = authorization(cmsBaseApiVo);
            if (!authorizationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("调用获取token异常，请检查配置或联系管理员。", "CmsApi_0", "taxc-tsate-business"));
            }
            // The token is the "token" field of the reply's Data object.
            token = authorizationResult.getData().getJSONObjectData().getString("token");
            ApiTokenService.updateOrSaveToken(SupplierEnum.CMS, token);
        }
        return token;
    }

    public static void updateToken() {
        // Unlike getToken, this always reauthorizes, overwriting the stored token.
        TaxResult<CmsRepVo> authorizationResult = authorization(buildAuthorizationVo());
        if (!authorizationResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("调用获取token异常，请检查配置或联系管理员。", "CmsApi_0", "taxc-tsate-business"));
        }
        ApiTokenService.updateOrSaveToken(SupplierEnum.CMS, authorizationResult.getData().getJSONObjectData().getString("token"));
    }

    /**
     * 授权接口
     *
     * @return
     */
    public static TaxResult<CmsRepVo> authorization(CmsBaseApiVo cmsBaseApiVo) {
        // Forcing the code sends doPost down the authorization path even if the object was built
        // for a business call; the caller's object keeps this change.
        cmsBaseApiVo.setBizCode("/Authorization");
        String rep = CmsApi.doPost(cmsBaseApiVo, buildAuthorizationMap(cmsBaseApiVo));
        return parseRep(rep);
    }

    protected static TaxResult<CmsRepVo> parseRep(String rep) {
        TaxResult<CmsRepVo> result = new TaxResult<>();
        // A blank reply gives a failed result with a message but no code or data.
        if (StringUtils.isBlank(rep)) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("接口未正常返回数据。请重试或联系技术人员。", "CmsApi_1", "taxc-tsate-business"));
            return result;
        }
        // A reply that is not a JSON object makes fastjson throw here rather than yield a failed
        // result.
        JSONObject jsonObject = JSON.parseObject(rep);
        // The reply fields Data, ErrorCode, Success and Msg fill the value object; its success,
        // message and code are copied to the TaxResult.
        CmsRepVo cmsRepVo =
                new CmsRepVo(jsonObject.get("Data"), jsonObject.getInteger("ErrorCode"), jsonObject.getBoolean("Success"), jsonObject.getString("Msg"));
        result.setSuccess(cmsRepVo.getSuccess());
        result.setMessage(cmsRepVo.getMsg());
        result.setCode(String.valueOf(cmsRepVo.getErrorCode()));
        result.setData(cmsRepVo);
        return result;
    }

    /**
     * 封装授权接口参数
     *
     * @param cmsBaseApiVo
     * @return
     */
    private static Map<String, Object> buildAuthorizationMap(CmsBaseApiVo cmsBaseApiVo) {
        Map<String, Object> authorizationMap = new HashMap<>();
        authorizationMap.put("appId", cmsBaseApiVo.getAppId());
        authorizationMap.put("userName", cmsBaseApiVo.getUserName());
        authorizationMap.put("passWord", cmsBaseApiVo.getPwd());
        return authorizationMap;
    }

    /**
     * post 请求
     *
     * @param cmsBaseApiVo
     * @param params
     * @return
     */
    public static String doPost(CmsBaseApiVo cmsBaseApiVo, Map<String, Object> params) {
        // 判断是否是授权接口
        boolean isAuthorization = "/Authorization".equals(cmsBaseApiVo.getBizCode());
        String url = cmsBaseApiVo.getBaseUrl() + cmsBaseApiVo.getBizCode();
        if (!isAuthorization) {
            params.put("bizCode", cmsBaseApiVo.getBizCode());
            url = cmsBaseApiVo.getBaseUrl() + "/CommonService";
        }
        // 授权接口的参数和返回含有密码与token，不写入日志
        logger.info("CMS req url={} param={}", url, isAuthorization ? "***" : params);
        String resp;
        // The Authorization header is sent only with a non-blank token; authorization calls carry
        // none and pass null headers.
        if (!StringUtils.isBlank(cmsBaseApiVo.getToken())) {
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", cmsBaseApiVo.getToken());
            resp = CmsRequest.doPost(url, header, JSON.toJSONString(params));
        } else {
            resp = CmsRequest.doPost(url, null, JSON.toJSONString(params));
        }
        logger.info("CMS resp ={}", isAuthorization ? "***" : resp);
        return resp;
    }
}
