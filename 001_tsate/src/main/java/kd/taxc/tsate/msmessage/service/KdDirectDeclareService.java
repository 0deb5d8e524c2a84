/*
 * Drives a remote tax-filing HTTP service for declaration records. It uploads form data, submits
 * declare, pay, verify, opening-data, history, screenshot, proof and PDF tasks, and then reads
 * their state or results. Each request method reads zwy_app_id and zwy_base_url from common
 * config, fetches a fresh token with getToken, fills a params map, signs it, and posts the JSON
 * through ZwyRequest. The signature is built by buildUrlParams, then timestamp, nonce and token
 * are added, and the result is MD5-hashed and RSA private-key encrypted. Replies are folded into
 * ApiResult, whose errorCode carries a status string such as "001", "1", "2", "3" or "4" for
 * callers. Task submissions chain into follow-ups: dealResponse polls queryTaskStatus, while
 * dealHistoryResponse, the four-argument dealResponse and dealPdfResponse hand off once to
 * downloadHistoryData, getQynsxx and searchResult.
 */
package kd.taxc.tsate.msmessage.service;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateDeclareQueryListBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.kd.KdMessageSendConstant;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.RsaCryptTools;
import kd.taxc.tsate.mservice.SupplierTaskServiceHelper;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.KdStateTypeEnum;
import kd.taxc.tsate.msmessage.enums.KddlfsMappingEnums;
import kd.taxc.tsate.msmessage.service.zwy.ZwyRequest;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;
import kd.taxc.tsate.msmessage.service.zwy.constant.ZwyDfsfMappingEnums;
import kd.taxc.tsate.msmessage.service.zwy.helper.ZwyTaxTranslateHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Nearly all methods are static; obtainPdf and obtainpRrove are instance methods but read no
 * instance fields, so any instance can serve them.
 */
public class KdDirectDeclareService {
    private static Log logger = LogFactory.getLog(KdDirectDeclareService.class);
    /**
     * Ends each entry appended to the request detail logs; being the platform separator, it gives
     * "\n" on Unix-like hosts and "\r\n" on Windows.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Requests an access token and returns it as the ApiResult data on success. The signature
     * covers only appId, timestamp and nonce, because no token exists yet. Server code "0" yields
     * success with the server message and code, and any other server code is passed through as a
     * failure. A blank body, an unparsable body and an exception all become failure code "001".
     * The other request methods call this first, so each remote operation in this class costs an
     * extra token round trip.
     */
    public static ApiResult getToken() {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> param = new HashMap<>();
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            // A new nonce and millisecond timestamp per call make the signature differ between
            // otherwise identical requests.
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            param.put("nonce", nonce);
            param.put("timestamp", timestamp);
            param.put("appId", appCode);
            // The signature input is the three values concatenated without separators. For
            // example, appId "A", timestamp 1000 and nonce "n" give md5Hex("A1000n"), and that hex
            // digest is then encrypted with the configured RSA private key.
            param.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(appCode + timestamp + nonce)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auth/token/get").toString();
            logger.info("zwy getoken params " + JsonUtil.toJson(param));
            logger.info("zwy getoken url " + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(param));
            logger.info("zwy getoken response " + response);
            // An empty or whitespace-only body returns before JSON parsing, with no data and code
            // "001".
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取Token返回为空", "KdDirectDeclareService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            // A null parse result falls to the else branch below and is reported with code "001".
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                // The code is compared as text via String.valueOf, so a missing code becomes
                // "null" and takes the failure branch.
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    // The token is read from data.token. If data is absent, the
                    // NullPointerException is caught below and reported as code "001".
                    apiResult = CustomApiResult.dealResponse(((Map<String, Object>) responseMap.get("data")).get("token"), (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), false);
                }
            } else {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            }
        } catch (Exception e) {
            logger.error("获取token处理异常：" + e);
            String message = ResManager.loadKDString("获取token处理异常", "KdDirectDeclareService_22", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }


    /**
     * Uploads the filled declaration form to the service. The form XML comes from
     * MessageService.collectionData; it is converted to a map, its Root content is normalised by
     * sortMap, serialised to JSON and encrypted into taxData. An area record with a region code
     * must exist for the business id, and a token must be obtained, before anything is posted.
     * Local failures and a blank reply use code "3", an unparsable reply or an exception uses
     * "001", and a parsed reply returns the server code, succeeding only on "0".
     */
    public static ApiResult withData(SBMessageBaseVo vo,StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            MessageSend send = new MessageSend();
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getBusinessType());
            send.setNsrType(vo.getType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.ZWY.getName());
            StringBuilder detailLog = new StringBuilder();
            logger.info("zwy getSbbData start:");
            // The MessageSend fields select the declare message for this business id, business
            // type, taxpayer type and node. The returned XML string is written to the detail log
            // even when it is blank.
            String reqContent = MessageService.collectionData(send, null, vo.getNsrsbh());
            detailLog.append(ResManager.loadKDString("申报报文:", "KdDirectDeclareService_6", "taxc-tsate-mservice")).append(reqContent).append(SEPARATOR);
            if (StringUtils.isNotBlank(reqContent)) {
                // Only the content under the Root element is sent onward, without the wrapper
                // element itself.
                Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(reqContent);
                Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");
                // Rows inside list-valued entries are filtered and reordered by their ewblxh
                // number before serialisation, so the JSON row order follows that number rather
                // than the XML order.
                sortMap(sbbDataMap);
                String sbbData = JsonUtil.toJson(sbbDataMap);
                Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                String appCode = configMap.get("zwy_app_id");
                String baseUrl = configMap.get("zwy_base_url");
                String nonce = UUID.randomUUID().toString();
                Long timestamp = System.currentTimeMillis();
                Map<String, Object> paramMap = new HashMap<>();
                //获取地区信息
                DynamicObject areaObj = CommonInfoUtil.getAreaInfo(Long.valueOf(vo.getBusinessId()));
                // A missing area record ends the call before any token is requested, so nothing is
                // sent to the remote service.
                if (areaObj == null) {
                    apiResult = CustomApiResult.dealResponse(null, ResManager.loadKDString("未配置地区信息", "KdDirectDeclareService_10", "taxc-tsate-mservice"), "3", false);
                    return apiResult;
                }
                logger.info("zwy save-getToken start:");
                apiResult = getToken();
                logger.info("zwy save-getToken end:" + JsonUtil.toJson(apiResult));
                // A null result or any getToken failure, whatever its server code, is replaced by
                // the generic token message with code "3" here, whereas most other methods use
                // "001".
                if (apiResult == null || !apiResult.getSuccess()) {
                    String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                    apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                    return apiResult;
                }
                // Converted with String.valueOf, while the other methods cast to String; a null
                // token value would therefore travel as the text "null".
                String token = String.valueOf(apiResult.getData());
                paramMap.put("nonce", nonce);
                paramMap.put("appId", appCode);
                paramMap.put("timestamp", timestamp);
                paramMap.put("token", token);
                // params holds the business fields that are sorted and signed. paramMap wraps them
                // with nonce, appId, timestamp and token, of which only timestamp, nonce and token
                // are appended to the signed text.
                Map<String, Object> params = new HashMap<>();
                params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
                params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
                params.put("taxCode", vo.getNsrsbh());
                params.put("region", areaObj.getString("xzqh"));
                // The service's tax-type code is looked up by business type in
                // KdMessageSendConstant's map; an unmapped business type leaves the value null.
                params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
                // The form JSON is encrypted with RsaCryptTools.encrypt, not the private-key
                // variant used for signing, and this ciphertext is what enters the signature.
                params.put("taxData", RsaCryptTools.encrypt(sbbData));
                paramMap.put("params", params);
                String urlParam = buildUrlParams(params);
                // Signature: the sorted params string, then timestamp, nonce and token, MD5-hashed
                // and private-key encrypted. For params region "R" and taxCode "T1", timestamp
                // 1000, nonce "n" and token "k", the hashed text is "region=R&taxCode=T11000nk".
                paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
                String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/save/with-data").toString();
                logger.info("zwy save url:" + url);
                detailLog.append(ResManager.loadKDString("请求地址：", "KdDirectDeclareService_7", "taxc-tsate-mservice")).append(url).append(SEPARATOR);
                detailLog.append(ResManager.loadKDString("请求参数：", "KdDirectDeclareService_8", "taxc-tsate-mservice")).append(JsonUtil.toJson(paramMap)).append(SEPARATOR);
                // The detail log is saved against the declaration log id before posting, so the
                // request is recorded even if the post throws or returns nothing.
                DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
                String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
                logger.info(String.format("zwy save resonse: %s 纳税人识别号 %s", response,vo.getNsrsbh()));
                if (StringUtils.isBlank(response)) {
                    String message = ResManager.loadKDString("保存申报数据返回为空", "KdDirectDeclareService_9", "taxc-tsate-mservice");
                    apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                    return apiResult;
                }
                Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
                if (responseMap != null) {
                    // Success carries no data; the server code "0" becomes the errorCode.
                    if ("0".equals(String.valueOf(responseMap.get("code")))) {
                        apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), true);
                    } else {
                        apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), false);
                    }
                } else {
                    String message = ResManager.loadKDString("申报数据获取异常", "KdDirectDeclareService_5", "taxc-tsate-mservice");
                    apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                }
            } else {
                String message = ResManager.loadKDString("申报数据获取异常", "KdDirectDeclareService_5", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + ExceptionUtil.toString(e));
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Submits a declare task for the period, including the amount payable and the debit type taken
     * from the declaration record, then polls it through dealResponse with state type
     * "directdeclare". A token failure or an exception returns "001", and a blank reply returns
     * "3". Otherwise the result is the last polled status, or "2" or "3" when the server answers
     * the submission with 1003 or another non-zero code.
     */
    public static ApiResult declare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy declare-getToken start");
            apiResult = getToken();
            logger.info("zwy declare-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            // 申报记录
            DynamicObject declare = TsateDeclareQueryListBusiness.queryOneDeclareById(vo.getBusinessId());
            // A token value that is not a String throws ClassCastException here, which the catch
            // reports as "001".
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            params.put("taxCode", vo.getNsrsbh());
            // The record's bqybtse amount in plain decimal text, or "" when no record exists.
            params.put("amount", getYbtse(declare));
            // This is null for a record already marked paid, and buildUrlParams then signs it as
            // "debitType=null".
            params.put("debitType", getDebitType(declare));
            // getTaxLimit3 classifies the period from its start and end dates. The resulting
            // TaxPeriodType decides the annual and stamp-tax variants inside getZwyTaxType.
            String zwyTaxTypeCode = getZwyTaxType(vo.getBusinessType(), DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz()));
            params.put("taxType", zwyTaxTypeCode);
            // The requested debit date comes from vo.getPayDate() and is formatted like the period
            // dates.
            params.put("appointDebitDate", DateUtils.format(vo.getPayDate(), "yyyy-MM-dd"));
            // Credentials travel as one encrypted string under extraInfo. Because that string sits
            // in params, the ciphertext is part of the signed text.
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/submit").toString();
            logger.info("zwy declare params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy declare url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info("zwy declare resonse:" + response);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "KdDirectDeclareService_2", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            // A "0" reply starts status polling, and the result returned here is whatever state
            // polling last produced.
            apiResult = dealResponse(responseMap, vo, "directdeclare");
        } catch (Exception e) {
            logger.error("处理异常：" + ExceptionUtil.toString(e));
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Submits a debit task for the period's payable amount and the organisation's agreement
     * number, logs the request to the declaration log, then polls with state type "fastpay".
     * Unlike declare, the tax type comes straight from the business-type map, without the annual
     * or stamp-tax adjustments of getZwyTaxType. Error codes match declare: "001" for token
     * failure and exceptions, "3" for a blank reply.
     */
    public static ApiResult pay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy pay-getToken start");
            apiResult = getToken();
            logger.info("zwy pay-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            // 申报记录
            DynamicObject declare = TsateDeclareQueryListBusiness.queryOneDeclareById(vo.getBusinessId());
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            params.put("taxCode", vo.getNsrsbh());
            params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            params.put("amount", getYbtse(declare));
            // The org id is parsed with Long.parseLong. A non-numeric org throws, and the catch
            // reports "001".
            String agreementAccount = TctbTaxMainBusiness.getTripleAggrementInfo(Long.parseLong(vo.getOrg()));
            // A null or empty agreement number is sent as "", so the sfxyh key is always present
            // in both the body and the signed text.
            if (StringUtil.isNotEmpty(agreementAccount)) {
                params.put("sfxyh", agreementAccount);
            } else {
                params.put("sfxyh", "");
            }
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/debit").toString();
            logger.info("zwy pay params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy pay url:" + url);
            // 请求数据记录日志
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("请求地址：", "KdDirectDeclareService_7", "taxc-tsate-mservice")).append(url).append(SEPARATOR);
            detailLog.append(ResManager.loadKDString("请求参数：", "KdDirectDeclareService_8", "taxc-tsate-mservice")).append(JsonUtil.toJson(paramMap)).append(SEPARATOR);
            // Persisted before the post, so a call that fails still leaves its request in the
            // declaration log.
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy pay resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发扣款任务返回为空", "KdDirectDeclareService_11", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, "fastpay");
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Asks the service for the taxpayer's current task states and reduces the reply to one status
     * with getTaskStatus, where type picks the state entry; "verify" reads the verify fields
     * instead. When that status is "2", the message, prefixed with the taxpayer id, is written
     * into the declaration record as declaring or paying. dealResponse calls this repeatedly while
     * polling, so each poll repeats the token request and, on status "2", the record update.
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String type) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> paramMap = new HashMap<>();
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            apiResult = getToken();
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            // Missing period dates are left out of params entirely, so they also drop out of the
            // signed text.
            if (vo.getSkssqq() != null) {
                params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            }
            if (vo.getSkssqz() != null) {
                params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            }
            params.put("taxCode", vo.getNsrsbh());
            // taxType is added only when a business type is set; otherwise no taxType key is sent
            // or signed.
            if (StringUtils.isNotBlank(vo.getBusinessType())) {
                Map<String, Object> voParams = vo.getParams();
                // For the ccxws/tbzt case, buildCcxwsTaxType runs with vo before the taxType
                // lookup reads vo.getBusinessType(), so any change it makes to vo's business type
                // is what that lookup sees. A null params map or a non-numeric businessId throws
                // and is reported as "001".
                if ("ccxws".equals(voParams.get("type")) && "tbzt".equals(voParams.get("key"))) {
                    Long businessId = Long.valueOf(String.valueOf(voParams.get("businessId")));
                    String supplierLabel = String.valueOf(vo.getParams().get("supplier"));
                    SupplierTaskServiceHelper.buildCcxwsTaxType(businessId, vo, supplierLabel);
                }
                params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            }
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/get/state").toString();
            logger.info("zwy querystatus params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy querystatus url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy querystatus resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空", "KdDirectDeclareService_17", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                apiResult = getTaskStatus(responseMap, type);
                // Only status "2" triggers a record update; other statuses are returned without
                // touching the declaration record.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("zwy处理中" + JsonUtil.toJson(apiResult));
                    StringBuilder msg = new StringBuilder();
                    // msg stays empty when the status carries no message, and that empty builder
                    // is still passed to the update.
                    if (kd.bos.util.StringUtils.isNotEmpty(apiResult.getMessage())) {
                        msg.append("纳税人识别号：").append(vo.getNsrsbh()).append(" ");
                        msg.append(apiResult.getMessage());
                    }
                    // "directdeclare" sets declarestatus to declaring with an extra true argument,
                    // and "fastpay" sets paystatus to paying. Any other type, such as "verify" or
                    // "getData", updates nothing.
                    if ("directdeclare".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", msg,true);
                    } else if ("fastpay".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(),vo.getId(), "paystatus", "paying", "1", msg);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Submits a credential verification task for the taxpayer and polls it with type "verify", so
     * the final status is the server's verifyState. Only taxCode and the encrypted login data are
     * sent.
     */
    public static ApiResult verify(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy verify-getToken start");
            apiResult = getToken();
            logger.info("zwy verify-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("taxCode", vo.getNsrsbh());
            // This endpoint takes the encrypted login data under "extInfo", while the other task
            // endpoints in this class use "extraInfo".
            builLoginParams(identityData, params, "extInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-company/verify").toString();
            logger.info("zwy virify params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy virify url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy virify resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发验证任务返回为空", "KdDirectDeclareService_13", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            apiResult = dealResponse(responseMap, vo, "verify");
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Packs the identity fields into a map, with dlsf and dlfs converted to the service's codes
     * and a nested additionalExtend map for the remaining fields. The map is serialised to JSON,
     * private-key encrypted, and the ciphertext is stored in params under key. Callers run it
     * before buildUrlParams, so the credentials are covered by the signature. A null identityData
     * throws NullPointerException, which each caller's catch reports as "001".
     */
    private static void builLoginParams(IdentityData identityData, Map<String, Object> params, String key) {
        Map<String, Object> extraInfo = new HashMap<>();
        extraInfo.put("username", identityData.getUsername());
        extraInfo.put("password", identityData.getPassword());
        extraInfo.put("taxmanName", identityData.getTaxmanName());
        extraInfo.put("taxmanPwd", identityData.getTaxmanPwd());
        ZwyDfsfMappingEnums dlsfEnum = ZwyDfsfMappingEnums.valueOfKdCode(identityData.getDlsf());
        // A dlsf value with no mapping falls back to BSR instead of failing the request.
        if (dlsfEnum == null) {
            dlsfEnum = ZwyDfsfMappingEnums.BSR;
        }
        extraInfo.put("dlsf", dlsfEnum.getZwyCode());
        // dlfs is derived from the identity's login type through KddlfsMappingEnums.
        extraInfo.put("dlfs", KddlfsMappingEnums.getDlfsByCode(identityData.getLoginType()));
        Map<String, Object> additionalExtend = new HashMap<>();
        additionalExtend.put("sfzjhm", identityData.getTaxmanSfz());
        additionalExtend.put("shPhone", identityData.getTelephoneNum());
        additionalExtend.put("caPwd", identityData.getCapassword());
        additionalExtend.put("rackId", identityData.getJghm());
        additionalExtend.put("rackPort", identityData.getJgport());
        extraInfo.put("additionalExtend", additionalExtend);
        params.put(key, RsaCryptTools.encryptByPrivateKey(JsonUtil.toJson(extraInfo)));
    }

    /**
     * Submits an obtain_qc task for the period and tax type with login data, then polls it with
     * state type "getData". A blank reply here returns "001", not "3" as in declare and pay.
     */
    public static ApiResult getQcData(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy getQcData-getToken start");
            apiResult = getToken();
            logger.info("zwy getQcData-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            params.put("taxCode", vo.getNsrsbh());
            params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/obtain_qc").toString();
            logger.info("zwy getQcData params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy getQcData url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy getQcData resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发获取期初任务返回为空", "KdDirectDeclareService_14", "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "001", false);
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, "getData");
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Reads the result of a screenshot task. Period, declaration type and month come from the
     * SbpzMessageVo keys rather than the vo getters, the tax type is translated by
     * ZwyTaxTranslateHelper, and no login data is sent. Server code "0" maps to success "4",
     * "7016" to success "2", and any other code to failure "001", with the reply data attached in
     * all three cases.
     */
    public static ApiResult getQynsxx(SBMessageBaseVo vo, StringBuilder failedLog) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy getQynsxx-getToken start");
            apiResult = getToken();
            logger.info("zwy getQynsxx-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("submitMonth", DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"));
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
            String zwyTaxType = ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(declareType, vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));
            params.put("taxType",zwyTaxType);
            // These dates use DateUtils.format's default pattern, whereas most other methods pass
            // "yyyy-MM-dd" explicitly.
            params.put("periodBegin",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ)));
            params.put("periodEnd",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            // The screenshot kind comes from vo.getScreenshotType(). A call reaching here from
            // screenShot therefore uses the type stored on vo, not screenShot's screenType
            // argument.
            params.put("type", vo.getScreenshotType());
            params.put("taxCode", vo.getNsrsbh());
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-company/screenshot/get").toString();
            logger.info("zwy getQynsxx params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy getQynsxx url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy getQynsxx resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取企业纳税信息返回为空", "KdDirectDeclareService_15", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "4", true);
                } else if ("7016".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "2", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "001", false);
                }
            } else {
                String message = ResManager.loadKDString("下发获取企业信息任务返回为空", "KdDirectDeclareService_21", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + ExceptionUtil.toString(e));
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Submits a screenshot task of kind screenType with login data and records the request in the
     * declaration log. On a "0" reply it reads the result once through getQynsxx; screenshots have
     * no polling loop. Other server codes give "3" and a blank reply gives "001".
     */
    public static ApiResult screenShot(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog, String screenType) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy screenShot-getToken start");
            apiResult = getToken();
            logger.info("zwy screenShot-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("submitMonth", DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"));
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
            String zwyTaxType = ZwyTaxTranslateHelper.getZwyTaxTypeByDeclareType(declareType, vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));
            params.put("taxType",zwyTaxType);
            params.put("periodBegin",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ)));
            params.put("periodEnd",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ)));
            params.put("taxCode", vo.getNsrsbh());
            params.put("type", screenType);
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/screenshot").toString();
            logger.info("zwy screenShot params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy screenShot url:" + url);
            // 请求数据记录日志
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("请求地址：", "KdDirectDeclareService_7", "taxc-tsate-mservice")).append(url).append(SEPARATOR);
            detailLog.append(ResManager.loadKDString("请求参数：", "KdDirectDeclareService_8", "taxc-tsate-mservice")).append(JsonUtil.toJson(paramMap)).append(SEPARATOR);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy screenShot resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发截图任务返回为空", "KdDirectDeclareService_16", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);

            // The four-argument overload is selected here; it hands off to getQynsxx instead of
            // polling task state.
            apiResult = dealResponse(responseMap, vo, screenType, true);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Registers the company with the service, using the company name from identityData and the
     * region from the area record found by taxpayer id. No login data is sent, and server code "0"
     * is the only success.
     */
    public static ApiResult saveQyxx(IdentityData identityData, SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            //获取地区信息
            DynamicObject areaObj = CommonInfoUtil.getAreaInfoByNsrsbh(vo.getNsrsbh());
            // This early failure is built with setters, so unlike the other failures no errorCode
            // is set on it here.
            if (areaObj == null) {
                apiResult.setSuccess(false);
                apiResult.setMessage(ResManager.loadKDString("未配置地区信息", "KdDirectDeclareService_10", "taxc-tsate-mservice"));
                return apiResult;
            }
            logger.info("zwy saveQyxx-getToken start");
            apiResult = getToken();
            logger.info("zwy saveQyxx-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("companyName", identityData.getNsrmc());
            // The region code is read from the area record's xzqh field, as in withData.
            params.put("region", areaObj.getString("xzqh"));
            params.put("taxCode", vo.getNsrsbh());
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/company/save").toString();
            logger.info("zwy saveQyxx params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy saveQyxx url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy saveQyxx resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("保存企业信息返回为空", "KdDirectDeclareService_19", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), String.valueOf(responseMap.get("code")), false);
                }
            } else {
                String message = ResManager.loadKDString("保存企业信息异常", "KdDirectDeclareService_20", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Fetches the data produced by an earlier history or opening-data task, without login data.
     * The key "qcxz" in vo's params selects the qc-taxdata endpoint, and any other key the general
     * taxdata one. Server code "0" maps to success "4", "1003" to success "2", and other codes to
     * failure "001", with the reply data attached.
     */
    public static ApiResult downloadHistoryData(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            logger.info("zwy downloadHistoryData start:");
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy save-downloadHistoryData start:");
            apiResult = getToken();
            logger.info("zwy save-downloadHistoryData end:" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            String token = String.valueOf(apiResult.getData());
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            params.put("taxCode", vo.getNsrsbh());
            params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            StringBuilder urlSb = new StringBuilder(baseUrl);
            // A null params map, or a key value that is not a String, throws; the catch reports
            // either case as "001".
            String key = (String)vo.getParams().get("key");
            if("qcxz".equals(key)){
                urlSb.append("/taxopenservice/auto-tax/tax-info/get/qc-taxdata");
            } else {
                urlSb.append("/taxopenservice/auto-tax/tax-info/get/taxdata");
            }
            String url = urlSb.toString();
            logger.info("zwy downloadHistoryData url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy downloadHistoryData resonse: %s 纳税人识别号 %s", response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取历史数据返回为空", "KdDirectDeclareService_23", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "4", true);
                } else if ("1003".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "2", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "001", false);
                }
            } else {
                String message = ResManager.loadKDString("历史数据获取异常", "KdDirectDeclareService_24", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Submits a task to collect history or, for key "qcxz", obtain_qc data, and logs the request.
     * On a "0" reply it calls downloadHistoryData once to read the result. There is no polling, so
     * a "2" from that read is returned as is.
     */
    public static ApiResult obtainHistory(SBMessageBaseVo vo, IdentityData identityData) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy obtainHistory-getToken start");
            apiResult = getToken();
            logger.info("zwy obtainHistory-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("periodBegin", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
            params.put("periodEnd", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
            params.put("taxCode", vo.getNsrsbh());
            params.put("taxType", KdMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));
            builLoginParams(identityData, params, "extraInfo");
            String key = (String)vo.getParams().get("key");
            // The empty markFunction is added before signing, so for qcxz requests the signed text
            // gains "markFunction=".
            if("qcxz".equals(key)){
                params.put("markFunction", "");
            }
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            StringBuilder urlSb = new StringBuilder(baseUrl);
            // The same key value decides both markFunction and the endpoint, so the two choices
            // always agree.
            if("qcxz".equals(key)){
                urlSb.append("/taxopenservice/auto-tax/tax-info/obtain_qc");
            } else {
                urlSb.append("/taxopenservice/auto-tax/tax-info/obtain-history");
            }
            String url = urlSb.toString();
            logger.info("zwy obtainHistory params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy obtainHistory url:" + url);
            // 请求数据记录日志
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("请求地址：", "KdDirectDeclareService_7", "taxc-tsate-mservice")).append(url).append(SEPARATOR);
            detailLog.append(ResManager.loadKDString("请求参数：", "KdDirectDeclareService_8", "taxc-tsate-mservice")).append(JsonUtil.toJson(paramMap)).append(SEPARATOR);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy obtainHistory resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发获取历史任务返回为空", "KdDirectDeclareService_25", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealHistoryResponse(responseMap, vo);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Submits a PDF task for the declaration with login data and, on a "0" reply, reads the result
     * once through searchResult. The tax type is resolved by DeclareTypeEnum.valueOfCode then
     * getZwyTaxType. An unknown declaration code leaves declareType null, and the resulting
     * NullPointerException is reported as "001".
     */
    public ApiResult obtainPdf(SBMessageBaseVo vo, IdentityData identityData) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy screenShot-getToken start");
            apiResult = getToken();
            logger.info("zwy screenShot-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("taxCode", vo.getNsrsbh());
            DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getString(SbpzMessageVo.Key.TYPENUMBER));
            TaxPeriodType periodType =DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
            String zwyTaxType = getZwyTaxType(declareType.getCode() , periodType);
            params.put("taxType",zwyTaxType);
            params.put("submitMonth",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"));
            params.put("periodBegin",DateUtils.format(vo.getSkssqq(),"yyyy-MM-dd"));
            params.put("periodEnd",DateUtils.format(vo.getSkssqz(),"yyyy-MM-dd"));
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/get/data/pdf").toString();
            logger.info("zwy obtainpdf params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy obtainpdf url:" + url);
            // 请求数据记录日志
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("请求地址：", "KdDirectDeclareService_7", "taxc-tsate-mservice")).append(url).append(SEPARATOR);
            detailLog.append(ResManager.loadKDString("请求参数：", "KdDirectDeclareService_8", "taxc-tsate-mservice")).append(JsonUtil.toJson(paramMap)).append(SEPARATOR);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy obtainpdf resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发截图任务返回为空", "KdDirectDeclareService_16", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            apiResult = dealPdfResponse(responseMap, vo, identityData);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * Requests a proof through ZwyApi.taxProve and, if that succeeds, reads the outcome with
     * searchResult. This method has no try block. An unknown declaration code therefore throws
     * NullPointerException to the caller instead of returning an ApiResult.
     */
    public ApiResult obtainpRrove(SBMessageBaseVo vo, IdentityData identityData) {
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getString(SbpzMessageVo.Key.TYPENUMBER));
        TaxPeriodType periodType =DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
        String zwyTaxType = getZwyTaxType(declareType.getCode() , periodType);
        // These dates use DateUtils.format's default pattern, while searchResult formats the same
        // dates as "yyyy-MM-dd".
        String skssqq = DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQQ));
        String skssqz = DateUtils.format(vo.getDate(SbpzMessageVo.Key.SKSSQZ));
        String taxcode = vo.getNsrsbh();
        // The submit month is passed as year-month text along with identityData; a failed proof
        // result is returned unchanged and stops the follow-up.
        ApiResult proveResult = ZwyApi.taxProve(DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"), skssqq, skssqz, taxcode, zwyTaxType, identityData);
        if(!proveResult.getSuccess()){
            return proveResult;
        }
        return searchResult(vo, identityData);
    }

    /**
     * Reads the result of a proof or PDF task, identified by submit month, period, voucher type
     * and tax type, with login data. The code mapping matches getQynsxx: "0" gives success "4",
     * "7016" gives success "2", and other codes give failure "001", each with the reply data.
     */
    public static ApiResult searchResult(SBMessageBaseVo vo, IdentityData identityData) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("zwy_app_id");
            String baseUrl = configMap.get("zwy_base_url");
            String nonce = UUID.randomUUID().toString();
            Long timestamp = System.currentTimeMillis();
            Map<String, Object> paramMap = new HashMap<>();
            logger.info("zwy searchResult-getToken start");
            apiResult = getToken();
            logger.info("zwy searchResult-getToken end" + JsonUtil.toJson(apiResult));
            if (apiResult == null || !apiResult.getSuccess()) {
                String message = ResManager.loadKDString("获取token异常", "KdDirectDeclareService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Date skssqq = vo.getDate(SbpzMessageVo.Key.SKSSQQ);
            Date skssqz = vo.getDate(SbpzMessageVo.Key.SKSSQZ);
            TaxPeriodType periodType =DateUtils.getTaxLimit3(skssqq, skssqz);
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);
            String token = (String) apiResult.getData();
            paramMap.put("nonce", nonce);
            paramMap.put("appId", appCode);
            paramMap.put("timestamp", timestamp);
            paramMap.put("token", token);
            Map<String, Object> params = new HashMap<>();
            params.put("submitMonth",DateUtils.format(vo.getDate(SbpzMessageVo.Key.SBQJ),"yyyy-MM"));
            params.put("periodBegin",DateUtils.format(skssqq,"yyyy-MM-dd"));
            params.put("periodEnd",DateUtils.format(skssqz,"yyyy-MM-dd"));
            params.put("type", vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE));
            // The raw TYPENUMBER string is passed here without first resolving it through
            // DeclareTypeEnum as obtainPdf does.
            params.put("taxType", getZwyTaxType(declareType, periodType));
            params.put("taxCode", vo.getNsrsbh());
            builLoginParams(identityData, params, "extraInfo");
            paramMap.put("params", params);
            String urlParam = buildUrlParams(params);
            paramMap.put("sign", RsaCryptTools.encryptByPrivateKey(DigestUtils.md5Hex(urlParam + timestamp + nonce + token)));
            String url = new StringBuilder(baseUrl).append("/taxopenservice/auto-tax/tax-info/get/search/result").toString();
            logger.info("zwy searchResult params:" + JsonUtil.toJson(paramMap));
            logger.info("zwy searchResult url:" + url);
            String response = ZwyRequest.doPost(url, null, JsonUtil.toJson(paramMap));
            logger.info(String.format("zwy searchResult resonse: %s 纳税人识别号 %s",response,vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取查询信息返回为空", "KdDirectDeclareService_26", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
                return apiResult;
            }
            Map<String, Object> responseMap = JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "4", true);
                } else if ("7016".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "2", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(responseMap.get("data"), (String) responseMap.get("message"), "001", false);
                }
            } else {
                String message = ResManager.loadKDString("获取查询信息返回为空", "KdDirectDeclareService_26", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s",e.getMessage(),vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常", "KdDirectDeclareService_3", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
            return apiResult;
        }
        return apiResult;
    }


    /**
     * Builds the text that is signed: entries sorted by key and written as key=value, joined by
     * '&'. Values are appended through StringBuilder, so null becomes "null" and other values use
     * their toString. For {taxType: "X", amount: "10", taxCode: "T"} the result is
     * "amount=10&taxCode=T&taxType=X", and an empty map gives "". Only the signature uses this
     * order; the request body serialises the caller's HashMap.
     */
    private static String buildUrlParams(Map<String, Object> paramMap) {
        //排序
        paramMap = sortByKey(paramMap);
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Object>> iterator = paramMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> item = iterator.next();
            stringBuilder
                    .append(item.getKey())
                    .append('=')
                    .append(item.getValue());
            // The separator goes only between entries, never after the last one.
            if (iterator.hasNext()) {
                stringBuilder.append('&');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Copies the map into a LinkedHashMap in ascending String key order, which is case-sensitive.
     * For example, "taxCode" sorts before "taxType" because 'C' precedes 'T', and any key starting
     * with an uppercase letter would precede all lowercase ones.
     */
    private static Map<String, Object> sortByKey(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>(map.size());
        map.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    /**
     * Reduces a get/state reply to one status. A non-"0" server code gives failure "3". For
     * "verify", verifyState and verifyMsg become errorCode and message. Otherwise the stateList
     * entry whose stateType equals KdStateTypeEnum.getTypeByKey(type) supplies stateVal, stateMsg
     * and its own JSON as data. A non-empty list with no match yields success "1", and a missing
     * list yields failure "1". A missing data object or an empty list returns the plain new
     * ApiResult.
     */
    private static ApiResult getTaskStatus(Map<String, Object> responseMap, String type) {
        ApiResult apiResult;
        apiResult = new ApiResult();
        // Any server code other than "0", including a missing one, is failure "3", which also ends
        // dealResponse's polling.
        if (!StringUtils.equals("0", String.valueOf(responseMap.get("code")))) {
            apiResult = CustomApiResult.dealResponse(null,
                    String.valueOf(responseMap.get("message")), "3", false);
        } else {
            // data is cast to a map; a non-map value throws ClassCastException, which
            // queryTaskStatus reports as "001".
            Map<String, Object> result = (Map<String, Object>) responseMap.get("data");
            if (result != null) {
                switch (type) {
                    case "verify":
                        // Missing fields become the text "null" through String.valueOf, so an
                        // absent verifyState reaches callers as errorCode "null".
                        apiResult = CustomApiResult.dealResponse(null,
                                String.valueOf(result.get("verifyMsg")),
                                String.valueOf(result.get("verifyState")), true);
                        break;
                    default:
                        boolean isMatch = false;
                        if (result.get("stateList") != null) {
                            List<Map<String, Object>> stateList = (List<Map<String, Object>>) result.get("stateList");
                            if (CollectionUtils.isNotEmpty(stateList)) {
                                for (Map<String, Object> stateMap : stateList) {
                                    // Only the first matching entry counts; later entries with the
                                    // same stateType are ignored.
                                    if (StringUtils.equals(KdStateTypeEnum.getTypeByKey(type), String.valueOf(stateMap.get("stateType")))) {
                                        isMatch = true;
                                        apiResult = CustomApiResult.dealResponse(JsonUtil.toJson(stateMap), String.valueOf(stateMap.get("stateMsg")), String.valueOf(stateMap.get("stateVal")), true);
                                        break;
                                    }
                                }
                                // No entry matched the requested state type. This is reported as
                                // success "1", which dealResponse keeps polling on.
                                if (!isMatch) {
                                    apiResult = CustomApiResult.dealResponse(null, null, "1", true);
                                }
                            }
                        } else {
                            // Without stateList the reply counts as failed with code "1";
                            // dealResponse stops polling on it because it is not a success.
                            apiResult = CustomApiResult.dealResponse(null,
                                    String.valueOf(responseMap.get("message")),
                                    "1", false);
                        }
                        break;
                }
            }
        }
        return apiResult;
    }


    /**
     * Follows up a task submission. On server code "0" it queries the task state. If that query
     * succeeds with "1" or "2", it re-queries until a failure, a status from "3" to "6", or four
     * more queries. Example: states 2, 2, 2, 2, 2 give five queries in all and return the last
     * "2"; states 2, 4 stop after two. Code "1003" returns success "2" without querying, any other
     * code returns failure "3", and a null map returns failure "3".
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("code")))) {
                apiResult = queryTaskStatus(vo, key);
                if (apiResult.getSuccess() && ("1".equals(apiResult.getErrorCode()) || "2".equals(apiResult.getErrorCode()))) {
                    logger.info("任务已下发+" + apiResult.getErrorCode() + "重试开始");
                    // 任务未结束时继续轮询状态，最多再查询4次
                    int num = 0;
                    // Each pass calls queryTaskStatus, which fetches its own token and, on status
                    // "2", writes the declaration record again.
                    do {
                        num++;
                        apiResult = queryTaskStatus(vo, key);
                    } while (apiResult.getSuccess() && !"3".equals(apiResult.getErrorCode()) && !"4".equals(apiResult.getErrorCode())
                            && !"5".equals(apiResult.getErrorCode()) && !"6".equals(apiResult.getErrorCode()) && num <= 3);
                }
            } else if ("1003".equals((String.valueOf(responseMap.get("code"))))) {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "2", true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("message"), "3", false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * On a "0" reply to a history task, reads the data at once with downloadHistoryData. Other
     * codes give failure "3" with the server message, and a null map gives failure "3".
     */
    private static ApiResult dealHistoryResponse(Map<String, Object> responseMap, SBMessageBaseVo vo) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("code")))) {
                apiResult = downloadHistoryData(vo);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String)responseMap.get("message"), "3", false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Screenshot follow-up: on "0", reads the screenshot result once with getQynsxx, passing a
     * fresh log builder. Other codes and a null map give failure "3". The extra boolean parameter
     * is what selects this overload over the polling one.
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key,
                                          boolean flag) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("code")))) {
                //请求截图接口
                apiResult = getQynsxx(vo,new StringBuilder());
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String)responseMap.get("message"), "3", false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * PDF follow-up: on "0", reads the result once with searchResult. Other codes and a null map
     * give failure "3", as in the other follow-ups.
     */
    private static ApiResult dealPdfResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, IdentityData identityData) throws InterruptedException {
        ApiResult apiResult = new ApiResult();
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("code")))) {
                apiResult = searchResult(vo,identityData);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String)responseMap.get("message"), "3", false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "KdDirectDeclareService_18", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Normalises the form map in place. Each list-valued entry loses its empty rows, is sorted by
     * the integer in ewblxh, and is written back into the same entry. Non-list values are left
     * untouched and a null map is ignored. Replacing values through entry.setValue while iterating
     * is allowed because the map's structure does not change.
     */
    private static void sortMap(Map<String, Object> sbbDataMap) {
        if (sbbDataMap != null) {
            for (Map.Entry<String, Object> entry : sbbDataMap.entrySet()) {
                if (entry.getValue() instanceof List) {
                    List<Map<String, String>> values = (List<Map<String, String>>) entry.getValue();
                    // 兜底代码 过滤掉剔除申报数据为空的项目
                    values = values.stream().filter(item-> EmptyCheckUtils.isNotEmpty(item)).collect(Collectors.toList());
                    values.sort(Comparator.comparingInt(o1 -> {
                        try {
                            // A missing or non-numeric ewblxh sorts as 99. For example, rows with
                            // ewblxh "3", absent and "1" come out in the order "1", "3", absent.
                            // Rows with equal keys keep their relative order because List.sort is
                            // stable.
                            return Integer.parseInt(o1.get("ewblxh"));
                        } catch (NumberFormatException e) {
                            return 99;
                        }
                    }));
                    entry.setValue(values);
                }
            }
        }
    }

    /**
     * Maps a declaration code and period kind to the service's tax-type code. FR0001 and FR0002
     * have fixed codes for YEAR periods. YHS is looked up as "yhscb" for SINGLE periods and
     * "yhsyb" for any other kind. Other codes are looked up as given in KdMessageSendConstant's
     * map, and a code missing from that map returns null.
     */
    private static String getZwyTaxType(String declareType, TaxPeriodType taxPeriodType){
        DeclareTypeEnum declareTypeEnum =DeclareTypeEnum.valueOfCode(declareType);
        // 年报使用单独的税种编码
        if(DeclareTypeEnum.FR0001 == declareTypeEnum && TaxPeriodType.YEAR==taxPeriodType){
            return "398010201";
        } else if(DeclareTypeEnum.FR0002 == declareTypeEnum && TaxPeriodType.YEAR==taxPeriodType){
            return "398010202";
        }
        // 印花税按次报与按期报区分
        if(DeclareTypeEnum.YHS == declareTypeEnum){
            if(TaxPeriodType.SINGLE == taxPeriodType){
                declareType = "yhscb";
            } else {
                declareType = "yhsyb";
            }
        }
        return (String) KdMessageSendConstant.getTaxTypeMap().get(declareType);
    }

    /**
     * Formats the declaration's bqybtse amount with toPlainString so the text never uses exponent
     * notation; for example, a BigDecimal of 1E+3 is sent as "1000". A missing record gives "".
     */
    private static String  getYbtse( DynamicObject declare){
        if(declare == null){
            return "";
        }
        return declare.getBigDecimal("bqybtse").toPlainString();
    }

    /**
     * Debit type sent by declare. It is null for a record whose paystatus equals
     * PayStatusEnum.YYPAID's code; otherwise it is the value stored under key zwy_debittype in
     * tsate_param_setting.
     */
    private static String  getDebitType( DynamicObject declare){
        // 已缴款的不传扣款类型
        if(declare != null){
            String paystatus = declare.getString("paystatus");
            if(PayStatusEnum.YYPAID.getCode().equals(paystatus)){
                return null;
            }
        }
        String kStr ="zwy_debittype";
        QFilter filter = new QFilter("key", "=", kStr);
        // loadSingle reads only the value field, filtered on key, and this lookup runs on every
        // declare call for an unpaid or missing record.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tsate_param_setting", "value", new QFilter[]{filter});
        // 未配置时默认为 1
        if(dyn == null){
            return  "1";
        }
        return dyn.getString("value");
    }

}
