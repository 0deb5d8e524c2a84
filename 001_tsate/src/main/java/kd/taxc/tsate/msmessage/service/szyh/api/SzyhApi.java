/*
 * Calls two declaration query endpoints. Each call builds a signed URL from the common config,
 * posts the business parameters and wraps the reply in an ApiResult. declareDataQuery returns the
 * reply text; declareFileQuery returns raw bytes but first checks whether they are a JSON error
 * body. Exceptions, empty replies and error codes become failed results instead of propagating, so
 * callers only inspect the ApiResult. Every call signs with a fresh timestamp and random nonce, so
 * a URL is built for one request only.
 */
package kd.taxc.tsate.msmessage.service.szyh.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 神州云合申报信息查询接口（地址 cloudcc_base_url，签名同 CloudccDirectDeclareService：
 * accessKeyID、时间戳、随机数经 cloudcc_access_password 签名后拼在地址上）
 */
public class SzyhApi {

    private static Log logger = LogFactory.getLog(SzyhApi.class);

    /**
     * Sent as the version URL parameter and included in the signed string.
     */
    private static final String VERSION = "1.0";

    /**
     * The trailing Z is literal text; signedUrl formats the time in GMT+08:00, not UTC.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Compared only with the Code field of a JSON body that declareFileQuery finds in place of a
     * file.
     */
    private static final String SUCCESS_CODE = "200";

    private SzyhApi() {
    }

    /**
     * 申报数据查询
     *
     * @param businessType 业务类型：DECLARE_LIST、OVERDUE、DECLARE_RES、DEDUCTION_RES
     * @param nsrsbh       纳税人识别号
     * @param yyyyMM       申报月份
     * @return 成功时 data 为接口返回的 JSON 文本（Code、Data）
     */
    public static ApiResult declareDataQuery(String businessType, String nsrsbh, String yyyyMM) {
        try {
            // The URL is signed before the body is built, so the body parameters are not covered
            // by the signature.
            String url = signedUrl("/declarationInfo/queryDeclarationData");
            String response = SzyhRequest.doPost(url, null, buildParams(businessType, nsrsbh, yyyyMM, null));
            // isBlank also treats a whitespace-only reply as empty.
            if (StringUtils.isBlank(response)) {
                return fail(ResManager.loadKDString("神州云合申报数据查询接口返回为空", "SzyhApi_0", "taxc-tsate-mservice", new Object[0]));
            }
            // The reply text is returned as is with success set; its Code field is not checked in
            // this method.
            return CustomApiResult.dealResponse(response, null, "4", true);
        } catch (Exception e) {
            logger.error("szyh queryDeclarationData " + nsrsbh, e);
            return fail(ResManager.loadKDString("神州云合申报数据查询接口调用异常：", "SzyhApi_1", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
    }

    /**
     * 申报文件查询
     *
     * @param businessType 业务类型：DECLARE_LIST、OVERDUE、DECLARE_INFORMATION
     * @param nsrsbh       纳税人识别号
     * @param yyyyMM       申报月份
     * @param yhTaxType    神州云合税种，可为空
     * @return 成功时 data 为文件字节（zip）
     */
    public static ApiResult declareFileQuery(String businessType, String nsrsbh, String yyyyMM, String yhTaxType) {
        try {
            String url = signedUrl("/declarationInfo/queryDeclarationFile");
            // Byte mode is used because a successful reply is a zip file, not text.
            byte[] data = SzyhRequest.doPostByteMode(url, null, buildParams(businessType, nsrsbh, yyyyMM, yhTaxType));
            if (data == null || data.length == 0) {
                return fail(ResManager.loadKDString("神州云合申报文件查询接口未返回文件", "SzyhApi_2", "taxc-tsate-mservice", new Object[0]));
            }
            // A zip file does not start with '{', so a leading brace is taken to mean a JSON
            // reply. For example, a Code other than 200 returns a failure carrying its Message
            // field. A JSON body with Code 200 falls through and its bytes are returned as if they
            // were the file.
            if (data[0] == '{') {
                JSONObject json = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
                if (!SUCCESS_CODE.equals(json.getString("Code"))) {
                    return fail(json.getString("Message"));
                }
            }
            return CustomApiResult.dealResponse(data, null, "4", true);
        } catch (Exception e) {
            logger.error("szyh queryDeclarationFile " + nsrsbh, e);
            return fail(ResManager.loadKDString("神州云合申报文件查询接口调用异常：", "SzyhApi_3", "taxc-tsate-mservice", new Object[0]) + e.getMessage());
        }
    }

    private static Map<String, Object> buildParams(String businessType, String nsrsbh, String yyyyMM, String yhTaxType) {
        // businessType, orgTaxNum and declareDate are always sent, even when null. taxType is
        // added only when it is non-empty.
        Map<String, Object> params = new HashMap<>(8);
        params.put("businessType", businessType);
        params.put("orgTaxNum", nsrsbh);
        params.put("declareDate", yyyyMM);
        if (StringUtils.isNotEmpty(yhTaxType)) {
            params.put("taxType", yhTaxType);
        }
        return params;
    }

    private static String signedUrl(String path) throws UnsupportedEncodingException {
        Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
        UrlParams urlParams = new UrlParams();
        urlParams.setVersion(VERSION);
        // Local China time is written with a literal Z. For example, 14:00 local time becomes
        // T14:00:00Z.
        urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
        urlParams.setSignatureNonce(UUID.randomUUID().toString());
        urlParams.setAccessKeyID(configMap.get("cloudcc_access_id"));
        String passWord = configMap.get("cloudcc_access_password");
        // The configured password is passed through Md5Utils.getEncode, and the result serves as
        // the key for getSignature.
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        // The signature covers only the URL parameters set so far: version, timestamp, nonce and
        // access key id. It must be computed before setSignature adds the signature itself.
        String signature = Md5Utils.getSignature(HttpUtils.buildUrlParams(urlParams).getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        // The parameters are rebuilt after the signature is set, so the final query string
        // includes it.
        return configMap.get("cloudcc_base_url") + path + "?" + HttpUtils.buildUrlParams(urlParams);
    }

    private static ApiResult fail(String message) {
        // Every failure from this class uses this same code with success false and no data.
        return CustomApiResult.dealResponse(null, message, "3", false);
    }
}
