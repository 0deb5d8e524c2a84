/*
 * Submits tax declarations to a remote service configured under the cloudcc_* keys, then polls
 * their status, pays the declared tax, downloads voucher files and runs verification collection
 * tasks. Each public method loads the common config, signs the endpoint URL through
 * buildSignature, posts a body with SzyhRequest and turns the JSON reply into an ApiResult whose
 * error code carries a status ("1", "2", "3", "4" or "91"); any exception becomes a "3" result
 * with success false. declare and submit save the returned requestId or FileNo through
 * buildRequestId and then poll it at once: dealResponse routes the poll to queryTaskStatus or to
 * queryTaskStatusByFileNo. pay depends on an earlier declaration. It re-polls that declaration,
 * sums the tax amounts in the reply, stops on a mismatch with the vo amount, and only then posts
 * the deduction. Status replies carry XML under Data, which is converted to JSON; convertStatus
 * then maps the supplier's codes by the type "directdeclare" or "fastpay".
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.cloudcc.CloudccMessageSendConstant;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.enums.CcxwsTypeEnums;
import kd.taxc.tsate.msmessage.enums.szyh.SzyhStatusPriorityEnums;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Only static methods; besides the logger the class holds no mutable fields, and every method
 * reloads its configuration per call, so calls share no request state.
 */
public class CloudccDirectDeclareService {

    private static Log logger = LogFactory.getLog(CloudccDirectDeclareService.class);

    /**
     * Reply field that holds declare's task id; dealResponse also compares its resultKey with this
     * value to choose queryTaskStatus over queryTaskStatusByFileNo.
     */
    public static final String REQUEST_ID = "requestId";
    /**
     * Reply field that holds submit's file number; any resultKey other than REQUEST_ID sends
     * polling to the file-number endpoint.
     */
    public static final String FILE_NO = "FileNo";
    public static final String VERSION = "1.0";
    /**
     * 'T' and 'Z' are literal text; every caller formats with zone GMT+08:00, so 14:30 in that
     * zone renders with time part T14:30:00Z.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final String DECLARE = "declare";
    public static final String PAY = "pay";
    /**
     * Platform line separator placed between the message text and the signed URL in the detail
     * log.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Upper bound, inclusive, of the priority levels getFileStatusForhb walks from 1, asking
     * SzyhStatusPriorityEnums for the status of each level.
     */
    private static final Integer STATUS_LEVELS = 4;


    /**
     * Posts vo's declaration message to /submissionOfTaxMessage/dataSubmit. On reply code 200,
     * dealResponse saves the requestId and polls it right away, so the result returned is that
     * first status query, not the submit reply. A blank reply or any exception returns code "3"
     * with success false.
     */
    public static ApiResult declare(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            // Config is read on every call, so a change to the base URL or credentials applies to
            // the next request; a missing base URL makes the StringBuilder constructor throw, and
            // the catch handles it.
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/submissionOfTaxMessage/dataSubmit").toString();

            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            // A new timestamp and a random nonce for each request; buildSignature signs them
            // together with the version and access key id.
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);

            // 申报报文
            MessageSend templateMessage = new MessageSend();
            // businesstype and nsrType both start as vo's type; only businesstype can be changed
            // below.
            templateMessage.setMsgtype(DECLARE);
            templateMessage.setBusinessid(vo.getBusinessId());
            templateMessage.setBusinesstype(vo.getType());
            templateMessage.setNsrType(vo.getType());
            // 处理ccxws 特殊情况 businesstype好找不到对应的业务映射
            dealCcxwsType(vo, templateMessage);
            templateMessage.setNodetype(vo.getSbdq());
            templateMessage.setSupplier(SupplierEnum.CLOUDCC.getName());
            // The message is rendered from the fields set on templateMessage plus the taxpayer
            // number; supplier CLOUDCC and node type sbdq are part of that input.
            String reqContent = MessageService.collection(templateMessage, vo.getNsrsbh());

            if (StringUtils.isNotBlank(reqContent)) {
                // replaceAll turns each run of three hyphens into "##", scanning left to right:
                // "a---b" becomes "a##b" and "a----b" becomes "a##-b". A blank message is left as
                // it is.
                reqContent = reqContent.replaceAll("---", "##");
            }
            // The detail log holds the message, a line separator and the full signed URL.
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("申报报文:","CloudccDirectDeclareService_10", "taxc-tsate-mservice",
                    new Object[0])).append(reqContent).append(SEPARATOR);

            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            detailLog.append(reqStringBuilder);
            // The log is written against vo's id before the post, so it exists even when the post
            // returns nothing or throws.
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());

            // No headers are passed; the rendered message is the raw request body.
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空","CloudccDirectDeclareService_0",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc declare resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            // Key directdeclare makes dealResponse save the requestId and poll the declaration
            // status, not the payment status.
            apiResult = dealResponse(responseMap, vo, "directdeclare", REQUEST_ID);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            // Every failure in this method gets the same localized message with code "3"; the
            // cause is only in the two log lines above.
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }


    /**
     * Posts the task id to /declarationResultController/declareNumResultQuery and maps the XML
     * status through getTaskStatus. type is "directdeclare" or "fastpay" and decides which status
     * field convertStatus reads. dealResponse and pay call this method; pay only goes on when it
     * returns "4".
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String requestId, String type) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String accessKeyId = configMap.get("cloudcc_access_id");
            String reqUrl = new StringBuilder(baseUrl).append("/declarationResultController/declareNumResultQuery").toString();
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            urlParams.setAccessKeyID(accessKeyId);
            // 查询申报结果
            MessageSend send = new MessageSend();
            // The query body always carries msgtype and businesstype declare, even when type is
            // fastpay; only the task id, taxpayer number and zero amount change in
            // collectionPayData.
            send.setMsgtype(DECLARE);
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(DECLARE);
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.CLOUDCC.getName());
            send.setBusinessid(vo.getBusinessId());
            String passWord = configMap.get("cloudcc_access_password");
            String content = MessageService.collectionPayData(send, requestId, vo.getNsrsbh(), BigDecimal.ZERO);
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, content);
            // The reply is logged before the blank check, so empty replies show up in the log too.
            logger.info(String.format("cloudcc querystatus resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空","CloudccDirectDeclareService_2",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            // A null parsed map leaves apiResult as the blank ApiResult made at the top, with no
            // error code.
            if (responseMap != null) {
                apiResult = getTaskStatus(responseMap, type);
                // Only code "2" leads to a write: directdeclare sets declarestatus to declaring
                // and fastpay sets paystatus to paying, both with status "1" and an empty message.
                // Other types only return the result.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("cloudcc处理中" + JsonUtil.toJson(apiResult));
                    if ("directdeclare".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", new StringBuilder());
                    } else if ("fastpay".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", new StringBuilder());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 扣款
     *
     * @param requestId
     * @param vo
     * @return
     */
    public static ApiResult pay(String requestId, SBMessageBaseVo vo) {
        // Pays the tax for a declaration identified by requestId. It re-polls the declaration,
        // sums the tax amounts in the reply and compares them with vo's ybtse. On a match it posts
        // the deduction to /deductionController/deductionDeclareNum, then polls the payment
        // through dealResponse with key fastpay.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/deductionController/deductionDeclareNum").toString();

            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            // 扣款
            MessageSend send = new MessageSend();
            // The deduction message sets only msgtype, businesstype, supplier and business id; the
            // node type is not set for pay.
            send.setMsgtype(PAY);
            send.setBusinesstype(PAY);
            send.setSupplier(SupplierEnum.CLOUDCC.getName());
            send.setBusinessid(vo.getBusinessId());
            // Payment goes ahead only when the declaration status is "4"; any other result,
            // including a null one or a "2" still in progress, is returned as it is and nothing is
            // posted.
            apiResult = queryTaskStatus(vo, requestId, "directdeclare");
            if (apiResult == null || !StringUtils.equals("4", apiResult.getErrorCode())) {
                return apiResult;
            }
            Object detailInfo = apiResult.getData();
            if (detailInfo == null) {
                return apiResult;
            }
            // The status data is parsed as JSON with the Root / TaskResult / Result shape that
            // getTaskStatus reads from the converted XML.
            JSONObject body = JSONObject.parseObject(String.valueOf(detailInfo));
            // Each level of Root.TaskResult[0].Result[0] must exist; a missing level throws, and
            // the outer catch turns that into code "3". A missing TaxAmounts leaves the total at
            // zero.
            JSONArray taxAmountArray = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0).getJSONArray("TaxAmounts");
            BigDecimal taxAmount = BigDecimal.ZERO;
            if (taxAmountArray != null && taxAmountArray.size() > 0) {
                // 只有一个税额时 TaxAmount 为文本（同 getFileStatusForhb 的处理）
                Object taxObj = taxAmountArray.getJSONObject(0).get("TaxAmount");
                // TaxAmount is an array when there are several amounts and a single value
                // otherwise; a single value is wrapped in a one-element array so one loop handles
                // both.
                JSONArray taxAmounts = taxObj instanceof JSONArray ? (JSONArray) taxObj : new JSONArray(Collections.singletonList(taxObj));
                for (int i = 0; i < taxAmounts.size(); i++) {
                    String amount = taxAmounts.getString(i);
                    if (EmptyCheckUtils.isNotEmpty(amount)) {
                        String[] amounts;
                        // Each entry is a prefix and an amount joined by ':' or, when there is no
                        // ':', by '####'; only the second part is added. For entries "A:100.00"
                        // and "B:20.50" the total is 120.50.
                        if (amount.contains(":")) {
                            amounts = amount.split(":");
                        } else {
                            amounts = amount.split("####");
                        }

                        // An entry with neither separator splits into one part and adds nothing; a
                        // second part that is not numeric throws in BigDecimal and ends in the
                        // catch.
                        if (amounts != null && amounts.length > 1) {
                            taxAmount = taxAmount.add(new BigDecimal(amounts[1]));
                        }
                    }
                }
            }
            // 校验金额
            if (vo.getYbtse().compareTo(taxAmount) != 0) {
                String message = ResManager.loadKDString("申报税额不一致","CloudccDirectDeclareService_3",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            // Must be set before dealResponse: with key fastpay it reads the task id back from vo
            // and not from the deduction reply.
            vo.setRequestId(requestId);
            // The checked total, not vo's own amount, is sent as the payment amount; after the
            // check above the two are equal in value.
            String reqContent = MessageService.collectionPayData(send, requestId, vo.getNsrsbh(), taxAmount);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            logger.info(String.format("cloudcc pay resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空","CloudccDirectDeclareService_0",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            apiResult = dealResponse(responseMap, vo, "fastpay", REQUEST_ID);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 下载完结凭证
     *
     * @param vo
     * @return
     */
    @Deprecated
    public static ApiResult downloadVoucher(SBMessageBaseVo vo, StringBuilder failedLog, Date skssqz) {
        // Makes two signed calls. /externalCompany/companyData gets orgTaxNum and the yyyy-MM
        // month of skssqz. On Code 200, /externalCompany/companyDataFile returns the file bytes
        // for the same params, and SbpzRecordSaveUtils saves them as pzTypeName plus the extension
        // of ftpPath. failedLog gathers text about failures, which is recorded with status "3"
        // through updateStatus.
        ApiResult apiResult = new ApiResult();
        InputStream in = null;
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/externalCompany/companyData").toString();
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(reqStringBuilder);
            // Only the signed URL is logged here; this call has no message body to log.
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());

            Map<String, Object> params = new HashMap<>(3);
            params.put("orgTaxNum", vo.getNsrsbh());
            params.put("declareDate", DateUtils.format(skssqz, "yyyy-MM"));
            // The params Map is passed directly, while downloadVerification and queryVerification
            // pass their params as a JSON string.
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("获取完税凭证返回为空","CloudccDirectDeclareService_4",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc downloadVoucher resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, String> responseMap = (Map<String, String>) JsonUtil.fromJson(response, Map.class);
            if (StringUtils.equals(responseMap.get("Code"), "200")) {
                String suffixName = vo.getPzTypeName();
                // The extension runs from the last '.' of ftpPath and includes the dot:
                // "dir/v.pdf" gives ".pdf". A path without a dot or a missing ftpPath throws, and
                // the catch handles it.
                String endName = responseMap.get("ftpPath").substring(responseMap.get("ftpPath").lastIndexOf("."));
                // The organisation name passed to saveRecord comes from the bastax_taxorg row
                // whose unifiedsocialcode equals the taxpayer number; a missing row or org throws
                // into the catch.
                DynamicObject org1 = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
                String name = org1.getDynamicObject("org").getString("name");
                StringBuilder reqS = new StringBuilder(baseUrl).append("/externalCompany/companyDataFile");
                // A new UrlParams with its own timestamp and nonce is signed for the file URL, so
                // the second request is not built from the first one's already signed params.
                UrlParams urlParam = new UrlParams();
                urlParam.setVersion(VERSION);
                urlParam.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
                urlParam.setSignatureNonce(UUID.randomUUID().toString());
                urlParam.setAccessKeyID(accessKeyId);
                buildSignature(urlParam, passWord, reqS);
                byte[] res = SzyhRequest.doPostByteMode(reqS.toString(), null, params);
                in = new ByteArrayInputStream(res);
                StringBuilder sb = new StringBuilder(suffixName);
                sb.append(endName);
                SbpzRecordSaveUtils.saveRecord(vo, in, name, sb.toString(), failedLog);
                // The success path also uses code "4", with success true and failedLog as the
                // message, so whatever failedLog holds after saveRecord is returned to the caller.
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "4", true);
            } else {
                // A non-200 reply appends the taxpayer number and the reply's Message to
                // failedLog, records status "3", and returns code "4" with success false.
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s","CloudccDirectDeclareService_14",
                        "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(responseMap.get("Message"));
                // 记录失败信息
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "4", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            // 记录失败信息
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s","CloudccDirectDeclareService_14",
                    "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            // Returning from the catch still runs the finally block, so the stream is closed on
            // this path too.
            return apiResult;
        } finally {
            // A close failure appends to failedLog and records status "3" but leaves the apiResult
            // already chosen unchanged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常", e);
                    failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("系统异常","CloudccDirectDeclareService_13",
                            "taxc-tsate-mservice", new Object[0]));
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            }
        }
        return apiResult;

    }

    /**
     * 报表路由接口
     *
     * @param vo
     * @return
     */
    public static ApiResult submit(SBMessageBaseVo vo) {
        // Same flow as declare, with three differences: the endpoint is /declareDataFile/submit,
        // the supplier is SZYH, and the reply's FileNo is saved and then polled through
        // queryTaskStatusByFileNo.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/declareDataFile/submit").toString();

            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);

            // 申报报文
            MessageSend templateMessage = new MessageSend();
            templateMessage.setMsgtype(DECLARE);
            templateMessage.setBusinessid(vo.getBusinessId());
            templateMessage.setBusinesstype(vo.getType());
            templateMessage.setNsrType(vo.getType());
            // 处理ccxws 特殊情况 businesstype好找不到对应的业务映射
            dealCcxwsType(vo, templateMessage);
            templateMessage.setNodetype(vo.getSbdq());
            templateMessage.setSupplier(SupplierEnum.SZYH.getName());
            String reqContent = MessageService.collection(templateMessage, vo.getNsrsbh());
            // The full rendered message is logged at info level before the hyphen replacement
            // below.
            logger.info("报文生成：" + reqContent);
            if (StringUtils.isNotBlank(reqContent)) {
                reqContent = reqContent.replaceAll("---", "##");
            }
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(ResManager.loadKDString("申报报文:","CloudccDirectDeclareService_10",
                    "taxc-tsate-mservice", new Object[0])).append(reqContent).append(SEPARATOR);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            detailLog.append(reqStringBuilder);
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());

            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, reqContent);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空","CloudccDirectDeclareService_0",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc declare resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            // FILE_NO as resultKey makes dealResponse read FileNo from the reply and poll by file
            // number.
            apiResult = dealResponse(responseMap, vo, "directdeclare", FILE_NO);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 查询申报结果
     *
     * @param vo
     * @return
     */
    public static ApiResult queryTaskStatusByFileNo(SBMessageBaseVo vo, String fileNo, String type) {
        // Posts the file number to /declarationResultController/declareFileNoResultQuery. Types
        // qtsf_tysbb and qtsf_fsstysbb are read per tax type by getFileStatusForhb; other types go
        // through getFileStatus, which reads only the first declare type.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String accessKeyId = configMap.get("cloudcc_access_id");
            String reqUrl = new StringBuilder(baseUrl).append("/declarationResultController/declareFileNoResultQuery").toString();
            // 申报结果
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            urlParams.setAccessKeyID(accessKeyId);
            // 查询申报结果
            MessageSend send = new MessageSend();
            send.setMsgtype(DECLARE);
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(DECLARE);
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.SZYH.getName());
            String passWord = configMap.get("cloudcc_access_password");
            // collectionPayData takes the file number in the same position where queryTaskStatus
            // passes a requestId, with amount zero.
            String content = MessageService.collectionPayData(send, fileNo, vo.getNsrsbh(), BigDecimal.ZERO);
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, content);
            logger.info(String.format("szyh querystatus resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空","CloudccDirectDeclareService_2",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                // Only these two declaration types have several tax-type results to choose from,
                // so they need the level-by-level search.
                if ("qtsf_tysbb".equals(vo.getType()) || "qtsf_fsstysbb".equals(vo.getType())) {
                    apiResult = getFileStatusForhb(responseMap, type, vo.getType());
                } else {
                    apiResult = getFileStatus(responseMap, type);
                }

                // Code "2" marks the record declaring or paying with status "1"; unlike
                // queryTaskStatus, the returned message is stored with the update when there is
                // one.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("cloudcc处理中" + JsonUtil.toJson(apiResult));
                    StringBuilder msg = new StringBuilder();
                    // The fully qualified kd.bos.util.StringUtils is needed because the imported
                    // StringUtils is a different class.
                    if (kd.bos.util.StringUtils.isNotEmpty(apiResult.getMessage())) {
                        msg.append(apiResult.getMessage());
                    }
                    if ("directdeclare".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", msg);
                    } else if ("fastpay".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", msg);
                    }
                } else if (StringUtils.equals("91", apiResult.getErrorCode())) {
                    StringBuilder nopayMsg = new StringBuilder("1元以下无需缴款");
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "nopay", "2", nopayMsg);
                }
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            // Only this method logs the full stack trace in addition to the message.
            logger.error(ExceptionUtil.toString(e));
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Starts a collection task at /taxCollection/submit with a JSON body of orgTaxNum and the
     * configured platformNo. dealVerificationResponse then saves the returned data as a
     * VERIFICATION request id.
     */
    public static ApiResult downloadVerification(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/taxCollection/submit").toString();
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            String plateformNo = configMap.get("cloudcc_platform_no");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            Map<String, Object> params = new HashMap<>(4);
            params.put("orgTaxNum", vo.getNsrsbh());
            params.put("platformNo", plateformNo);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, JsonUtil.toJson(params));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发采集认定信息任务返回为空","CloudccDirectDeclareService_15",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc downloadVerification resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, Object> responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            // The reply is handed on even when it parses to null; dealVerificationResponse returns
            // code "3" for a null map.
            apiResult = dealVerificationResponse(vo, responseMap);
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Polls /collectionResults/submit for the collection task. The body is orgTaxNum, platformNo
     * and every entry of data. Code 200 returns the reply's data with "4", 301 returns "2" with
     * success true, and anything else returns "3" with the reply's Message.
     */
    public static ApiResult queryVerification(SBMessageBaseVo vo, Map<String, String> data) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String baseUrl = configMap.get("cloudcc_base_url");
            String reqUrl = new StringBuilder(baseUrl).append("/collectionResults/submit").toString();
            UrlParams urlParams = new UrlParams();
            urlParams.setVersion(VERSION);
            urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
            urlParams.setSignatureNonce(UUID.randomUUID().toString());
            String accessKeyId = configMap.get("cloudcc_access_id");
            String plateformNo = configMap.get("cloudcc_platform_no");
            urlParams.setAccessKeyID(accessKeyId);
            String passWord = configMap.get("cloudcc_access_password");
            StringBuilder reqStringBuilder = new StringBuilder(reqUrl);
            buildSignature(urlParams, passWord, reqStringBuilder);
            Map<String, Object> params = new HashMap<>(3);
            params.put("orgTaxNum", vo.getNsrsbh());
            params.put("platformNo", plateformNo);
            // putAll runs last, so a key in data replaces orgTaxNum or platformNo set above: data
            // {"platformNo":"X"} sends X, not the configured value.
            params.putAll(data);
            String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, JsonUtil.toJson(params));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询采集认定信息任务返回为空","CloudccDirectDeclareService_16",
                        "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("cloudcc queryVerification resonse: %s 纳税人识别号 %s", response, vo.getNsrsbh()));
            Map<String, String> responseMap = (Map<String, String>) JsonUtil.fromJson(response, Map.class);
            String message = responseMap.get("Message");
            if (StringUtils.equals(responseMap.get("Code"), "200")) {
                apiResult = CustomApiResult.dealResponse(responseMap.get("data"), "", "4", true);
            } else if (StringUtils.equals(responseMap.get("Code"), "301")) {
                // 301 counts as not finished yet: code "2" with success true, unlike the failure
                // branch below.
                apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message"), "2", true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message"), "3", false);
            }
        } catch (Exception e) {
            logger.error("处理异常：" + e);
            logger.error(String.format("处理异常：%s 纳税人识别号 %s", e.getMessage(), vo.getNsrsbh()));
            String message = ResManager.loadKDString("处理异常","CloudccDirectDeclareService_1",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Code is compared through String.valueOf, so a numeric 200 and a string "200" both match.
     * With data present, the data map is saved as JSON through ConnectConfigService.buildRequestId
     * for request type VERIFICATION. A 400 reply gives "2" with success true. Any other code is
     * passed through with success false. A null map or missing data gives "3".
     */
    private static ApiResult dealVerificationResponse(SBMessageBaseVo vo, Map<String, Object> responseMap) throws InterruptedException {
        ApiResult apiResult;
        if (responseMap != null) {
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                Object data = responseMap.get("data");
                if (data != null) {
                    Map<String, String> dataMap = (Map<String, String>) data;
                    ConnectConfigService.buildRequestId(JsonUtil.toJson(dataMap), vo, RequestTypeEnum.VERIFICATION);
                    // The success result keeps the reply's own code, "200", as the error code, not
                    // "4".
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), true);
                } else {
                    String message = ResManager.loadKDString("下发采集认定任务返回为空","CloudccDirectDeclareService_17",
                            "taxc-tsate-mservice", new Object[0]);
                    apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                }
            } else if (StringUtils.equals(String.valueOf(responseMap.get("Code")), "400")) {
                apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "2", true);
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), false);
            }
        } else {
            String message = ResManager.loadKDString("下发采集认定任务返回为空","CloudccDirectDeclareService_17",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }


    /**
     * Decides what follows a submit or deduction reply. key ("directdeclare" or "fastpay") is
     * passed on as the polling type, and resultKey names the reply field holding the id. On Code
     * 200 it polls once and returns that poll result. Any other code is returned with its Message
     * and success false; a null map gives "3".
     */
    private static ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo, String key, String resultKey) throws InterruptedException {
        ApiResult apiResult;
        if (responseMap != null) {
            if ("200".equals(String.valueOf(responseMap.get("Code")))) {
                String requestId = null;
                // For a new submission the id from the reply is saved, first for vo and then for
                // each related row; for fastpay no id is saved and the one stored on vo by pay is
                // used.
                if (!"fastpay".equals(key)) {
                    buildRequestId(String.valueOf(responseMap.get(resultKey)), vo);
                    dealRelationData(responseMap, vo, resultKey);
                    requestId = String.valueOf(responseMap.get(resultKey));
                } else {
                    requestId = vo.getRequestId();
                }
                // An empty id stops here with "3" instead of polling with an empty id.
                if (EmptyCheckUtils.isEmpty(requestId)) {
                    String message = ResManager.loadKDString("requestId为空","CloudccDirectDeclareService_7",
                            "taxc-tsate-mservice", new Object[0]);
                    return CustomApiResult.dealResponse(null, message, "3", false);
                }
                // REQUEST_ID polls by task number; any other resultKey, as used by submit, polls
                // by file number.
                if (StringUtils.equals(resultKey, REQUEST_ID)) {
                    apiResult = queryTaskStatus(vo, requestId, key);
                } else {
                    apiResult = queryTaskStatusByFileNo(vo, requestId, key);
                }
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("Message"), String.valueOf(responseMap.get("Code")), false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空","CloudccDirectDeclareService_8",
                    "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Only for vo datasource SZYH with relation ids. It loads every tcvat_nsrxx row among those
     * ids with all fields and saves the same task id for each through buildRequestId, so the
     * related declarations point to the submitted task.
     */
    private static void dealRelationData(Map<String, Object> responseMap, SBMessageBaseVo vo, String resultKey) {
        if (SupplierEnum.SZYH.getCode().equals(vo.getDatasource())) {
            List<Long> relationIds = vo.getRelationIds();
            if (CollectionUtils.isNotEmpty(relationIds)) {
                // 查询主表数据
                DynamicObject[] mainObj = BusinessDataServiceHelper.load("tcvat_nsrxx",
                        MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", relationIds)});
                for (DynamicObject obj : mainObj) {
                    // A temporary vo carries only the fields buildRequestId reads: business id,
                    // type, taxpayer number and period start and end, taken from the row.
                    SBMessageBaseVo tempVo = new SBMessageBaseVo();
                    tempVo.setDatasource(SupplierEnum.SZYH.getCode());
                    tempVo.setBusinessId(obj.getString("id"));
                    tempVo.setType(obj.getString("type"));
                    tempVo.setNsrsbh(obj.getString("nsrsbh"));
                    tempVo.setSkssqq(obj.getDate("skssqq"));
                    tempVo.setSkssqz(obj.getDate("skssqz"));
                    buildRequestId(String.valueOf(responseMap.get(resultKey)), tempVo);
                }
            }
        }
    }

    /**
     * A non-200 Code gives "3" with the reply's Message. Otherwise the XML in Data is converted to
     * JSON, and the first Result of the first TaskResult goes to convertStatus together with the
     * whole body. Null Data returns a blank ApiResult with no error code.
     */
    private static ApiResult getTaskStatus(Map<String, Object> responseMap, String type) {
        ApiResult apiResult = new ApiResult();
        if (!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))) {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        } else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());
                JSONObject body = JSONObject.parseObject(jsonData);
                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                apiResult = convertStatus(type, apiResult, body, statusObj);
            }
        }
        return apiResult;
    }


    /**
     * Like getTaskStatus, but it first checks ProcessCode and then goes down to
     * TaxTypes[0].TaxType[0].DeclareTypes[0].DeclareType[0]; only the first tax type's first
     * declare type decides the status.
     */
    private static ApiResult getFileStatus(Map<String, Object> responseMap, String type) {
        ApiResult apiResult = new ApiResult();
        if (!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))) {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        } else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());
                JSONObject body = JSONObject.parseObject(jsonData);
                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                String processCode = statusObj.getString("ProcessCode");
                // A blank ProcessCode or "2" ends with "3" and a localized "task failed" prefix
                // followed by the ProcessMessage from the reply.
                if (StringUtils.isBlank(processCode) || "2".equals(processCode)) {
                    String message = ResManager.loadKDString("任务处理失败，接口返回消息：","CloudccDirectDeclareService_18",
                            "taxc-tsate-mservice", new Object[0]);
                    apiResult = CustomApiResult.dealResponse(null, message + statusObj.getString("ProcessMessage"), "3", false);
                    return apiResult;
                }
                // Each level of this path must be present; a missing array throws, and the
                // caller's catch returns "3".
                JSONObject resultObj = statusObj.getJSONArray("TaxTypes").getJSONObject(0).getJSONArray("TaxType").getJSONObject(0).getJSONArray("DeclareTypes").getJSONObject(0).getJSONArray("DeclareType").getJSONObject(0);
                apiResult = convertStatus(type, apiResult, body, resultObj);
            }
        }
        return apiResult;
    }

    /**
     * For declarations with several tax types it returns the converted result of the tax type that
     * matches the highest-priority status found. A non-200 Code gives "3". A blank or "2"
     * ProcessCode gives "3" with ProcessMessage. If no tax type matches any level, the blank
     * ApiResult is returned.
     */
    private static ApiResult getFileStatusForhb(Map<String, Object> responseMap, String type, String nsrtype) {
        ApiResult apiResult = new ApiResult();
        if (!StringUtils.equals("200", String.valueOf(responseMap.get("Code")))) {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("Message")), "3", false);
        } else {
            Object data = responseMap.get("Data");
            if (data != null) {
                String jsonData = XmlTJsonUtil.xml2JSONString(data.toString());

                JSONObject body = JSONObject.parseObject(jsonData);
                JSONObject statusObj = body.getJSONObject("Root").getJSONArray("TaskResult").getJSONObject(0).getJSONArray("Result").getJSONObject(0);
                String processCode = statusObj.getString("ProcessCode");
                if (StringUtils.isBlank(processCode) || "2".equals(processCode)) {
                    String message = ResManager.loadKDString("任务处理失败，接口返回消息：","CloudccDirectDeclareService_18",
                            "taxc-tsate-mservice", new Object[0]);
                    apiResult = CustomApiResult.dealResponse(null, message + statusObj.getString("ProcessMessage"), "3", false);
                    return apiResult;
                }
                // Every TaxType entry is a candidate; only the first TaxTypes group is searched.
                JSONArray jsonArrayResult = statusObj.getJSONArray("TaxTypes").getJSONObject(0).getJSONArray("TaxType");
                // 按状态优先级逐级查找匹配的税种结果
                for (Integer i = 1; i <= STATUS_LEVELS;i ++){
                    String statusByLevel = SzyhStatusPriorityEnums.getStatusByLevel(i);
                    // A level with no status is skipped entirely.
                    if(!StringUtils.isBlank(statusByLevel)){
                        for(Object obj:jsonArrayResult){
                            ApiResult singleResult = new ApiResult();
                            JSONObject jsonObj = (JSONObject)obj;
                            JSONObject resultObj = jsonObj.getJSONArray("DeclareTypes").getJSONObject(0).getJSONArray("DeclareType").getJSONObject(0);
                            JSONArray taxAmountArray = resultObj.getJSONArray("TaxAmounts");
                            // A tax type is converted only when its first TaxAmount value is not
                            // empty; otherwise singleResult keeps a null error code and can match
                            // no level.
                            if (taxAmountArray != null && taxAmountArray.size() > 0){
                                Object taxObj = taxAmountArray.getJSONObject(0).get("TaxAmount");
                                // TaxAmount is an array when there are several values and plain
                                // text when there is one, so both forms are checked for a first
                                // non-empty value.
                                if (taxObj instanceof JSONArray){
                                    JSONArray taxAmounts = taxAmountArray.getJSONObject(0).getJSONArray("TaxAmount");
                                    if (taxAmounts != null && taxAmounts.size() > 0) {
                                        String jsonString = taxAmounts.getString(0);
                                        if(EmptyCheckUtils.isNotEmpty(jsonString)){
                                            singleResult = convertStatus(type, singleResult, body, resultObj);
                                        }
                                    }
                                }else{
                                    String jsonString = taxAmountArray.getJSONObject(0).getString("TaxAmount");
                                    if(EmptyCheckUtils.isNotEmpty(jsonString)){
                                        singleResult = convertStatus(type, singleResult, body, resultObj);
                                    }
                                }
                            }
                            // For fastpay the first tax type seen at the first non-blank level is
                            // returned whatever its status, so the priority search only applies to
                            // directdeclare.
                            if(StringUtils.equals(type, "fastpay")){
                                return singleResult;
                            }
                            if(statusByLevel.equals(singleResult.getErrorCode())){
                                return singleResult;
                            }
                        }
                    }

                }
            }
        }
        // Reached when Data is null or nothing matched; the result has no error code, so
        // queryTaskStatusByFileNo skips both status updates.
        return apiResult;
    }

    /**
     * Maps the supplier's status code to the shared codes, checking lists in order: failure gives
     * "3" with success false, success gives "4", wait gives "2", and init or blank gives "1". For
     * fastpay the nopay list also gives "91". A code in no list is passed through as the error
     * code with success true. The whole body becomes the result data and ErrorMessage the message.
     * For other types the incoming apiResult is returned unchanged.
     */
    private static ApiResult convertStatus(String type, ApiResult apiResult, JSONObject body, JSONObject resultObj) {
        boolean isSuccess = true;
        String errorMessage = resultObj.getString("ErrorMessage");
        if (StringUtils.equals(type, "directdeclare")) {
            // Declaration status is read from DeclareStatusCode; the fastpay branch reads
            // TaxStatusCode from the same object.
            String status = resultObj.getString("DeclareStatusCode");
            if (Arrays.asList(CloudccMessageSendConstant.FAIL_STATUS).contains(status)) {
                isSuccess = false;
                status = "3";
            } else if (Arrays.asList(CloudccMessageSendConstant.SUCCESS_STATUS).contains(status)) {
                status = "4";
            } else if (Arrays.asList(CloudccMessageSendConstant.WAIT_STATUS).contains(status)) {
                // 等待中
                status = "2";
            } else if (Arrays.asList(CloudccMessageSendConstant.INIT_STATUS).contains(status) || StringUtils.isBlank(status)) {
                status = "1";
            }
            // 返回处理结果
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body), errorMessage, status, isSuccess);
        } else if (StringUtils.equals(type, "fastpay")) {
            String status = resultObj.getString("TaxStatusCode");
            if (Arrays.asList(CloudccMessageSendConstant.PAY_FAIL_STATUS).contains(status)) {
                isSuccess = false;
                status = "3";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_SUCCESS_STATUS).contains(status)) {
                status = "4";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_WAIT_STATUS).contains(status)) {
                // 等待中
                status = "2";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_INIT_STATUS).contains(status) || StringUtils.isBlank(status)) {
                status = "1";
            } else if (Arrays.asList(CloudccMessageSendConstant.PAY_NOPAY_STATUS).contains(status) || StringUtils.isBlank(status)) {
                status = "91";
            }
            // 返回处理结果
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body), errorMessage, status, isSuccess);
        }
        return apiResult;
    }


    /**
     * Saves requestId in tsate_declare_status_info for vo's taxpayer, type and period. Nothing is
     * saved when no bastax_taxorg row has unifiedsocialcode equal to vo's nsrsbh. A record found
     * with the "1" argument is reused, then one found with "2"; a new record is made only when
     * neither exists.
     */
    private static void buildRequestId(String requestId, SBMessageBaseVo vo) {
        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "org", new QFilter[]{new QFilter("unifiedsocialcode",
                "=", vo.getNsrsbh())});
        if (taxOrg != null) {
            // 申报状态表 生成后再更新
            DynamicObject requestInfo = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(),
                    vo.getSkssqz(), "1");
            if (requestInfo == null) {
                requestInfo = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(),
                        vo.getSkssqz(), "2");
                if (requestInfo == null) {
                    requestInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
                    // A new record starts with the tax org's org id, the period, the type,
                    // billstatus C, request type DECLARE and executestatus "1"; a reused record
                    // keeps its existing values for these fields.
                    requestInfo.set("org", taxOrg.getLong("org"));
                    requestInfo.set("skssqq", vo.getSkssqq());
                    requestInfo.set("skssqz", vo.getSkssqz());
                    requestInfo.set("type", vo.getType());
                    requestInfo.set("billstatus", "C");
                    requestInfo.set("requesttype", RequestTypeEnum.DECLARE.getCode());
                    requestInfo.set("executestatus", "1");
                }
            }
            // Creation time and creator are overwritten on every save, so a reused record shows
            // the latest submit and the current request's user.
            requestInfo.set("createtime", new Date());
            requestInfo.set("creator", RequestContext.get().getUserId());
            requestInfo.set("requestid", requestId);
            SaveServiceHelper.save(new DynamicObject[]{requestInfo});
        }
    }


    /**
     * Renders the unsigned params to a query string and derives the secret as Md5Utils.getEncode
     * of the UTF-8 password. The signature is computed over the rendered params with that secret,
     * then stored on urlParams. The params are rendered again with the signature included and
     * appended to url after '?'. The first rendering happens before setSignature, so the signed
     * input does not contain the signature. A null password throws, and the calling method's catch
     * handles it.
     */
    private static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
        String urlParam = HttpUtils.buildUrlParams(urlParams);
        String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
        String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
        urlParams.setSignature(signature);
        // url must hold the bare endpoint, because '?' is appended unconditionally.
        url.append("?").append(HttpUtils.buildUrlParams(urlParams));
    }

    /**
     * Only for type ccxws: it reads the tax type from the first tcret_ccxws_zb_hb row whose sbbid
     * equals vo's business id and maps it through CcxwsTypeEnums. businesstype changes only when
     * that mapping is not blank; no rows, or an unmapped tax type, leaves it as "ccxws".
     */
    private static void dealCcxwsType(SBMessageBaseVo vo, MessageSend templateMessage) {
        if (StringUtils.equals(vo.getType(), "ccxws")) {
            QFilter sbbidFilter = new QFilter("sbbid", "=", vo.getBusinessId());
            DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "taxtype", new QFilter[]{sbbidFilter});
            if (!CollectionUtils.isEmpty(tcretCcxwsZbs)) {
                String type = CcxwsTypeEnums.getTypeByZwType(tcretCcxwsZbs.get(0).getString("taxtype"));
                if (StringUtils.isNotBlank(type)) {
                    templateMessage.setBusinesstype(type);
                }
            }
        }
    }
}
