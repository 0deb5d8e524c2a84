/*
 * Requests an access token from a remote token endpoint and wraps the outcome in an ApiResult. The
 * base URL and credentials come from the common config map. getToken fills UrlParams with the
 * version, a GMT+08:00 timestamp, a random nonce and the access key id. buildSignature then signs
 * those parameters and appends the signed query string to the request URL before the POST. A
 * response whose Code is "200" yields a successful result carrying Token, while blank responses
 * and exceptions give a failed result with code "3".
 */
package kd.taxc.tsate.mservice;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * @Description 直连申报-token获取
 */
public class DeclareService {
    private static Log logger = LogFactory.getLog(DeclareService.class);

    // 版本号
    public static final String VERSION = "1.0";

    /**
     * The trailing 'Z' is a literal character, and the value is formatted in GMT+08:00, so the
     * suffix does not mark UTC.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * 获取token
     */
    public ApiResult getToken() {
        ApiResult apiResult;
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            // Kept as a StringBuilder because buildSignature appends the signed query string to it
            // in place.
            StringBuilder reqUrl = new StringBuilder(baseUrl).append("/token/getToken");
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            String timeStamp = DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00"));
            urlParams.setTimeStamp(timeStamp);
            // A new random nonce on each call makes every signed request string unique.
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            // Must run after every parameter is set, since the signature is computed over the
            // parameters present at that moment.
            buildSignature(urlParams, passWord, reqUrl);
            String response = SzyhRequest.doPost(reqUrl.toString(), null, "");
            // 返回内容含token，不写入日志
            logger.info(String.format("szyh getToken response received, empty: %s", StringUtils.isBlank(response)));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发返回为空", "DeclareService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            // String.valueOf lets a numeric or a string Code be compared as text.
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                apiResult = CustomApiResult.dealResponse(responseMap.get("Token"), (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), false);
            }
        } catch (Exception e) {
            // Also catches config, signing, HTTP and JSON errors, such as passWord.getBytes
            // throwing when the password entry is absent.
            logger.error("获取token异常：" + e);
            String message = ResManager.loadKDString("获取token异常", "DeclareService_1", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;

    }

    /**
     * Builds the query string from the current parameters and hashes the UTF-8 password into the
     * secret. It signs the query bytes with that secret, stores the signature in the parameters,
     * then rebuilds the query string including it and appends it after "?".
     */
    private static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

}
