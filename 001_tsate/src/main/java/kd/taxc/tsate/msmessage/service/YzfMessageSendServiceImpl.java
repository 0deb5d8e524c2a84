/*
 * Drives declaration, tax payment, declaration cancellation, voucher download and tax-type
 * verification download through one external declaration channel, behind the MessageSendService
 * interface. Every public operation except screenshot first loads the channel identity data, then
 * calls dealCompanyInfo, which makes sure the taxpayer is registered and puts the registration id
 * on vo, and only then makes its status query or task call. Status codes decide the outcome: "4"
 * is treated as finished, "3" or getSuccess() false as failed, and "1" as still running, which may
 * lead to a resubmission through the try* helpers. Outcomes are stored through
 * DirectDeclareLogUtils, and each call collects its failure text in its own StringBuilder, which
 * is passed along with each status write.
 */
package kd.taxc.tsate.msmessage.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description: 一账房消息发送接口
 */
public class YzfMessageSendServiceImpl implements MessageSendService {

    /**
     * Shared by the static helpers and the instance methods; the messages include the taxpayer
     * number so that entries for different taxpayers can be told apart.
     */
    private static Log logger = LogFactory.getLog(YzfMessageSendServiceImpl.class);

    /**
     * Field name of the declaration state on the tcvat_nsrxx record. It is passed to
     * DirectDeclareLogUtils to choose which state is written, and it is read back with getString
     * when deciding whether to resubmit.
     */
    private static final String DECLARESTATUS = "declarestatus";

    /**
     * Field name of the payment state on the same tcvat_nsrxx record. It is used the same way as
     * DECLARESTATUS, but by the payment and cancellation paths.
     */
    private static final String PAYSTATUS = "paystatus";

    /**
     * Submits or reconciles a declaration. It first queries status type "5"; code "4" marks the
     * declaration declared. When the query failed or returned "3" or "1", query-only mode
     * resubmits only a running declaration ("1") whose stored state still reads declaring, and
     * records any other case as declarefailed. Outside query-only mode, tryDeclare resubmits in
     * every such case. Any other code leaves the stored state untouched and returns the query
     * result.
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();

        try {
            // A null identity means no channel credentials are configured for this taxpayer, so no
            // remote call is made.
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                // Returns the fresh ApiResult with no code or message set; the failure shows only
                // through the stored status and its log text.
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);
            // 是否仅查询
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询" + isQuery);

            logger.info("yzf申报第二步,查询状态" + vo.getNsrsbh());
            // Type "5" selects the declaration task. dealGetStatus has already retried a busy
            // channel and turned any other failure into code "3" with success false.
            result = dealGetStatus(vo, "5");
            logger.info("申报状态返回" + JsonUtil.toJson(result));
            // 已申报
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzf申报第三步,状态为已申报，更新申报状态为已申报" + vo.getNsrsbh());
                // The "2" and "3" arguments follow one split across this class: "2" goes with
                // successful outcomes such as declared, paid, editing and unpaid, and "3" goes
                // with failed ones.
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                // 处理判定后票据
                dealPicxx(vo.getId(), result.getData());
            }
            // 申报失败/提交中
            else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
                logger.info("申报失败" + JsonUtil.toJson(result));
                // isQuery is unboxed here, so a null flag raises NullPointerException, which the
                // outer catch turns into a declarefailed status. Inside this branch a successful
                // result can only carry "3" or "1", so the inner test picks out the running case.
                if (isQuery) {
                    // 仅提交中,申报中,尝试重调申报接口
                    if (!StringUtils.equals("3", result.getErrorCode()) && result.getSuccess()) {
                        // 申报中
                        if (StringUtils.equals("1", result.getErrorCode())) {
                            // businessId must be a numeric string because it is parsed as the
                            // primary key of the tcvat_nsrxx record. The record is reloaded so
                            // that a resubmission happens only while the stored state is still
                            // declaring.
                            DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                            // 申报状态为申报中
                            if (declare != null && "declaring".equals(declare.getString(DECLARESTATUS))) {
                                // 重新发起申报
                                result = tryDeclare(result, vo, identityData, failedLog);
                            }
                        }
                    }
                    // 提交失败
                    else {

                        // Reached for a failed query or for code "3" in query-only mode. The
                        // result is forced to the FAIL code and success false, so the caller sees
                        // a failure even when the query itself reported success with "3".
                        logger.info("申报失败-仅查询" + JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(System.getProperty("line.separator")).append(result.getMessage());
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                        // 处理判定后票据
                        dealPicxx(vo.getId(), result.getData());
                    }
                } else {
                    // Outside query-only mode, any failed, "3" or "1" status leads straight to a
                    // new declaration without checking the stored state first.
                    logger.info("yzf申报第三步,状态为申报失败，重新申报" + vo.getNsrsbh());
                    result = tryDeclare(result, vo, identityData, failedLog);
                }
            }
        } catch (Exception e) {
            // Any exception from the lookups or remote calls ends here. The result gets the FAIL
            // code and a localized message, while the raw exception message is what goes into the
            // stored failure log.
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(ResManager.loadKDString("处理失败，请联系技术人员", "YzfMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]));
            failedLog.append(e.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
        }
        return result;
    }

    /**
     * Mirrors sendMessage for payment. It queries type "8", and code "4" stores paid. In
     * query-only mode, only a running payment ("1") whose record still reads paying is retried
     * through tryPay, while a failed query or "3" is stored as payfailed. Outside query-only mode,
     * every failed, "3" or "1" status is retried. Unlike sendMessage, the exception path puts the
     * taxpayer number and the exception message into the returned message.
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);

            logger.info("yzf扣款第一步,查询状态" + vo.getNsrsbh());
            // 是否仅查询
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询" + isQuery);
            result = dealGetStatus(vo, "8");
            logger.info("扣款状态返回" + JsonUtil.toJson(result));
            // 无需扣款或者扣款成功
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzf扣款第二步,状态为扣款成功，更新扣款状态" + vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
                // 处理判定后票据
                dealPicxx(vo.getId(), result.getData());
            }
            // 重试提交中,缴款失败
            else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
                logger.info("缴款失败" + JsonUtil.toJson(result));
                if (isQuery) {
                    // 仅扣款中时尝试重调缴款接口
                    if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
                        // 扣款中
                        if (StringUtils.equals("1", result.getErrorCode())) {
                            // Same reload-and-check as the declaration path, but against paystatus
                            // and the value paying.
                            DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                            // 扣款状态为扣款中
                            if (declare != null && "paying".equals(declare.getString(PAYSTATUS))) {
                                result = tryPay(vo, result, failedLog, identityData);
                            }
                        }
                    }
                    // 提交失败
                    else {

                        logger.info("缴款失败-仅查询" + JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(System.getProperty("line.separator")).append(ResManager.loadKDString("缴款失败：", "YzfMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                        // 处理判定后票据
                        dealPicxx(vo.getId(), result.getData());
                    }
                } else {
                    // Without query-only mode, payment is resubmitted for every failed, "3" or "1"
                    // status, whatever paystatus currently holds.
                    result = tryPay(vo, result, failedLog, identityData);
                }
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * Checks or refreshes the taxpayer's channel registration without touching any declaration or
     * payment state. The returned result is the one from dealCompanyInfo: the addCompany result
     * for a taxpayer registered now, the modifyCompany result when the name on vo is "verify" and
     * a registration exists, or an empty ApiResult otherwise. A missing identity returns success
     * false with the failure text as its message.
     */
    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // 创建一账房企业
            result = dealCompanyInfo(vo, identityData, failedLog);
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            // Unlike the operations that write status, verify reports failures only through the
            // message on the returned result.
            result.setMessage(message);
            failedLog.append(message);
        }
        return result;
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return null;
    }

    /**
     * Starts a certificate download task through addCertificateTask and handles its immediate
     * answer. A successful "4" hands the returned file list to dealAttachment, and a successful
     * "3" stores the remote message with updateStatus "3". An unsuccessful call is forced to FAIL
     * and stored the same way, with the taxpayer number in front. Any other successful code
     * returns without a status change. Status here is written only on the record vo.getId()
     * through updateStatus, never on the tcvat_nsrxx fields.
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();

        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);

            logger.info("yzf申报凭证下载开始" + vo.getNsrsbh());
            result = YzfDirectDeclareService.addCertificateTask(vo, identityData);
            logger.info("yzf申报凭证下结束" + vo.getNsrsbh());

            logger.info("yzf申报凭证下结束" + JsonUtil.toJson(result));
            if (result.getSuccess()) {
                // 下载已完成
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("yzf下载完税凭证成功" + vo.getNsrsbh());
                    // 下载成功后的逻辑
                    dealAttachment(vo, result, failedLog);
                }
                // 下载失败
                else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("yzf下载完税凭证失败" + vo.getNsrsbh());
                    failedLog.append(result.getMessage());
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            } else {
                // The FAIL code and success false are set explicitly, so the caller gets a uniform
                // failure whatever the task call returned.
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(System.getProperty("line.separator")).append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员" + e);
            logger.error("处理失败，请联系技术人员" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }

        return result;
    }

    /**
     * Polls the remote state of an earlier operation, chosen by vo.getName(). "directdeclare"
     * queries type "5", "fastpay" type "8", "undo" type "11" and "sfzhdxx" type "2", while "wspz"
     * and "sbbfile" are sent to syncSbpzStatus. A name outside these leaves result as the empty
     * ApiResult. Code "4" runs the success handling for that name, a failed query or "3" runs the
     * failure handling, and a declaration still running for more than five minutes is resubmitted.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);

            if ("wspz".equals(vo.getName()) || "sbbfile".equals(vo.getName())) {
                // 上报凭证部分流程是异步方式处理，在tsate定时任务中处理
                return syncSbpzStatus(vo);
            }
            logger.info("yzf查询状态" + vo.getNsrsbh());
            if ("directdeclare".equals(vo.getName())) {
                result = dealGetStatus(vo, "5");
            } else if ("fastpay".equals(vo.getName())) {
                result = dealGetStatus(vo, "8");
            } else if ("undo".equals(vo.getName())) {
                result = dealGetStatus(vo, "11");
            } else if ("sfzhdxx".equals(vo.getName())) {
                result = dealGetStatus(vo, "2");
            }
            logger.info("yzf状态返回" + JsonUtil.toJson(result));

            // The taxpayer number and remote message are added to the log even on success, and
            // this same text is passed to every success update below.
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzf处理成功" + vo.getNsrsbh());
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(System.getProperty("line.separator")).append(result.getMessage());
                if ("directdeclare".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
                } else if ("fastpay".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
                } else if ("undo".equals(vo.getName())) {
                    // A cancellation first calls the bdtaxr DeferPayApplyService cancelDeclare
                    // with a one-element list holding the business id, then resets the declaration
                    // to editing and the payment to unpaid. undo() follows the same sequence on
                    // its own success path.
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService",
                            "cancelDeclare", new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
                } else if ("sfzhdxx".equals(vo.getName())) {
                    logger.info("szyh下载税种核定信息成功" + vo.getNsrsbh());
                    // The data returned for type "2" is cast to String and parsed as a JSON
                    // object. Without data, neither status write below happens, and only dealPicxx
                    // runs.
                    Object data = result.getData();
                    if (data != null) {
                        Map<String, Object> dataMap = JsonUtil.fromJson((String) data, Map.class);
                        // result is replaced by the verification outcome, which is built with a
                        // null data argument. The dealPicxx call below therefore does nothing for
                        // this name.
                        result = dealVerificationData(vo, dataMap, failedLog);
                        if (result.getSuccess()) {
                            // The record status follows the verification save: "2" when
                            // dealSfzhdxxObj succeeded, otherwise "3" with its message added.
                            DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
                        } else {
                            failedLog.append(result.getMessage());
                            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                        }
                    }
                }
                // 处理判定后票据
                dealPicxx(vo.getId(), result.getData());
            }
            // 失败
            else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                logger.info("yzf处理失败" + JsonUtil.toJson(result));
                // Forcing FAIL and success false means a "3" that came with success true is also
                // returned as a failure.
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(System.getProperty("line.separator")).append(ResManager.loadKDString("处理失败：", "YzfMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
                if ("directdeclare".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
                } else if ("fastpay".equals(vo.getName())) {
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
                } else if ("undo".equals(vo.getName()) || "sfzhdxx".equals(vo.getName())) {
                    // Cancellation and verification downloads have no declaration or payment field
                    // to mark here, so only the record status is set.
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
                // 处理判定后票据
                dealPicxx(vo.getId(), result.getData());
            }
            // 提交中/未查询到结果
            else if (result.getSuccess() && !StringUtils.equals("3", result.getErrorCode())) {
                // 提交中
                if (StringUtils.equals("1", result.getErrorCode()) && "directdeclare".equals(vo.getName())) {
                    // Only a declaration whose stored state is submitted is considered. sbrq must
                    // be set, or the toInstant call throws and the catch records a failure.
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                    // 申报状态为提交中
                    if (declare != null && "submitted".equals(declare.getString(DECLARESTATUS))) {
                        // 判断申报时间到当前时间的间隔是否超过5分钟
                        Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
                        // 超过5分钟
                        if (minutes > 5) {
                            // toMinutes truncates: sbrq 5 min 59 s in the past gives 5, which is
                            // not above 5, so nothing happens; 6 min gives 6, and tryDeclare runs.
                            logger.info("yzf无申报记录且超时5分钟，重新发起申报" + vo.getNsrsbh());
                            // 重新发起申报
                            result = tryDeclare(result, vo, identityData, failedLog);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ExceptionUtil.toString logs the whole exception in one entry. The stored status then
            // follows the same per-name split as the failure branch above.
            logger.error("处理失败，请联系技术人员：" + ExceptionUtil.toString(e));
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);

            if ("directdeclare".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                        "declarefailed", "3", failedLog);
            } else if ("fastpay".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS,
                        "payfailed", "3", failedLog);
            } else if ("undo".equals(vo.getName()) || "sfzhdxx".equals(vo.getName())) {
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        }
        return result;
    }

    /**
     * Requests or reconciles a cancellation of the declaration. Status type "11" is queried, and
     * code "4" runs cancelDeclare and resets the declaration and payment states. A failed, "3" or
     * "1" status always leads to tryUndo. isQuery is read and logged only, so query-only mode does
     * not hold back a resubmission here, unlike declaration and payment.
     */
    @Override
    public ApiResult undo(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);
            logger.info("yzf税局作废第一步,查询状态" + vo.getNsrsbh());
            // 是否仅查询
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询" + isQuery);
            result = dealGetStatus(vo, "11");
            logger.info("yzf税局作废状态返回" + JsonUtil.toJson(result));
            // 作废成功
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("yzfyzf税局作废第二步,状态为作废成功，更新申报状态" + vo.getNsrsbh());
                // Same cancel-then-reset sequence that refresh uses for the undo name.
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService",
                        "cancelDeclare", new Object[]{Collections.singletonList(Long.valueOf(vo.getBusinessId()))});
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
            }
            // 失败或者提交中
            else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode()) || StringUtils.equals("1", result.getErrorCode())) {
                logger.info("作废失败" + JsonUtil.toJson(result));
                result = tryUndo(vo, result, failedLog, identityData);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * After the registration check, forwards vo to YzfDirectDeclareService.addSbQzsbBean and
     * returns its result unchanged. No status is stored on any path; failures appear only in the
     * returned message.
     */
    @Override
    public ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);
            result = YzfDirectDeclareService.addSbQzsbBean(vo);
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
        }
        return result;
    }

    /**
     * Submits a task through addJdxxTask after the registration check. Only a failed submission
     * writes updateStatus "3"; a successful one is returned as-is with no status change. refresh
     * with the name sfzhdxx is the path that queries type "2" and saves the returned verification
     * data.
     */
    @Override
    public ApiResult downloadVerification(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        // 用来存储操作失败日志
        StringBuilder failedLog = new StringBuilder();
        try {
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // 未配置对应通道信息
            if (identityData == null) {
                failedLog.append("基础设置异常").append(System.getProperty("line.separator"))
                        .append(ResManager.loadKDString("未配置通道验证信息", "YzfMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
                result.setSuccess(false);
                result.setMessage(failedLog.toString());
                return result;
            }
            // 创建一账房企业
            dealCompanyInfo(vo, identityData, failedLog);
            result = YzfDirectDeclareService.addJdxxTask(vo);
            // 任务下发失败则记录失败日志
            if (!result.getSuccess()) {
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } catch (Exception e) {
            logger.error("处理失败，请联系技术人员：" + e);
            logger.error("处理失败，请联系技术人员：" + e.getMessage());
            String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败，请联系技术人员：%s", "YzfMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * Queries the remote status of the task type given by type and normalizes failures. A busy
     * answer ("001") is retried with no delay: times becomes 1, 2, 3 and 4 on successive passes,
     * and the loop stops once it exceeds 3. So up to four more queries follow the first one, five
     * in all. A result that is still busy after that, or a first-call failure with any other code,
     * is rebuilt through CustomApiResult.dealResponse with code "3" and success false, keeping the
     * original data and message.
     */
    private static ApiResult dealGetStatus(SBMessageBaseVo vo, String type) throws Exception {
        // 查询申报任务状态
        ApiResult result = YzfDirectDeclareService.queryTaskStatus(vo, type);
        if (!result.getSuccess()) {
            // 任务忙,重试
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("获取状态重试任务已下发+" + result.getErrorCode() + "重试开始");
                // 重试次数
                int times = 0;
                // 重试调用标识
                boolean isCompleted = false;
                do {
                    times++;
                    // 重调
                    result = YzfDirectDeclareService.queryTaskStatus(vo, type);
                    // 不再忙则跳出循环
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                // 重试后仍忙则按失败处理
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                // A failure with a code other than "001" that comes back from a retry is returned
                // as received, not rebuilt. This is why callers test getSuccess() as well as code
                // "3".
                return result;
            } else {
                result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
            }

        }
        return result;
    }

    /**
     * 尝试重调申报接口
     */
    private static ApiResult tryDeclare(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
        // 尝试重调申报接口
        result = dealDeclare(vo, identityData, failedLog);
        // 申报成功
        if (StringUtils.equals("4", result.getErrorCode())) {
            // dealDeclare's result replaces the one passed in. "4" marks the declaration declared,
            // and its image and force-code lists go through dealPicxx.
            logger.info("yzf申报第四步,状态为已申报，更新申报状态为已申报" + vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declared", "2", failedLog);
            // 处理判定后票据
            dealPicxx(vo.getId(), result.getData());
        }
        // 申报失败
        else if (StringUtils.equals("3", result.getErrorCode())) {
            logger.info("yzf申报第四步,状态为申报失败，更新申报状态为申报失败" + vo.getNsrsbh());
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(System.getProperty("line.separator")).append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "declarefailed", "3", failedLog);
            // 处理判定后票据
            dealPicxx(vo.getId(), result.getData());
        }
        // Any other code, such as "1" while the channel is still processing, returns without
        // changing the stored state.
        return result;
    }

    /**
     * 申报方法
     */
    private static ApiResult dealDeclare(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
        // Submits the declaration with the same busy-retry rule as dealGetStatus. After an "001"
        // answer, up to four immediate resubmissions follow. A still-busy answer or any other
        // failure is rebuilt as code "3" with success false.
        ApiResult result = YzfDirectDeclareService.declare(vo);
        if (!result.getSuccess()) {
            // 任务忙,重试
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("申报重试任务已下发+" + result.getErrorCode() + "重试开始");
                // 重试次数
                int times = 0;
                // 重试调用标识
                boolean isCompleted = false;
                do {
                    times++;
                    // 重调
                    result = YzfDirectDeclareService.declare(vo);
                    // 不再忙则跳出循环
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                // 重试后仍忙则按失败处理
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 处理企业信息配置
     *
     * @param vo
     * @param identityData
     * @param failedLog
     */
    private static ApiResult dealCompanyInfo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) {
        // 通过纳税人识别号查询是否注册过
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("tsate_declare_register", "id,authorizationcode", new QFilter[]{new QFilter("nsrsbh", "=", vo.getNsrsbh()).and(new QFilter("channel", "=", SupplierEnum.YZF.getCode()))});
        // The registration lookup above matches both nsrsbh and this channel's code, so a taxpayer
        // registered only with another channel counts as new here. result stays an empty ApiResult
        // when the taxpayer is already registered and the name on vo is not "verify".
        ApiResult result = new ApiResult();
        if (obj == null) {
            // addCompany creates the company on the channel, and its data becomes the
            // authorizationcode stored locally. On failure, the message goes into failedLog and
            // nothing is saved. Only verify uses the returned result; the other callers go on to
            // their remote calls.
            result = YzfDirectDeclareService.addCompany(identityData, vo);
            if (!result.getSuccess()) {
                failedLog.append(result.getMessage());
                return result;
            }
            obj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_register");
            // 构建一对多申报通道
            DynamicObject channelObj = BusinessDataServiceHelper.loadSingle("tsate_channel", "id,number", new QFilter[]{new QFilter("number", "=", SupplierEnum.YZF.getCode())});
            // Without a tsate_channel row numbered with this channel code, the registration is
            // saved without channel and declarechannel. The lookup above, which filters on
            // channel, will then not find it on the next call.
            if (channelObj != null) {
                obj.set("channel", SupplierEnum.YZF.getCode());
                obj.set("declarechannel", channelObj.getLong("id"));
            }
            obj.set("nsrsbh", vo.getNsrsbh());
            // 若无注册信息,加入企业注册
            obj.set("authorizationcode", String.valueOf(result.getData()));
            // String.valueOf turns null data into the text "null", which would then be both stored
            // and put on vo.
            String qyId = obj.getString("authorizationcode");
            // The registration id is placed on vo before the caller's later channel calls, all of
            // which receive this same vo.
            vo.setQybdid(String.valueOf(qyId));
            // obj需要实际保存数据库
            SaveServiceHelper.save(new DynamicObject[]{obj});
        } else {
            // 申报明细注册保存id
            String qyId = obj.getString("authorizationcode");
            // For an existing registration, the stored authorizationcode is reused as the id, and
            // no remote call is made unless the operation is verify.
            vo.setQybdid(String.valueOf(qyId));
            // 纳税人一般信息变更接口
            if ("verify".equals(vo.getName())) {
                // modifyCompany runs only for the verify operation name, sending the taxpayer's
                // general details for a company that is already registered.
                result = YzfDirectDeclareService.modifyCompany(vo, identityData);
            }
        }
        return result;
    }

    /**
     * 尝试重调缴款接口
     */
    private ApiResult tryPay(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData) throws Exception {
        // 尝试重调缴款接口
        logger.info("yzf扣款第二步,缴款状态为缴款失败，重新缴款" + vo.getNsrsbh());
        // The result passed in is replaced by dealPay's. "4" stores paid, and "3" stores payfailed
        // with the taxpayer number and remote message. Other codes, such as a bank deduction still
        // in progress, leave paystatus unchanged.
        result = dealPay(vo, identityData, failedLog);
        // 缴款完成,银行扣款中不更新状态
        if (StringUtils.equals("4", result.getErrorCode())) {
            logger.info("yzf扣款第三步,状态为无需扣款或扣款成功，更新扣款状态" + vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "paid", "2", failedLog);
            // 处理判定后票据
            dealPicxx(vo.getId(), result.getData());
        }
        // 缴款失败
        else if (StringUtils.equals("3", result.getErrorCode())) {
            logger.info("yzf扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败" + vo.getNsrsbh());
            failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "YzfMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0])).append(System.getProperty("line.separator")).append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "payfailed", "3", failedLog);
            // 处理判定后票据
            dealPicxx(vo.getId(), result.getData());
        }
        return result;
    }

    /**
     * 尝试重调作废接口
     */
    private ApiResult tryUndo(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog, IdentityData identityData) throws Exception {
        // 尝试重调作废接口
        logger.info("yzf作废第二步,作废状态为失败，重新作废" + vo.getNsrsbh());
        // Resubmits the cancellation. "4" resets the declaration to editing and the payment to
        // unpaid, "3" records the failure on the record status only, and other codes change
        // nothing.
        result = dealUndo(vo, identityData, failedLog);
        // 作废成功
        if (StringUtils.equals("4", result.getErrorCode())) {
            logger.info("yzf作废第三步,状态作废成功，更新申报状态" + vo.getNsrsbh());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS, "editing", "2", failedLog);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS, "unpaid", "2", failedLog);
        }
        // 作废失败
        else if (StringUtils.equals("3", result.getErrorCode())) {
            logger.info("yzf作废第三步,状态为作废失败" + vo.getNsrsbh());
            failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("作废失败：", "YzfMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0])).append(System.getProperty("line.separator")).append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 缴款方法
     */
    private static ApiResult dealPay(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
        // Same retry and normalization as dealDeclare, applied to the payment request: up to four
        // immediate resubmissions while the answer is "001", then code "3" with success false for
        // a still-busy answer or any other failure.
        ApiResult result = YzfDirectDeclareService.pay(vo);
        if (!result.getSuccess()) {
            // 任务忙,重试
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
                // 重试次数
                int times = 0;
                // 重试调用标识
                boolean isCompleted = false;
                do {
                    times++;
                    // 重调
                    result = YzfDirectDeclareService.pay(vo);
                    // 不再忙则跳出循环
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                // 重试后仍忙则按失败处理
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 税局作废方法
     */
    private static ApiResult dealUndo(SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
        // Same retry and normalization as dealPay, applied to the cancellation request.
        ApiResult result = YzfDirectDeclareService.undo(vo);
        if (!result.getSuccess()) {
            // 任务忙,重试
            if (StringUtils.equals("001", result.getErrorCode())) {
                logger.info("缴款重试任务已下发+" + result.getErrorCode() + "重试开始");
                // 重试次数
                int times = 0;
                // 重试调用标识
                boolean isCompleted = false;
                do {
                    times++;
                    // 重调
                    result = YzfDirectDeclareService.undo(vo);
                    // 不再忙则跳出循环
                    if (!StringUtils.equals("001", result.getErrorCode())) {
                        isCompleted = true;
                    }
                } while (!isCompleted && times <= 3);
                // 重试后仍忙则按失败处理
                if (StringUtils.equals("001", result.getErrorCode())) {
                    result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
                }
                return result;
            }
            result = CustomApiResult.dealResponse(result.getData(), result.getMessage(), "3", false);
        }
        return result;
    }

    /**
     * 附件处理方法
     */
    private static void dealAttachment(SBMessageBaseVo vo, ApiResult result, StringBuilder failedLog) throws Exception {
        // Downloads each file listed in the task result and saves them as attachments of the
        // declaration record. data must be a JSON array of objects with "url" and "typeDesc" keys,
        // and nothing is downloaded unless the tsate_declare_record row has executestatus "1".
        // Every stream is opened inside the loop and handed over in its file map; the batch save
        // runs after the loop and before the finally block.
        InputStream in = null;
        // Pads the running index to three digits, so the first file gets 001 and the twelfth gets
        // 012. From 1000 onward, the number simply grows to four digits.
        DecimalFormat format = new DecimalFormat("000");
        try {
            if (result.getSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                List<Map<String, String>> screenUrlList = JsonUtil.fromJson(String.valueOf(result.getData()), List.class);
                if (EmptyCheckUtils.isNotEmpty(screenUrlList)) {
                    DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
                    // 申报记录执行状态为1时下载附件
                    if (StringUtils.equals(recordObj.getString("executestatus"), "1")) {
                        // The organisation name is found in bastax_taxorg by matching
                        // unifiedsocialcode to the taxpayer number, then read from that row's org
                        // reference.
                        DynamicObject org1 = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org",
                                new QFilter[]{new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
                        String orgName = ((DynamicObject) org1.get("org")).getString("name");
                        List<Map<String, Object>> files = new ArrayList<>(screenUrlList.size());
                        int idx = 1;
                        for (Map<String, String> screenUrlMap : screenUrlList) {
                            // 存放单据信息
                            Map<String, Object> fileMap = new HashMap<>(16);
                            // Each URL may be rewritten to the configured gateway before it is
                            // opened. A URL that cannot be parsed comes back unchanged, and new
                            // URL then throws into the catch below.
                            String imgUrl = dealWithGatewayUrl(screenUrlMap.get("url"));
                            URL url = new URL(imgUrl);
                            // The common config is read again for every file. kd_file_proxy, when
                            // set, must have the form host:port to route the download through an
                            // HTTP proxy.
                            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
                            String proxyUrl = configMap.get("kd_file_proxy");
                            if (StringUtils.isNotEmpty(proxyUrl)) {
                                // split(":") on a value such as host:8080 gives two parts, the
                                // host and the port. A value without a colon gives one part and
                                // raises KDBizException, and a non-numeric port makes parseInt
                                // throw. Both cases end in the catch, which marks the record
                                // failed.
                                String[] values = proxyUrl.trim().split(":");
                                if (values.length < 2) {
                                    throw new KDBizException(ResManager.loadKDString("代理配置格式错误", "YzfMessageSendServiceImpl_24", "taxc-tsate-mservice", new Object[0]));
                                }
                                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(values[0], Integer.parseInt(values[1])));
                                in = url.openConnection(proxy).getInputStream();
                            } else {
                                in = url.openStream();
                            }

                            // File names join the voucher type name, the padded index and
                            // typeDesc: with type name T, index 2 and typeDesc pdf, the name is
                            // T-002.pdf.
                            StringBuilder sb = new StringBuilder(vo.getPzTypeName());
                            sb.append("-").append(format.format(idx));
                            sb.append(".").append(screenUrlMap.get("typeDesc"));

                            // 添加inputstream和文件名到附件信息
                            fileMap.put("inputstream", in);
                            fileMap.put("orgName", orgName);
                            fileMap.put("filename", sb.toString());
                            files.add(fileMap);
                            idx++;
                        }
                        if (CollectionUtils.isNotEmpty(files)) {
                            SbpzRecordSaveUtils.saveRecordBatch(vo, files, failedLog);
                        }
                    }
                } else {
                    failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(System.getProperty("line.separator")).append(ResManager.loadKDString("暂无附件截图", "YzfMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0]));
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            }
        } catch (Exception e) {
            // Any exception while listing, downloading or saving stops the whole batch and marks
            // the record with updateStatus "3". Files already collected are not saved, because
            // saveRecordBatch is called only after the loop.
            logger.error("，请联系技术人员", e);
            failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("处理附件异常，请联系技术人员", "YzfMessageSendServiceImpl_15", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("关闭流异常", e);
                    failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(System.getProperty("line.separator")).append(ResManager.loadKDString("系统异常，请联系技术人员", "YzfMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]));
                    DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
                }
            } else {
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(System.getProperty("line.separator")).append(ResManager.loadKDString("系统异常，请联系技术人员", "YzfMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        }
    }

    /**
     * 处理判定后票据
     */
    private static void dealPicxx(Long recordId, Object result) {
        // When present, result must be the String form of a JSON object; any other type fails the
        // cast, and the exception reaches the calling operation's catch. Only non-empty
        // imageUrlList and forceCodeList entries are copied, so DirectDeclareLogUtils.dealPicxx
        // may receive an empty map when the JSON has neither.
        if (result != null && EmptyCheckUtils.isNotEmpty(result)) {
            Map<String, Object> returnMap = JsonUtil.fromJson((String) result, Map.class);
            if (returnMap != null) {
                Object imageUrlList = returnMap.get("imageUrlList");
                Object forceCodeList = returnMap.get("forceCodeList");
                Map<String, Object> dataMap = new HashMap<>();
                if (EmptyCheckUtils.isNotEmpty(imageUrlList)) {
                    dataMap.put("imageUrlList", imageUrlList);
                }
                if (EmptyCheckUtils.isNotEmpty(forceCodeList)) {
                    dataMap.put("forceCodeList", forceCodeList);
                }
                DirectDeclareLogUtils.dealPicxx(dataMap, recordId);
            }
        }
    }

    /**
     * 上报凭证状态同步
     */
    private ApiResult syncSbpzStatus(SBMessageBaseVo vo) throws Exception {
        // Polls the certificate task through getCertificateTaskUrls instead of starting one, then
        // handles the answer the same way as downloadVoucher. "4" goes to dealAttachment, while a
        // successful "3" or an unsuccessful call stores updateStatus "3". Other codes return
        // without a change.
        StringBuilder failedLog = new StringBuilder();
        ApiResult result = YzfDirectDeclareService.getCertificateTaskUrls(vo);
        if (result.getSuccess()) {
            // 下载已完成
            if (StringUtils.equals("4", result.getErrorCode())) {
                logger.info("tsate定时任务 yzf下载完税凭证成功" + vo.getNsrsbh());
                // 下载成功后的逻辑
                dealAttachment(vo, result, failedLog);
            }
            // 下载失败
            else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                logger.info("tsate定时任务 yzf下载完税凭证失败" + vo.getNsrsbh());
                failedLog.append(result.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
            }
        } else {
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "YzfMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(System.getProperty("line.separator")).append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }

    /**
     * 接收查询到的税种核定信息
     *
     * @param vo        消息传输实体
     * @param map       税种核定数据
     * @param failedLog 异常日志
     * @return 处理结果
     */
    private ApiResult dealVerificationData(SBMessageBaseVo vo, Map<String, Object> map, StringBuilder failedLog) throws MessageException {
        // 数据处理为xml报文后转为map
        MessageSend send = new MessageSend();
        // msgtype and businesstype "verification", the taxpayer type, vo's sbdq as nodetype and
        // the supplier name are passed to MessageService.collectionHistoryData, together with the
        // raw map and the taxpayer number; the string it returns is parsed as XML below.
        send.setMsgtype("verification");
        send.setBusinessid(vo.getBusinessId());
        send.setBusinesstype("verification");
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.YZF.getName());
        String sfzhdData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
        // The XML is turned back into nested maps, and only the content of its Root element goes
        // on. A document without Root gives null, which dealSfzhdxxObj treats as empty data.
        Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
        Map<String, Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");
        return dealSfzhdxxObj(sfzhdMap, vo, failedLog);
    }

    /**
     * 校检并保存税种核定信息
     *
     * @param map       税种核定数据
     * @param vo        消息传输实体
     * @param failedLog 失败报文
     * @return api结果
     */
    private ApiResult dealSfzhdxxObj(Map<String, Object> map, SBMessageBaseVo vo, StringBuilder failedLog) {
        // Saves the verification data through the tctb TaxtypeCardService and, on success, starts
        // a comparison with isAuto "1". Null or empty data, a blank save response, or an
        // unsuccessful RequestResult each end with code "3", success false and the accumulated
        // failedLog as the message. Success returns code "4" with no data.
        ApiResult apiResult;
        if (map != null && map.size() > 0) {
            Map<String, Object> saveMap = new HashMap<>();
            // vo.getOrg() must be a numeric string; otherwise Long.valueOf throws, and the
            // exception reaches the catch in refresh.
            saveMap.put("orgId", Long.valueOf(vo.getOrg()));
            logger.info("保存税种核定信息任务开始" + vo.getNsrsbh());
            // Both arguments are sent as JSON strings: the Root map, and a map holding only orgId.
            String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "save", new Object[]{SerializationUtils.toJsonString(map), SerializationUtils.toJsonString(saveMap)});
            logger.info("下载税种核定信息任务完成" + response);
            if (EmptyCheckUtils.isNotEmpty(response)) {
                RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
                if (result.getSuccess()) {
                    Map<String, String> extensionParams = new HashMap<>();
                    extensionParams.put("isAuto", "1");
                    logger.info("开始进行差异比对----" + vo.getNsrsbh());
                    // The compare step receives the data from the save response. Its return value
                    // is not inspected, so it does not change the successful result.
                    DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", "compare", new Object[]{SerializationUtils.toJsonString(result.getData()), SerializationUtils.toJsonString(extensionParams)});
                    logger.info("结束差异比对----" + vo.getNsrsbh());
                    apiResult = CustomApiResult.dealResponse(null, null, "4", true);
                } else {
                    failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存失败", "YzfMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0]));
                    apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
                }
            } else {
                failedLog.append(ResManager.loadKDString("下载税种核定信息任务保存返回为空", "YzfMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0]));
                apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
        } else {
            failedLog.append(ResManager.loadKDString("下载税种核定信息数据返回为空", "YzfMessageSendServiceImpl_22", "taxc-tsate-mservice", new Object[0]));
            apiResult = CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
        }
        return apiResult;
    }

    /**
     * 對于網關下载url处理为网关url
     *
     * @param urlStr 下载url
     * @return 处理后的url
     */
    private static String dealWithGatewayUrl(String urlStr) {
        // Replaces the scheme, host and port of a download URL with the gateway address stored
        // under key yzf_gateway_url in tsate_param_setting, keeping the path and query. With no
        // setting, or a blank value, the URL is returned unchanged. Example: a gateway value G/
        // loses its trailing slash, and an original URL with path /files/a.pdf and query ?k=1
        // becomes G/files/a.pdf?k=1, because everything from the first occurrence of the path
        // onward is appended.
        try {
            QFilter filter = new QFilter("key", "=", "yzf_gateway_url");
            // 查询出一账房网关url
            DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
            if (obj == null || obj.getString("value") == null) {
                return urlStr;
            }
            String gatewayUrl = obj.getString("value");
            if (kd.bos.util.StringUtils.isEmpty(gatewayUrl)) {
                return urlStr;
            }
            URL originUrl = new URL(urlStr);
            // Only one trailing slash is removed, so the appended path, which begins with its own
            // slash, does not produce a double slash.
            if (gatewayUrl.endsWith("/")) {
                gatewayUrl = gatewayUrl.substring(0, (gatewayUrl.length() - 1));
            }
            int subIndex = urlStr.indexOf(originUrl.getPath());
            String targetUrl = gatewayUrl + urlStr.substring(subIndex);
            logger.info("已变更为网关URL" + targetUrl);
            return targetUrl;
        } catch (MalformedURLException e) {
            logger.error(urlStr + " 转换url异常");
            return urlStr;
        }
    }
}
