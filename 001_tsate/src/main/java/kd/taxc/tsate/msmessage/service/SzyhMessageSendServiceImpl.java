/*
 * Runs the tax-declaration, payment, tax-type verification, filing-item and voucher tasks for one
 * channel. Each public method takes an SBMessageBaseVo. Its getId() is the task record whose
 * status "2" or "3" is written through DirectDeclareLogUtils, and its getBusinessId() is the
 * tcvat_nsrxx declaration. Declaration and payment first look up an earlier request record in
 * ConnectConfigService (type "1" for declare, "2" for pay). If one exists they poll its status
 * through CloudccDirectDeclareService; if not, they submit. The returned error code drives the
 * outcome: "4" finishes the step, while "3" or an unsuccessful result fails both the declaration
 * record and the request record. A finished declaration with a positive amount due then queues a
 * payment task through assembleDeclareRecord.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareQueryListBusiness;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.service.szyh.api.SzyhApi;
import kd.taxc.tsate.msmessage.service.szyh.helper.TaxTypeTranslateHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Implements MessageSendService with no instance state. Every method works only on its argument
 * and on records it loads, so one instance can serve any number of calls.
 */
public class SzyhMessageSendServiceImpl implements MessageSendService {

    private static Log logger = LogFactory.getLog(SzyhMessageSendServiceImpl.class);

    /**
     * Field names passed to DirectDeclareLogUtils.updateDeclareStatusAndBackupData. DECLARESTATUS
     * is also read back from the loaded tcvat_nsrxx object to decide whether to resubmit.
     */
    public static final String DECLARESTATUS = "declarestatus";
    public static final String DECLARE_TYPE = "declare";
    public static final String PAYSTATUS = "paystatus";
    public static final String PAY_TYPE = "pay";

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            // Query mode matters only when no request record exists: it then resubmits a stuck
            // declaration instead of submitting at once.
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            logger.info("szyh申报第一步,查询状态" + vo.getNsrsbh());
            // Request type "1" selects the declaration request for this taxpayer, type and tax
            // period. A hit means a submission was already made, so its status is polled rather
            // than submitting again.
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "1");
            if (requestObj != null) {
                String requestId = requestObj.getString("requestid");
                result = CloudccDirectDeclareService.queryTaskStatusByFileNo(vo, requestId, "directdeclare");
                logger.info("szyh 申报状态返回" + JsonUtil.toJson(result));
                // Error code "4" is treated as declared. The declaration becomes "declared" with
                // record status "2", and the request record stores the returned data with status
                // "2".
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("szyh申报第三步,状态为已申报，更新申报状态为已申报" + vo.getNsrsbh());
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                    // Runs only after the declaration is confirmed, so a payment task is never
                    // created for an undeclared return.
                    dealPayTask(vo);
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("szyh 申报失败" + JsonUtil.toJson(result));
                    logger.info("szyh 申报失败-仅查询" + JsonUtil.toJson(result));
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                } else if (StringUtils.equals("1", result.getErrorCode())) {
                    logger.info("szyh 申报重新提交" + vo.getNsrsbh());
                    result = tryDeclare(vo, failedLog);
                }
            } else {
                // No request record exists yet. In query mode the declaration is resubmitted only
                // if tcvat_nsrxx still says "declaring".
                if(isQuery){
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                    if(declare!=null&&"declaring".equals(declare.getString(DECLARESTATUS))){
                        logger.info("szyh无申报记录，继续申报" + vo.getNsrsbh());
                        // 申报中超过5分钟仍无申报记录时重新提交
                        Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
                        // Duration.toMinutes truncates. If sbrq was 5 min 59 s ago the value is 5
                        // and nothing is sent; at 6 minutes the value is 6 and the declaration is
                        // resubmitted.
                        if(minutes>5){
                            result=tryDeclare(vo, failedLog);
                        }
                    }
                }else{
                    // When the call is not a query, the first submission happens here.
                    result = tryDeclare(vo, failedLog);
                }
            }
        } catch (Exception e) {
            logger.error("处理失败：" + ExceptionUtil.toString(e));
            logger.error("处理失败：" + e.getMessage());
            // Any exception, including one from tryDeclare or dealPayTask, is turned into a FAIL
            // result. Its message carries the taxpayer number and the exception message, and it
            // also goes into the record log.
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "SzyhMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
            // The request record is looked up again because the one loaded in the try block is out
            // of scope here. It may also not exist yet if the failure came before submission.
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "1");
            if (requestObj != null) {
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
            }
        }
        return result;
    }

    /**
     * Submits the declaration and applies the same status rules as polling does. On success, "4"
     * marks the return declared and queues payment, and "3" marks it failed. Any other code on a
     * successful call leaves every status unchanged, which lets a later poll pick it up. An
     * unsuccessful call always ends as FAIL with status "3".
     */
    private ApiResult tryDeclare(SBMessageBaseVo vo, StringBuilder failedLog) {
        ApiResult result = CloudccDirectDeclareService.submit(vo);
        // The request record is fetched only after submit returns, and every update to it is
        // guarded by a null check, so a missing record leaves only the declaration status changed.
        DynamicObject dynamicObject = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "1");

        if (result.getSuccess()) {
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("szyh申报第四步,状态为已申报，更新申报状态为已申报" + vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                if (dynamicObject != null) {
                    ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                }
                dealPayTask(vo);
            } else if (StringUtils.equals("3", result.getErrorCode())) {
                logger.info("szyh申报第四步,状态为申报失败，更新申报状态为申报失败" + vo.getNsrsbh());
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                if (dynamicObject != null) {
                    ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                }
            }
        } else {
            // The caller's result is rewritten in place, so sendMessage and refresh both return
            // FAIL for a rejected submission.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
            if (dynamicObject != null) {
                ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
            }
        }
        return result;
    }

    /**
     * Polls a payment that was already requested. Unlike declaration, it never submits, so a
     * missing type "2" request record is itself a failure.
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("szyh扣款第一步,查询状态" + vo.getNsrsbh());
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            // Type "2" selects the payment request for the same taxpayer, type and period used by
            // the declaration lookup.
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "2");
            if (requestObj != null) {
                String requestId = requestObj.getString("requestid");
                result = CloudccDirectDeclareService.queryTaskStatusByFileNo(vo, requestId, "fastpay");
                logger.info("扣款状态返回" + JsonUtil.toJson(result));
                // On code "4" the pay status becomes "paid" and the declaration's payer is updated
                // from its declarer. failedLog is still empty here, so the status update carries
                // no message.
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("szyh 扣款第二步,状态为扣款成功，更新扣款状态" + vo.getNsrsbh());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
                    TsateDeclareQueryListBusiness.updateDeclarePayerByDeclarer(vo.getBusinessId());
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("缴款失败" + JsonUtil.toJson(result));
                    logger.info("缴款失败-仅查询" + JsonUtil.toJson(result));
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "SzyhMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                }
            } else {
                // Without a payment request there is nothing to poll. The result is FAIL and the
                // pay status is set to "payfailed".
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("无申报记录", "SzyhMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
            }
        } catch (Exception e) {
            // Exceptions mark the payment as failed. The message carries the taxpayer number and
            // the exception text.
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "SzyhMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * Verification is not supported on this channel. The record is always set to status "3" with
     * an explanatory message, and the returned ApiResult is left at its defaults unless an
     * exception occurs.
     */
    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            failedLog.append(ResManager.loadKDString("当前暂不支持验证", "SzyhMessageSendServiceImpl_5", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "SzyhMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * Same pattern as verify: the screenshot task is closed as failed with a not-supported
     * message.
     */
    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            failedLog.append(ResManager.loadKDString("当前暂不支持截图", "SzyhMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "SzyhMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * Downloads the tax-payment voucher for the declaration month. Each channel tax code mapped
     * from the platform tax type is tried in turn, and the loop stops at the first one that
     * returns a file. The returned ApiResult is always success; the real outcome is the record
     * status.
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        logger.info("szyh开始下载完税凭证" + vo.getNsrsbh());
        StringBuilder logDetail = new StringBuilder();
        String businessType = "DECLARE_INFORMATION";
        String orgTaxNum = vo.getNsrsbh();
        Date sbqj = vo.getDate(SbpzMessageVo.Key.SBQJ);
        // Only the month of SBQJ is sent, formatted by DateUtils.formatMonth, so any day within
        // the period selects the same vouchers.
        String declareDate = DateUtils.formatMonth(sbqj);
        String kdTaxType = vo.getString(SbpzMessageVo.Key.TAXTYPE);
        // One platform tax type can map to several channel tax codes for the organisation, hence
        // the list.
        List<String> yhTaxTypeList = TaxTypeTranslateHelper.kdTaxTypeToSzyh(kdTaxType, Long.parseLong(vo.getOrg()));
        // An empty mapping is logged and marked status "3" here. The method does not return, so
        // the loop below runs zero times and the !existFile branch writes status "3" again with
        // the same log.
        if (yhTaxTypeList.size() == 0) {
            String notFindMsg = TaxTypeTranslateHelper.getTaxTypeNotFindMessage(kdTaxType);
            logDetail.append(notFindMsg);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", logDetail);
            logger.info("szyh下载完税凭证失败，未找到匹配税种编码");
        }
        boolean existFile = false;
        logger.warn("szyh 开始循环税种列表下载凭证" + vo.getNsrsbh() + " 税种：" + JSON.toJSONString(yhTaxTypeList));
        for (String yhType : yhTaxTypeList) {
            // Each failed tax code appends "tax type X voucher download failed: message;" to
            // logDetail, so the final failure log lists every code tried.
            ApiResult result = SzyhApi.declareFileQuery(businessType, orgTaxNum, declareDate, yhType);
            if (!result.getSuccess()) {
                logger.warn("szyh下载完税凭证失败" + vo.getNsrsbh() + " 税种：" + yhType);
                logDetail.append(ResManager.loadKDString("税种-", "SzyhMessageSendServiceImpl_19", "taxc-tsate-mservice", new Object[0])).append(yhType).append(ResManager.loadKDString("凭证下载失败：", "SzyhMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0])).append(result.getMessage()).append("；");
            } else {
                existFile = true;
                logger.info("szyh下载完税凭证成功" + vo.getNsrsbh());
                // Status "2" is written before the file is saved. Its log includes any failures
                // from tax codes tried before this one.
                DirectDeclareLogUtils.updateStatus(vo.getId(), "2", logDetail);
                // On success the API result data is taken to be the raw file bytes.
                byte[] data = (byte[]) result.getData();
                savePzFile(vo, data);
                break;
            }
        }
        // Reached with existFile false only when every tax code failed or none was mapped.
        if (!existFile) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", logDetail);
            logger.info("szyh下载完税凭证结束，但未下载到文件");
        }
        return ApiResult.success(null);
    }

    /**
     * Re-polls a pending task chosen by vo.getName(): "directdeclare" and "fastpay" poll the
     * declare or pay request, and "sfzhdxx" polls the tax-type verification request. Any other
     * name finds no request and changes nothing.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        DynamicObject requestObj = null;
        // requestObj is resolved before the try block so the catch block can still mark the
        // request record failed.
        if ("directdeclare".equals(vo.getName())) {
            requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "1");
        } else if ("fastpay".equals(vo.getName())) {
            requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "2");
        } else if ("sfzhdxx".equals(vo.getName())) {
            // The verification request is looked up by request type, not by tax type and period.
            requestObj = ConnectConfigService.getRequestIdByRequestType(vo.getNsrsbh(), "1", RequestTypeEnum.VERIFICATION);
        }
        try {

            if (requestObj != null) {
                String requestId = requestObj.getString("requestid");
                if ("directdeclare".equals(vo.getName())
                        || "fastpay".equals(vo.getName())) {
                    result = CloudccDirectDeclareService.queryTaskStatusByFileNo(vo, requestId, vo.getName());
                    // The returned message is kept in the log whether the poll succeeds or fails.
                    if (kd.bos.util.StringUtils.isNotEmpty(result.getMessage())) {
                        failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1",
                                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                    }
                    logger.info("szyh 申报状态返回" + JsonUtil.toJson(result));
                    // Code "4" on a declaration has the same effect as in sendMessage, including
                    // queueing payment. On a payment it marks "paid", uploads a success log line
                    // and updates the payer.
                    if (StringUtils.equals("4", result.getErrorCode())) {
                        if ("directdeclare".equals(vo.getName())) {

                            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(),
                                    vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                                    JSONObject.toJSONString(result.getData()), "2");
                            dealPayTask(vo);
                        } else if ("fastpay".equals(vo.getName())) {
                            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                    PAYSTATUS, "paid", "2", failedLog);
                            StringBuilder logBuilder = new StringBuilder(
                                    ResManager.loadKDString("缴款成功", "GxsjDeclareService_23", "taxc-tsate-mservice", new Object[0]));
                            DirectDeclareLogUtils.uploadLogById(logBuilder, vo.getId());
                            TsateDeclareQueryListBusiness.updateDeclarePayerByDeclarer(vo.getBusinessId());
                        }
                    } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                        // For declarations both records get status "3". For payments only a log is
                        // uploaded, with the message asking for manual action placed before the
                        // earlier text; PAYSTATUS and the request record are left unchanged.
                        logger.info("szyh 申报失败" + JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        if ("directdeclare".equals(vo.getName())) {
                            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(),
                                    vo.getId(), DECLARESTATUS, "declarefailed",
                                    "3", failedLog);
                            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                                    JSONObject.toJSONString(result.getData()), "3");
                        } else if ("fastpay".equals(vo.getName())) {
                            failedLog = new StringBuilder(ResManager.loadKDString("缴款失败请业务人员到云合平台干预。",
                                    "SzyhMessageSendServiceImpl_22", "taxc-tsate-mservice", new Object[0])).append(failedLog);
                            DirectDeclareLogUtils.uploadLogById(failedLog, vo.getId());
                        }
                    }

                } else if ("sfzhdxx".equals(vo.getName())) {
                    // The stored request id for verification is a JSON object, parsed into a map
                    // and passed through to the query.
                    Map<String, String> requestMap = JsonUtil.fromJson(requestId, Map.class);
                    result = CloudccDirectDeclareService.queryVerification(vo, requestMap);

                    if (result.getSuccess()) {
                        // A successful query with a code other than "4", or with null data,
                        // changes no record and returns the query result.
                        if ("4".equals(result.getErrorCode())) {
                            logger.info("szyh下载税种核定信息成功" + vo.getNsrsbh());
                            Object data = result.getData();
                            if (data != null) {
                                Map<String, Object> dataMap = (Map<String, Object>) data;
                                // The downloaded data is converted and saved; this result replaces
                                // the query result and decides status "2" or the failure path.
                                result = dealVerificationData(vo, dataMap, failedLog, requestObj.getLong("id"));
                                if (result.getSuccess()) {
                                    DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
                                    if (requestObj != null) {
                                        ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                                                JSONObject.toJSONString(result.getData()), "2");
                                    }
                                } else {
                                    this.dealFailInfoForSfzhdxx(vo, result, failedLog);
                                }
                            }

                        }
                    } else {
                        // An unsuccessful verification query goes through the shared failure
                        // handler, which also rewrites result to FAIL.
                        this.dealFailInfoForSfzhdxx(vo, result, failedLog);
                    }
                }
            } else {
                logger.info("szyh未处理" + vo.getNsrsbh());
                // With no request record, only a declaration that tcvat_nsrxx shows as "submitted"
                // is resubmitted. This differs from the "declaring" check in sendMessage.
                if("directdeclare".equals(vo.getName())){
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                    if(declare!=null&&"submitted".equals(declare.getString(DECLARESTATUS))){
                        logger.info("zwy无申报记录，继续申报" + vo.getNsrsbh());
                        // 已提交超过5分钟仍无申报记录时重新提交
                        Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
                        // Same truncated-minute rule as in sendMessage: more than five whole
                        // minutes since sbrq. The result of tryDeclare is not assigned, so refresh
                        // returns the empty initial ApiResult.
                        if(minutes>5){
                            tryDeclare(vo, failedLog);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // Exceptions are recorded per task kind, mirroring the normal failure branches, with
            // the request record marked "3" where one was found.
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "SzyhMessageSendServiceImpl_3",
                    "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            if ("directdeclare".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "declarefailed", "3", failedLog);
                if (requestObj != null) {
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                            JSONObject.toJSONString(result.getData()), "3");
                }
            } else if ("fastpay".equals(vo.getName())) {
                DirectDeclareLogUtils.uploadLogById(failedLog, vo.getId());
            } else if ("sfzhdxx".equals(vo.getName())) {
                // For verification the task record is marked failed only when a request record
                // exists.
                if (requestObj != null) {
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                            JSONObject.toJSONString(result.getData()), "3");
                }
            }
        }
        return result;
    }

    /**
     * Starts a tax-type verification download. A failed start is recorded through
     * dealFailInfoForSfzhdxx, which also marks any existing verification request as "3".
     */
    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            result = CloudccDirectDeclareService.downloadVerification(vo);
            if (!result.getSuccess()) {
                this.dealFailInfoForSfzhdxx(vo, result, failedLog);
            }
        } catch (Exception e) {
            logger.error("处理失败：" + e);
            logger.error("处理失败：" + e.getMessage());
            // result here is whatever was assigned before the exception, often the empty initial
            // ApiResult, and the handler rewrites it to FAIL.
            this.dealFailInfoForSfzhdxx(vo, result, failedLog);

        }
        return result;
    }


    @Override
    public ApiResult downloadSbsx(SBMessageBaseVo vo) {
        // 初始化返回请求状态对象
        ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString("神州云合申报事项信息下载调用失败", "SzyhMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), "3", false);
        // recordId is taken out before the try block so the finally block can update the record
        // even when the conversion below throws.
        Long recordId = vo.getId();
        StringBuilder failedlog = new StringBuilder();
        try {
            logger.info("szyh 申报事项信息查询下载开始 recordId={} 纳税人识别号={} ", recordId, vo.getNsrsbh());

            SbsxxzMessageVo sbsxxzVo = (SbsxxzMessageVo) vo.handler(SbsxxzMessageVo.class);
            String taskCode = sbsxxzVo.getString(SbsxxzMessageVo.Key.TASK_CODE);
            // The strategy key combines the task code from the converted vo with this channel's
            // supplier code. The strategy does the download and saving.
            SbsxxzHandlerStrategy strategy = SbsxxzStrategyFactory.getStrategy(SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel(taskCode, SupplierEnum.SZYH.getCode()));
            strategy.handlerSbsxxzDownLoad(sbsxxzVo);

            // The result switches to success with code "4" only after the strategy returns without
            // throwing. Because of that, the initial failed result set above makes the finally
            // block write status "3" on any exception.
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "SzyhMessageSendServiceImpl_18", "taxc-tsate-mservice", new Object[0]), "4", true);
        } catch (Exception e) {
            String stackMsg = ExceptionUtil.toString(e);
            failedlog.append(ResManager.loadKDString("调用申报事项下载接口异常或失败,详情：", "SzyhMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0])).append(e.getMessage());
            logger.error("调用申报事项下载失败,recordId={}" + e.getMessage(), recordId);
            logger.error(stackMsg);
        } finally {
            // 按执行结果更新任务记录状态
            if (result.getSuccess()) {
                // On success failedlog is empty, so the record is closed with status "2" and no
                // message.
                DirectDeclareLogUtils.updateStatus(recordId, "2", failedlog);
            } else {
                DirectDeclareLogUtils.updateStatus(recordId, "3", failedlog);
            }
        }
        return result;
    }

    /**
     * Shared failure path for verification. It mutates the caller's result to FAIL, appends the
     * taxpayer number and result message to the log, and marks the task record "3". It also
     * re-fetches the verification request and marks it "3" when found.
     */
    private void dealFailInfoForSfzhdxx(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog) {
        DynamicObject requestObj = ConnectConfigService.getRequestIdByRequestType(vo.getNsrsbh(), "1",
                RequestTypeEnum.VERIFICATION);
        result.setErrorCode(ErrorCode.FAIL.getCode());
        result.setSuccess(false);
        failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "SzyhMessageSendServiceImpl_1",
                "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
        DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        if (requestObj != null) {
            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),
                    JSONObject.toJSONString(result.getData()), "3");
        }
    }

    /**
     * 仅当没有执行中的同类任务时，才新增任务记录
     */
    private static DynamicObject[] assembleDeclareRecord(DynamicObject declare, String executeType) {
        // An existing record counts as a duplicate only when it has the same declaration id, the
        // same task type number and executestatus "1".
        QFilter qFilter = new QFilter("sbbid", "=", declare.getString("id"))
                .and(new QFilter("tasktype.number", "=", executeType))
                .and(new QFilter("executestatus", "=", "1"));
        DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record",
                MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{qFilter});
        // Existing records are returned unchanged, so calling this twice for the same declaration
        // and task type creates only one pending task.
        if (recordObjs != null && recordObjs.length > 0) {
            return recordObjs;
        }
        // The new record copies org, tax period and type from the declaration, with executestatus
        // "1" and billstatus "C".
        DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        DynamicObject org = declare.getDynamicObject("org");
        recordObj.set("org", org.getLong("id"));
        recordObj.set("skssqq", declare.getDate("skssqq"));
        recordObj.set("createtime", new Date());
        recordObj.set("creator", RequestContext.get().getUserId());
        recordObj.set("executestatus", "1");
        recordObj.set("skssqz", declare.getDate("skssqz"));
        recordObj.set("type", declare.getString("type"));
        recordObj.set("billstatus", "C");
        recordObj.set("sbbid", declare.getString("id"));
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
                MetadataUtil.getAllFieldString("tsate_tasktype"),
                new QFilter[]{new QFilter("number", "=", executeType)});
        // If no tsate_tasktype has this number, executetype and tasktype stay unset, but the
        // record is still saved.
        if (taskObj != null) {
            recordObj.set("executetype", executeType);
            recordObj.set("tasktype", taskObj.getLong("id"));
        }
        // The declaration channel is copied only when CommonInfoUtil finds one for this
        // declaration.
        DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
        if(channelObj != null){
            recordObj.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));
            recordObj.set("declarechannel",channelObj.getDynamicObject("declarechannel").getLong("id"));
        }
        // The record is saved once, and the saved copy is handed to the code-rule service to get
        // billno. It is then saved a second time with the number set.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{recordObj});
        recordObj = objs[0];
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber("tsate_declare_record", recordObj, null);
        recordObj.set("billno",number);
        return SaveServiceHelper.save(new DynamicObject[]{recordObj});
    }

    /**
     * Queues a payment task ("ZLJK") for the declaration after it is declared. The return value of
     * assembleDeclareRecord is not used.
     */
    private void dealPayTask(SBMessageBaseVo vo) {
        DynamicObject declareObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()),
                "tcvat_nsrxx");
        BigDecimal bqybtse = declareObj.getBigDecimal("bqybtse");
        // Only a positive bqybtse creates the task. For example, 120.00 gives
        // ZERO.compareTo(120.00) = -1, which is below 0, so a task is created; 0.00 and negative
        // amounts create none.
        if (BigDecimal.ZERO.compareTo(bqybtse) < 0) {
            assembleDeclareRecord(declareObj, "ZLJK");
        }
    }

    /**
     * 核定信息
     */
    private ApiResult dealVerificationData(SBMessageBaseVo vo, Map<String, Object> map, StringBuilder failedLog,
                                           Long requestId) throws MessageException {
        // Wraps the downloaded verification map in a MessageSend tagged "verification" for this
        // declaration and supplier. MessageService.collectionHistoryData turns it into XML, whose
        // "Root" element becomes the map that is saved.
        MessageSend send = new MessageSend();
        send.setMsgtype("verification");
        send.setBusinessid(vo.getBusinessId());// 申报表id
        send.setBusinesstype("verification");// 业务类型
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.SZYH.getName());
        String sfzhdData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
        Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
        // Only the children of the "Root" element are passed on. If Root is missing the map is
        // null, which dealSfzhdxxObj reports as empty data.
        Map<String, Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");
        return dealSfzhdxxObj(sfzhdMap, vo, failedLog, requestId);
    }

    /**
     * 保存税种核定信息并进行差异比对
     */
    private ApiResult dealSfzhdxxObj(Map<String, Object> sfzhdMap, SBMessageBaseVo vo, StringBuilder failedLog,
                                     Long requestId) {
        ApiResult apiResult;
        // A null or empty map fails with code "3" before any service is called.
        if (sfzhdMap != null && sfzhdMap.size() > 0) {
            Map<String, Object> saveMap = new HashMap<>();
            saveMap.put("orgId", Long.valueOf(vo.getOrg()));
            logger.info("保存税种核定信息任务开始" + vo.getNsrsbh());
            // The tctb TaxtypeCardService "save" call receives the data and the organisation id,
            // both as JSON strings, and returns a JSON RequestResult string.
            String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService",
                    "save", new Object[]{SerializationUtils.toJsonString(sfzhdMap),
                            SerializationUtils.toJsonString(saveMap)});
            logger.info("下载税种核定信息任务完成" + response);
            if (EmptyCheckUtils.isNotEmpty(response)) {
                RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
                // Only a successful save leads to the "compare" call, which gets the saved data
                // and isAuto "1". The result of compare is not checked, so the outcome is code "4"
                // once save succeeds.
                if (result.getSuccess()) {
                    Map<String, String> extensionParams = new HashMap<>();
                    extensionParams.put("isAuto", "1");
                    logger.info("开始进行差异比对----" + vo.getNsrsbh());
                    DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "compare",
                            new Object[]{SerializationUtils.toJsonString(result.getData()),
                                    SerializationUtils.toJsonString(extensionParams)});
                    logger.info("结束差异比对----" + vo.getNsrsbh());
                    apiResult = CustomApiResult.dealResponse(null, null, "4", true);
                } else {
                    failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存失败", "SzyhMessageSendServiceImpl_9",
                            "taxc-tsate-mservice", new Object[0]));
                    // The failure result's message is the whole accumulated log, not just this
                    // line.
                    apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
                }
            } else {
                failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存返回为空",
                        "SzyhMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]));
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
        } else {
            failedLog.append(ResManager.loadKDString("下载税种核定信息数据返回为空",
                    "SzyhMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]));
            apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return apiResult;
    }

    /**
     * 保存凭证
     *
     * @param vo        申报请求对象
     * @param datas     接口返回字节流
     */
    private void savePzFile(SBMessageBaseVo vo,byte[] datas) {
        // The organisation name used in the saved record is found by matching the taxpayer number
        // against bastax_taxorg.unifiedsocialcode.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[]{
                new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
        String name = ((DynamicObject)org.get("org")).getString("name");
        // The file name suffix is the voucher type name followed by ".zip".
        String suffixName = vo.getPzTypeName()+".zip";
        StringBuilder logDetail = new StringBuilder();
        InputStream in = null;
        try {
            in = new ByteArrayInputStream(datas);
            SbpzRecordSaveUtils.saveRecord(vo,in,name,suffixName, logDetail);
        } finally {
            // The stream is closed in finally even if saveRecord throws. A failed close is only
            // logged.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常");
                }
            }
        }
    }
}
