/*
 * Runs tax declaration, payment, status refresh and voucher download for one filing channel by
 * implementing MessageSendService. Remote calls go to GxsjDeclareService, and each outcome is
 * written back to the declaration record through DirectDeclareLogUtils. Declaration first syncs
 * the remote status and only submits when the record is not already declared. Payment syncs the
 * payment status, then checks amounts and submits, unless the run is query-only or the record is
 * already paid. Refresh chooses a declare or pay refresh from the statuses stored in the
 * tcvat_nsrxx record for the business id. It uses pending request rows from ConnectConfigService
 * and age limits of 30 seconds and 2 minutes to avoid querying while a call may still be running.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.QcInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

/**
 * Holds no instance fields, only static constants and a logger, so every call works from the
 * SBMessageBaseVo it is given and the records it loads.
 */
public class GxdzsjDeclareFromZzsynbsr implements MessageSendService {

    private static Log logger = LogFactory.getLog(GxdzsjDeclareFromZzsynbsr.class);

    /**
     * Platform line separator placed between the fixed heading and the localized reason in
     * identity-failure logs.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Status column names passed to updateDeclareStatusAndBackupData: declaration paths write
     * declarestatus, payment paths write paystatus.
     */
    private static final String DECLARESTATUS_PROPNAME = "declarestatus";
    private static final String PAYSTATUS_PROPNAME = "paystatus";

    /**
     * 申报处理
     *
     * @param vo
     * @return
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        // A failed identity check has already written declarefailed to the record (see
        // checkIdentity) before this returns code "3" with success false.
        ApiResult result = null;
        // 校验基础设置
        if (!checkIdentity(vo)) {
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("基础设置异常",
                    "GxdzsjDeclareFromZzsynbsr_4", "taxc-tsate-mservice", new Object[] {}), "3", false);
            return result;
        }
        // 申报前的状态同步:根据留底信息发起查询,
        logger.info("gxsj申报step1-同步税局状态" + vo.getNsrsbh());
        // The sync returns data "declared" when the tax bureau reports the filing done, and
        // otherwise the stored status. Null data becomes "unknown", so it still falls through to a
        // fresh submission.
        ApiResult statusResult = synchStatusBeforeDeclare(vo);
        String status = statusResult.getData() != null ? statusResult.getData().toString() : "unknown";
        // Only the exact value "declared" stops here. A stored status such as declaring or
        // declarefailed leads to a new submission through tryDeclare.
        if ("declared".equals(status)) {
            // 同步成功且返回已完成申报，无需继续申报
            logger.info("gxsj申报step1.1-同步成功，已完成申报，不需要重新申报" + vo.getNsrsbh());
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("成功",
                    "GxdzsjDeclareFromZzsynbsr_5", "taxc-tsate-mservice", new Object[] {}), "4", true);
        }
        // 发起申报:查询期初申报票种、报文拼写、留底记录
        logger.info("gxsj申报step2-开始尝试申报" + vo.getNsrsbh());
        // tryDeclare writes the final declare status itself, so its result is passed back
        // unchanged.
        result = tryDeclare(vo);
        return result;
    }

    /**
     * Payment entry: check identity, sync the remote payment status, then stop for query-only runs
     * or already-paid records, else call tryPay. Every exception is turned into a code "3" result.
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            // 校验身份信息
            IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
            // Missing identity data marks the record payfailed and returns the newly created
            // result without setting success or a message here.
            if (identityData == null) {
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append("基础设置异常").append(SEPARATOR)
                        .append(ResManager.loadKDString("未配置通道验证信息", "GxdzsjDeclareFromZzsynbsr_3",
                                "taxc-tsate-mservice", new Object[] {}));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                        "payfailed", "3", failedLog);
                return result;
            }
            // 同步税局状态:
            logger.info("gxsj缴款step1-1 同步税局缴款状态" + vo.getNsrsbh());
            // synchStatusBeforPay checks identity again and may write a corrected pay status
            // before returning.
            ApiResult syncResult = synchStatusBeforPay(vo);
            logger.info("gxsj缴款step1-1 同步税局缴款结果" + JSON.toJSONString(syncResult));
            // A sync failure, including the remote "0" (submitting) case that synchStatusBeforPay
            // reports as failure, marks the record payfailed with the sync message. The sync
            // result is returned as is.
            if (!syncResult.getSuccess()) {
                logger.info("gxsj缴款step1-1 同步税局缴款失败,详情：" + syncResult.getMessage());
                failedLog.append(ResManager.loadKDString("缴款失败，同步税局缴款状态异常，详情:", "GxdzsjDeclareFromZzsynbsr_11",
                        "taxc-tsate-mservice", new Object[] {})).append(syncResult.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                        "payfailed", "3", failedLog);
                return syncResult;
            }
            // 同步状态成功,检查是否两阶段
            String payStatus = syncResult.getData().toString();
            // The data is the local pay status after the sync, for example "paid" after the remote
            // reported code "2".
            Boolean isQuery=vo.getQuery();
            logger.info("gxsj缴款step1-2 缴款是否仅查询"+isQuery);
            //交款仅查询
            if(isQuery) {
                logger.info("gxshs缴款tep1-2 缴款状态同步税局完成");
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("同步成功", "GxdzsjDeclareFromZzsynbsr_6",
                        "taxc-tsate-mservice", new Object[] {}), "4", true);
            }
            // 缴款行为两阶段：已缴款，结束任务
            else if ("paid".equals(payStatus)) {
                logger.info("gxsh缴款step1-3 缴款已完成，不需要重新发起");
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("缴款已完成",
                        "GxdzsjDeclareFromZzsynbsr_7", "taxc-tsate-mservice", new Object[] {}), "4", true);
            } else {
                // Any other status, such as paying or payfailed, triggers a new payment attempt.
                logger.info("gxsh缴款step1-3 开始尝试缴款请求");
                result = tryPay(vo);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtil.toString(e));
            // No status is written on an exception. Only the returned result carries the failure.
            result=CustomApiResult.dealResponse(null, ResManager.loadKDString("缴款异常：","GxdzsjDeclareFromZzsynbsr_8",
                    "taxc-tsate-mservice", new Object[] {}) + e.getMessage(), "3", false);
        }
        return result;
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        return null;
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return null;
    }

    /**
     * Downloads tax vouchers for the ticket numbers found in the payable items, decodes each file
     * from Base64 and saves them together. The first failure marks the record with code "3" and
     * returns.
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        // 根据留底信息查询税票号。如存在多个异常警告，会重复下载凭证文件
        logger.info("gxsj 下载凭证step1-1 查询税票号");
        // A null request id is passed, so the lookup is not tied to a pending payment request.
        ApiResult payInfoResult = GxsjDeclareService.getPayInfo(vo,null);
        if (!payInfoResult.getSuccess()) {
            logger.error("gxsj 下载凭证失败-查询税票号失败");
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", new StringBuilder(payInfoResult.getMessage()));
            return payInfoResult;
        }
        List<YjsfInfo> payInfo = (List<YjsfInfo>) payInfoResult.getData();
        // 看看税票号是否误多个
        Set<String> sphms = new HashSet<>();
        for (YjsfInfo yjsf : payInfo) {
            if (StringUtils.isNotEmpty(yjsf.getYpzh())) {
                sphms.add(yjsf.getYpzh());
            }
        }
        if (sphms.size() != 1) {
            logger.warn("gxsj 下载凭证 ，税票号存在多个，可能未经过税企直连应用正常申报");
        }
        List<byte[]> fileContents = new ArrayList<>();
        // A download failure returns at once, so files already decoded in earlier rounds are not
        // saved.
        for (String sphm : sphms) {
            // 下载凭证，gxsj 下载凭证step2-1 获取凭证文件
            logger.info("gxsj 下载凭证step2-1 获取凭证文件");
            ApiResult voucherInfoResult = GxsjDeclareService.downloadVoucher(vo, sphm);
            if (!voucherInfoResult.getSuccess()) {
                logger.error("gxsj 下载凭证失败");
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", new StringBuilder(voucherInfoResult.getMessage()));
                return voucherInfoResult;
            }
            // 保存凭证,gxsj 下载凭证step2-2 解析凭证文件
            logger.info("gxsj 下载凭证step2-2 解析凭证文件");
            VoucherInfo voucherInfo = (VoucherInfo) voucherInfoResult.getData();
            String base64Content = voucherInfo.getLayoutFile();
            try {
                // The layout file is taken as UTF-8 text and Base64-decoded. Only
                // UnsupportedEncodingException is caught here; an IllegalArgumentException from
                // invalid Base64 passes up to the caller.
                fileContents.add(Base64.getDecoder().decode(base64Content.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                logger.error("gxsj 解析凭证文件异常 不支持的字符集 " + e.getMessage());
                DirectDeclareLogUtils.updateStatus(vo.getId(), "3", new StringBuilder(ResManager
                        .loadKDString("解析凭证文件异常，不支持的字符集（UTF-8）", "GxdzsjDeclareFromZzsynbsr_19", "taxc-tsate-mservice",
                                new Object[] {})));
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("不支持的字符集",
                        "GxdzsjDeclareFromZzsynbsr_20", "taxc-tsate-mservice", new Object[] {}), "3", false);
            }
        }
        logger.info("gxsj 下载凭证step3-1 保存凭证文件");
        // Files are numbered in HashSet iteration order, which is unspecified, so file number 1 is
        // not tied to a particular ticket.
        ApiResult saveResult = saveZspz(vo, "pdf", fileContents);
        if (!saveResult.getSuccess()) {
            logger.error("gxsj 下载凭证失败-保存失败," + saveResult.getMessage());
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3",new StringBuilder(
                   ResManager.loadKDString("保存凭证异常", "GxdzsjDeclareFromZzsynbsr_21", "taxc-tsate-mservice", new Object[] {}))
                            .append(saveResult.getMessage()));
            return saveResult;
        }
        logger.info("gxsj 下载凭证完成");
        // Success with code "4" and no data or message.
        return CustomApiResult.dealResponse(null, null, "4", true);
    }

    /**
     * 税局状态刷新
     * 包含申报状态和缴款状态
     * 刷新申报状态（定时） ，根据留底信息调用接口，返回状态，处理状态反写
     * 刷新缴款状态，根据留底信息调用接口，返回状态，处理状态反写
     */

    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        // Loads the declaration record by the numeric business id; a non-numeric id throws
        // NumberFormatException.
        DynamicObject declare = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(Long.parseLong(vo.getBusinessId())), "tcvat_nsrxx");
        String declareStatus = declare.getString("declareStatus");
        String payStatus = declare.getString("payStatus");
        // 申报状态需要刷新的状态
        if ("declaring".equals(declareStatus) || "submitted".equals(declareStatus)) {
            // declaring or submitted goes to the declare refresh. The pay refresh runs only for a
            // declared record whose pay status is paying or submitted. Every other combination
            // returns success with a skip message.
            return refreshDeclareStatus(vo);
        } else if ("declared".equals(declareStatus) && ("paying".equals(payStatus) || "submitted".equals(payStatus))) {
            // 缴款状态需要刷新的状态
            return refreshPayStatus(vo);
        } else {
            // 不需要更新的数据跳过
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("记录不需要刷新，跳过",
                    "GxdzsjDeclareFromZzsynbsr_12", "taxc-tsate-mservice", new Object[] {}), "4", true);
        }
    }

    /**
     * 申报状态刷新
     *
     * @param vo
     * @return
     */
    public ApiResult refreshDeclareStatus(SBMessageBaseVo vo) {
        // Queries the remote declare status for a filing whose request has been pending for more
        // than 30 seconds and writes back declared or declarefailed.
        ApiResult result = null;
        if (!checkIdentity(vo)) {
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("基础设置异常",
                    "GxdzsjDeclareFromZzsynbsr_4", "taxc-tsate-mservice", new Object[] {}), "3", false);
            return result;
        }
        // Because this local value is always declaring, a remote "3" always writes declarefailed
        // and a remote "4" always writes declared.
        String declareStatus = "declaring";
        // 本地实时表查询未完结的记录
        // 如果没查询到 查询结果反写即可
        DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(),
                vo.getSkssqz(), "1");
        if (requestObj == null) {
            logger.warn("gxsj-申报已完成状态反写或申报正在执行中,不需执行刷新");
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("不需要刷新",
                    "GxdzsjDeclareFromZzsynbsr_9", "taxc-tsate-mservice", new Object[] {}), "4", false);
            return result;
        }
        // 如果查询到且离执行接口时间小于30s，结束任务
        Date now = new Date();
        Date createTime = requestObj.getDate("createtime");
        // Example: a request created 20 s ago gives 20000 <= 30000, so the refresh is skipped; at
        // 45 s the remote status is queried.
        if (now.getTime() - createTime.getTime() <= 30 * 1000) {
            logger.warn("gxsj-距申报接口调用时间小于30s，接口正在执行中,不需执行刷新");
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("不需要刷新",
                    "GxdzsjDeclareFromZzsynbsr_9", "taxc-tsate-mservice", new Object[] {}), "4", false);
            return result;
        }
        // 否则发起申报结果查询
        logger.info("gxsj查询状态" + vo.getNsrsbh());
        result = GxsjDeclareService.getDeclareStatus(vo);
        logger.info("gxsj查询结果" + JSON.toJSONString(result));
        // 查询返回3 申报失败,反写失败（如果是已完成状态反写失败）4 已完成申报反写成功其他无操作
        String code = result.getData().toString();
        StringBuilder failedLog = new StringBuilder();
        failedLog.append(result.getMessage());
        result.setData(declareStatus);
        // Codes other than "3" and "4" change nothing, and the returned data stays declaring.
        switch (code) {
        case "3":
            if ("declaring".equals(declareStatus) || "declared".equals(declareStatus) || "submitted".equals(declareStatus)) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                        DECLARESTATUS_PROPNAME, "declarefailed", "3", failedLog);
                result.setData("declarefailed");
            }
            break;
        case "4":
            // 已申报
            if (!"declared".equals(declareStatus)) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                        DECLARESTATUS_PROPNAME, "declared", "2", failedLog);
            }
            result.setData("declared");
            break;
        default:
            break;
        }
        // Once the query has run, the result is always success with code "4"; callers read the
        // outcome from the data (declaring, declared or declarefailed).
        result.setErrorCode("4");
        result.setSuccess(true);
        return result;
    }

    /**
     * 缴款状态刷新
     *
     * @param vo
     * @return
     */
    public ApiResult refreshPayStatus(SBMessageBaseVo vo) {
        // Queries the remote payment status and maps it onto paystatus. When no pending payment
        // request exists it first checks that the record has been paying or submitted for at least
        // 2 minutes.
        ApiResult result = null;
        // 校验基础设置
        if (!checkIdentity(vo, PAYSTATUS_PROPNAME, "payfailed")) {
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("基础设置异常",
                    "GxdzsjDeclareFromZzsynbsr_4", "taxc-tsate-mservice", new Object[] {}), "3", false);
            return result;
        }
        StringBuilder failedLog = new StringBuilder();
        // 本地实时表查询未完结的记录
        DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(),
                vo.getSkssqz(), "1", RequestTypeEnum.PAY);
        String requestId = null;
        // With no pending payment request, requestId stays null and the stored paystatus and
        // modifytime decide whether to query at all.
        if (requestObj == null) {
            logger.warn("gxsj-刷新缴款状态，但是未查询到执行中的request记录");
            // 如果未查询到,发起一次查询，查询别的缴款状态，查询到了需要申报记录任务部分失败，如果无非参与任务，则任务时间>2min 结束
            ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "2",
                    RequestTypeEnum.PAY);
            // 根据申报记录的缴款状态和修改时间判断是否需要发起新的查询请求
            DynamicObject declare = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(Long.parseLong(vo.getBusinessId())), "tcvat_nsrxx");
            String paystatus = declare.getString("paystatus");
            Date modifyTime = declare.getDate("modifytime");
            boolean continueRefresh = false;
            // Example: paying, last modified 90 s ago, gives 90000 < 120000 and no refresh.
            // Modified 3 min ago gives 180000 >= 120000, so the query runs with a null request id.
            if ("paying".equals(paystatus) || "submitted".equals(paystatus)) {
                // 缴款中或者缴款提交中
                if (System.currentTimeMillis() - modifyTime.getTime() >= 2 * 60 * 1000L) {
                    // 超过2min
                    continueRefresh = true;
                    logger.info("gxsj-刷新缴款（continue？）记录处于缴款中或缴款待提交状态 且修时间距当前超过2分钟，需要刷新");
                } else {
                    logger.info("gxsj-刷新缴款（continue？）记录处于缴款中或缴款待提交状态 且修时间距当前小于2分钟，不需要刷新");
                }
            } else {
                logger.info("gxsj-刷新缴款(continue?) 申报记录的缴款状态已完成（非缴款中 或非 缴款待提交） 不需要刷新");
            }
            if (!continueRefresh) {
                logger.info("gxsj-刷新缴款 前置条件判断不需要刷新，终止刷新");
                result = CustomApiResult.dealResponse(null, ResManager.loadKDString("不需要刷新",
                        "GxdzsjDeclareFromZzsynbsr_9", "taxc-tsate-mservice", new Object[] {}), "4", false);
                return result;
            }
        } else {
            requestId = requestObj.getString("requestid");
        }
        // The result is success with a code as data: "2" paid, "1" no record found, "4" failed,
        // "0" submitting. Any other code, such as "3", leaves the record as it is.
        ApiResult statusResult = GxsjDeclareService.getPayStatus(vo, requestId);
        if (statusResult.getSuccess()) {
            String taxPayStatus = statusResult.getData().toString();
            switch (taxPayStatus) {
                // Code "2" writes paid with status code "2" and an empty log.
                case "2":
                    // 缴款完成 回写已缴款状态
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                            PAYSTATUS_PROPNAME, "paid", "2", failedLog);
                    break;
                // Code "1" means the remote found no payment, so the record becomes payfailed with
                // a localized reason to resubmit.
                case "1":
                    // 税局未查询到缴款记录，更新为缴款失败
                    failedLog.append(ResManager.loadKDString("缴款失败：税局未查询到缴款记录，请重新提交缴款",
                            "GxdzsjDeclareFromZzsynbsr_13", "taxc-tsate-mservice", new Object[] {}));
                    logger.warn("gxsj 缴款刷新警告，税企直连已提交缴款请求，但是未查询到相关记录，纳税人-" + vo.getNsrsbh());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                            PAYSTATUS_PROPNAME, "payfailed", "3", failedLog);
                    break;
                case "4":
                    // 缴款失败
                    failedLog.append(statusResult.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                            PAYSTATUS_PROPNAME, "payfailed", "3", failedLog);
                    break;
                // Code "0" moves the record to submitted with status code "1" and the remote
                // message as the reason.
                case "0":
                    // 缴款提交中，回写待提交状态及原因
                    failedLog.append(statusResult.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                            PAYSTATUS_PROPNAME, "submitted", "1", failedLog);
                    break;
                default:
                    // 刷新不触发,同步任务触发，这里无操作
                    logger.info("gxsh 缴款刷新不需要触发，当前税局缴款状态-" + JSON.toJSONString(statusResult));
                    break;
            }
            // Whatever the remote code, a successful query returns code "4" with the remote
            // message.
            return CustomApiResult.dealResponse(null, statusResult.getMessage(), "4", true);
        } else {
            // A failed status query is itself recorded as a payment failure, with a localized
            // prefix before the remote message.
            logger.error("gxsj 缴款刷新异常，详情：" + statusResult.getMessage());
            // 代码走到这儿，肯定是异常了；日志做一个翻译加工
            failedLog.append(ResManager.loadKDString("缴款刷新异常，详情：", "GxdzsjDeclareFromZzsynbsr_14",
                    "taxc-tsate-mservice", new Object[] {})).append(statusResult.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                    "payfailed", "3", failedLog);
            return CustomApiResult.dealResponse(null, statusResult.getMessage(), "3", false);
        }
    }

    /**
     * 申报前先同步申报状态
     *
     * @param vo
     * @return
     */
    public ApiResult synchStatusBeforeDeclare(SBMessageBaseVo vo) {
        // Syncs the declare status before submitting. Only a remote "4" changes anything: it
        // writes declared unless the stored status is already declared. No other code writes.
        ApiResult result = null;
        // 校验基础设置
        if (!checkIdentity(vo)) {
            // On identity failure the data is "3", not "declared", so a caller would go on to
            // submit.
            result = CustomApiResult.dealResponse("3", ResManager.loadKDString("基础设置异常",
                    "GxdzsjDeclareFromZzsynbsr_4", "taxc-tsate-mservice", new Object[] {}), "3", false);
            return result;
        }
        DynamicObject declare = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(Long.parseLong(vo.getBusinessId())), "tcvat_nsrxx");
        String declareStatus = declare.getString("declareStatus");
        // 发起查询结果接口，同步申报状态
        logger.info("gxsj查询状态" + vo.getNsrsbh());
        result = GxsjDeclareService.getDeclareStatus(vo);
        logger.info("gxsj查询结果" + JSON.toJSONString(result));
        // 查询返回4 已完成申报 反写申报状态为已申报，其他无操作
        String code = result.getData().toString();
        StringBuilder failedLog = new StringBuilder();
        failedLog.append(result.getMessage());
        // The raw remote code is replaced by the stored status, so the only way the data becomes
        // "declared" is through case "4".
        result.setData(declareStatus);
        switch (code) {
        case "4":
            // 已申报
            if (!"declared".equals(declareStatus)) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                        DECLARESTATUS_PROPNAME, "declared", "2", failedLog);
            }
            result.setData("declared");
            logger.info("gxsj-税局已申报");
            break;
        default:
            logger.info("gxsj-税局未申报过");
            break;
        }
        // The query always ends in success code "4" once it has run; the data carries the result.
        result.setErrorCode("4");
        result.setSuccess(true);
        return result;
    }

    /**
     * gxsj 缴款前先同步一次缴款状态
     *
     * @param vo
     * @return
     */
    public ApiResult synchStatusBeforPay(SBMessageBaseVo vo) {
        // Syncs the local payment status with the remote one before paying and returns the
        // possibly updated status as data. Remote code "0" and query failures return failure
        // without writing.
        ApiResult result = null;
        // 校验基础设置
        if (!checkIdentity(vo, PAYSTATUS_PROPNAME, "payfailed")) {
            result = CustomApiResult.dealResponse("3", ResManager.loadKDString("基础设置异常",
                    "GxdzsjDeclareFromZzsynbsr_4", "taxc-tsate-mservice", new Object[] {}), "3", false);
            return result;
        }
        DynamicObject declare = BusinessDataServiceHelper
                .loadSingle(Long.valueOf(Long.parseLong(vo.getBusinessId())), "tcvat_nsrxx");
        String payStatus = declare.getString("payStatus");
        String payStatusChange = payStatus;
        // A record already paid locally needs no remote query and returns data "paid" at once.
        switch (payStatus) {
        case "paid":
            return CustomApiResult.dealResponse("paid", ResManager.loadKDString("已缴款", "GxdzsjDeclareFromZzsynbsr_10",
                    "taxc-tsate-mservice", new Object[] {}), "4", true);
        default:
            String nsrsbh = vo.getNsrsbh();
            String nsrType = vo.getType();
            Date qq = vo.getSkssqq();
            Date qz = vo.getSkssqz();
            String status = "1";
            // requestId is null when no pending payment request exists. It is passed to the query
            // and also guards the code "1" case.
            String requestId = null;
            DynamicObject dynObj = ConnectConfigService.getRequestId(nsrsbh, nsrType, qq, qz, status,
                    RequestTypeEnum.PAY);
            if (dynObj != null) {
                requestId = dynObj.getString("requestid");
            }
            ApiResult payStatusResult = GxsjDeclareService.getPayStatus(vo, requestId);
            StringBuilder failedLog = new StringBuilder();
            if (payStatusResult.getSuccess()) {
                String taxPayStatus = payStatusResult.getData().toString();
                // Mapping: "2" becomes paid, "3" paying, "4" payfailed. "1" becomes payfailed only
                // under the condition below, and any other code keeps the stored status.
                switch (taxPayStatus) {
                case "2":
                    if (!"paid".equals(payStatus)) {
                        payStatusChange = "paid";
                        logger.info("gxsj 同步缴款状态-需要更新，系统与税局不一致且税局已缴款");
                    }
                    break;
                case "3":
                    if (!"paying".equals(payStatus)) {
                        payStatusChange = "paying";
                        logger.info("gxsj 同步缴款状态-需要更新，系统与税局不一致且税局缴款为缴款中");
                    }
                    break;
                case "1":
                    // 系统已发起过缴款但税局无记录，更新为缴款失败
                    if (("paying".equals(payStatus) || "submitted".equals(payStatus)) && requestId != null) {
                        payStatusChange = "payfailed";
                        logger.info("gxsj 同步缴款状态-需要更新，系统已发起过缴款，但是税局未查询到缴款记录");
                    }
                    break;
                case "4":
                    if (!"payfailed".equals(payStatus)) {
                        payStatusChange = "payfailed";
                        logger.info("gxsj 同步缴款状态-需要更新，系统与税局不一致且税局缴款失败");
                    }
                    break;
                // Returning before any write leaves the record untouched; paymentRequest then
                // marks it payfailed with this message.
                case "0":
                    // 缴款提交中，返回同步失败
                    return CustomApiResult.dealResponse(null, payStatusResult.getMessage(), "3", false);
                default:
                    logger.info("gxsj 比对税局缴款状态后,税务云缴款状态不需要改变");
                    break;
                }
                // Writes only when the status changed. The status code follows the new value: paid
                // gives "2", payfailed gives "3", and paying gives "1". The log is empty here.
                if (!payStatusChange.equals(payStatus)) {
                    logger.info("gxsj 查询比对税局缴款状态后修改税务云结果为:" + payStatusChange);
                    if (payStatusChange.equals("paid")) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                PAYSTATUS_PROPNAME, payStatusChange, "2", failedLog);
                    } else if (payStatusChange.equals("payfailed")) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                PAYSTATUS_PROPNAME, payStatusChange, "3", failedLog);
                    } else {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                PAYSTATUS_PROPNAME, payStatusChange, "1", failedLog);
                    }
                }
                // Data is the new or unchanged local status; paymentRequest reads it to decide
                // whether to pay.
                return CustomApiResult.dealResponse(payStatusChange, payStatusResult.getMessage(), "4", true);
            }
            return CustomApiResult.dealResponse(null, payStatusResult.getMessage(), "3", false);
        }
    }

    /**
     * 尝试申报
     *
     * @param vo
     */
    private static ApiResult tryDeclare(SBMessageBaseVo vo) {
        // Fetches the opening data, builds the item-to-sub-item code map, submits the declaration
        // and writes the outcome. Every branch returns the result it ended with.
        StringBuilder failedLog = new StringBuilder();
        // 查询征收项目代码映射
        // gxsj申报step2-1,期初获取
        logger.info("gxsj申报step2-1,期初获取");
        ApiResult qcResult = GxsjDeclareService.getQc(vo);
        // A failed opening-data fetch marks the record declarefailed with the taxpayer id and
        // reason, and the declaration is not submitted.
        if (!qcResult.getSuccess()) {
            // 更新为申报失败
            logger.info("gxsj申报step2-1,状态为申报失败（期初获取失败），更新申报状态为申报失败" + vo.getNsrsbh());
            failedLog.append(String.format(
                    ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "GxdzsjDeclareFromZzsynbsr_2",
                            "taxc-tsate-mservice", new Object[] {}),
                    vo.getNsrsbh(), qcResult.getMessage()));
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS_PROPNAME,
                    "declarefailed", "3", failedLog);
            return qcResult;
        }
        // Example: an entry with zsxmDm "A" and zspmDm "B" adds "zsxm_A" -> "B". Entries with a
        // null or empty zsxmDm are skipped, and a later duplicate key overwrites an earlier one.
        Map<String, String> zspmMap = new HashMap<>();
        if (qcResult.getData() != null) {
            List<QcInfo> list = (List<QcInfo>) qcResult.getData();
            // 征收项目代码映射征收品目代码，键为 zsxm_ + 征收项目代码
            for (QcInfo info : list) {
                if (info.getZsxmDm() != null && info.getZsxmDm().length() != 0) {
                    zspmMap.put("zsxm_" + info.getZsxmDm(), info.getZspmDm());
                }
            }
        }
        // gxsj申报step2-2,提交申报
        logger.info("gxsj申报step2-2,提交申报");
        ApiResult result = GxsjDeclareService.declare(vo, zspmMap);

        // Success with code "4" writes declared, success with "3" writes declarefailed, and any
        // other code is left for the scheduled refresh.
        if (result.getSuccess()) {
            // 成功
            if (org.apache.commons.lang.StringUtils.equals("4", result.getErrorCode())) {
                logger.info("gxsj申报step2-2,提交申报成功");
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS_PROPNAME,
                        "declared", "2", failedLog);
            } else if (org.apache.commons.lang.StringUtils.equals("3", result.getErrorCode())) {
                // 失败
                logger.info("gxsj申报step2-2,提交申报失败" + vo.getNsrsbh());
                failedLog.append(String.format(
                        ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "GxdzsjDeclareFromZzsynbsr_2",
                                "taxc-tsate-mservice", new Object[] {}),
                        vo.getNsrsbh(), result.getMessage()));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS_PROPNAME,
                        "declarefailed", "3", failedLog);
            } else {
                // 未返回数据
                // 继续定时任务执行
                logger.info("gxsj申报step2-2,接口可能超时 未返回数据，视作申报中");
            }
        } else {
            // 接口响应超时 未返回数据 继续后续处理
            if (org.apache.commons.lang.StringUtils.equals("2", result.getErrorCode())) {
                // A failure with code "2" is treated as a timeout. The record keeps its status so
                // refreshDeclareStatus can pick it up later.
                logger.info("gxsj申报step2-2,接口可能超时 未返回数据，视作申报中");
            } else {
                // Every other failure is normalized to the FAIL code before declarefailed is
                // written, so callers see one failure code.
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format(
                        ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "GxdzsjDeclareFromZzsynbsr_2",
                                "taxc-tsate-mservice", new Object[] {}),
                        vo.getNsrsbh(), result.getMessage()));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS_PROPNAME,
                        "declarefailed", "3", failedLog);
            }
        }
        return result;
    }

    /**
     * 尝试缴款
     *
     * @param vo
     */
    private static ApiResult tryPay(SBMessageBaseVo vo) {

        // Checks that the declared payable total matches the remote payable items, then submits
        // the payment with a new transaction sequence and writes the outcome.
        StringBuilder failedLog = new StringBuilder();
        // 查询缴款信息
        logger.info("gxsj缴款step2-1 查询缴款信息" + vo.getNsrsbh());
        String nsrsbh = vo.getNsrsbh();
        String nsrType = vo.getType();
        Date qq = vo.getSkssqq();
        Date qz = vo.getSkssqz();
        String status = "1";
        String requestId = null;
        // A pending payment request, if any, scopes the payable-item query; otherwise null is
        // passed.
        DynamicObject dynObj = ConnectConfigService.getRequestId(nsrsbh, nsrType, qq, qz, status, RequestTypeEnum.PAY);
        if (dynObj != null) {
            requestId = dynObj.getString("requestid");
        }
        ApiResult payInfoResult = GxsjDeclareService.getPayInfo(vo, requestId);
        List<YjsfInfo> payInfo = null;
        if (payInfoResult.getSuccess()) {
            // 根据应缴税费信息进行业务校验 如果缴款金额与留底信息中的应缴不一致，则直接返回一个错误
            payInfo = (List<YjsfInfo>) payInfoResult.getData();
            // Starts from the declared amount and subtracts each remote item. Example: 100.00
            // minus 60.00 and 40.00 leaves 0, so payment proceeds; minus 60.00 and 30.00 leaves
            // 10.00, so it stops.
            BigDecimal sum = vo.getYbtse();
            StringBuilder detail = new StringBuilder();
            detail.append(ResManager.loadKDString("申报表应补退税额合计:", "GxdzsjDeclareFromZzsynbsr_15", "taxc-tsate-mservice",
                    new Object[] {})).append(sum).append("；");
            detail.append(
                    ResManager.loadKDString("税局应补退明细:", "GxdzsjDeclareFromZzsynbsr_16", "taxc-tsate-mservice", new Object[] {}));
            for (YjsfInfo yjsf : payInfo) {
                BigDecimal tbtse;
                try {
                    // The first item whose amount is not numeric aborts the payment with payfailed
                    // before any amount is compared.
                    tbtse = new BigDecimal(yjsf.getYbtse());
                } catch (NumberFormatException numExe) {
                    // NumberFormatException 表示字符串转换为数字过程中失败。
                    // 这里要求应补退税额必须是数值格式，因为后续有一系列对该字段的转换操作
                    logger.error("税局接口返回应缴税费数据金额字段异常" + JSON.toJSONString(payInfo));
                    failedLog.append(
                            ResManager.loadKDString("税局接口返回应缴税费数据格式不正确", "GxdzsjDeclareFromZzsynbsr_17",
                                    "taxc-tsate-mservice", new Object[] {}));
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                            PAYSTATUS_PROPNAME, "payfailed", "3", failedLog);
                    return CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
                }
                sum = sum.subtract(tbtse);
                detail.append(yjsf.getZsxmmc()).append("(").append(yjsf.getZspmmc()).append(")：").append(tbtse)
                        .append("；");
            }
            // compareTo ignores scale, so a remainder of 0.00 counts as equal. Any nonzero
            // difference, positive or negative, stops the payment and logs the per-item detail.
            if (sum.compareTo(new BigDecimal(0)) != 0) {
                failedLog.append(
                        ResManager.loadKDString("终止缴款，申报表缴款金额与税局应征信息不一致，详细信息: ", "GxdzsjDeclareFromZzsynbsr_18",
                                "taxc-tsate-mservice", new Object[] {}))
                        .append(detail);
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                        "payfailed", "3", failedLog);
                logger.info("gxsj 缴款终止，因为申报表缴款金额与税局应征信息不一致");
                return CustomApiResult.dealResponse(null, failedLog.toString(), "3", false);
            }
            // gxsj缴款step2-2 执行缴款
            logger.info("gxsj缴款step2-2 执行缴款" + vo.getNsrsbh());
            // A random UUID without its four hyphens gives a new 32-character sequence for each
            // attempt.
            String tranSeq = UUID.randomUUID().toString().replace("-", "");
            ApiResult payResult = GxsjDeclareService.pay(vo, payInfo, tranSeq);
            // The remote message is put before any earlier text, then ";" is added, so it leads
            // the stored log.
            failedLog.insert(0, payResult.getMessage()).append(";");
            if (payResult.getSuccess()) {
                String data = payResult.getData().toString();
                // Payment codes: "2" writes paid, "4" writes payfailed, and "3" or any unknown
                // code writes nothing. The record keeps its status for the pay refresh to resolve.
                switch (data) {
                case "2":
                    logger.info("gxsj缴款step2-2 执行缴款成功" + vo.getNsrsbh());
                    // 缴款成功
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                            "paid", "2", failedLog);
                    break;
                case "3":
                    logger.info("gxsj缴款step2-2 执行缴款中" + vo.getNsrsbh());
                    // 缴款中 // gxsj 缴款中时，状态维持缴款中的状态
                    break;
                case "4":
                    logger.info("gxsj缴款step2-2 执行缴款失败" + vo.getNsrsbh());
                    // 缴款失败
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                            "payfailed", "3", failedLog);
                    break;
                default:
                    logger.info("gxsj缴款step2-2 执行缴款中（异常状态当做执行中处理）" + vo.getNsrsbh());
                    break;
                }
                return payResult;
            } else {
                // A failed payment call is recorded as payfailed with the remote message.
                logger.info("gxsj缴款step2-2 执行缴款失败(接口可能异常)" + vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                        "payfailed", "3", failedLog);
                return payResult;
            }
        } else {
            // 应缴信息查询失败
            failedLog.insert(0, payInfoResult.getMessage());
            // A failed payable-item query also marks the record payfailed, with its message placed
            // first in the log.
            logger.info("gxsj缴款step2-1 查询缴款信息失败，" + payInfoResult.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), PAYSTATUS_PROPNAME,
                    "payfailed", "3", failedLog);
            return payInfoResult;
        }
    }

    /**
     * Declaration variant: a failure writes declarefailed to declarestatus.
     */
    private boolean checkIdentity(SBMessageBaseVo vo) {
        return checkIdentity(vo, DECLARESTATUS_PROPNAME, "declarefailed");
    }

    /**
     * Returns false when no channel identity data is configured for the taxpayer. It writes the
     * given failure status with code "3" first, so callers only need to build their return value.
     */
    private boolean checkIdentity(SBMessageBaseVo vo, String statusPropName, String failedStatus) {
        IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
        StringBuilder failedLog = new StringBuilder();
        if (identityData == null) {
            failedLog.append("基础设置异常").append(SEPARATOR).append(
                    ResManager.loadKDString("未配置通道验证信息", "GxdzsjDeclareFromZzsynbsr_3", "taxc-tsate-mservice", new Object[] {}));
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), statusPropName,
                    failedStatus, "3", failedLog);
            return false;
        }
        return true;
    }

    /**
     * Stores the decoded voucher files as one batch under the taxpayer's organization name and
     * turns any exception from the save into a code "3" result.
     */
    private ApiResult saveZspz(SBMessageBaseVo vo, String fileType, List<byte[]> contents) {
        // 查询纳税人名称
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org",
                new QFilter[] { new QFilter("unifiedsocialcode", "=", vo.getNsrsbh()) });
        // Finds the tax organization whose unified social code equals the taxpayer id and reads
        // the name of the org it refers to.
        String orgName = ((DynamicObject) org.get("org")).getString("name");
        // 文件名称处理
        StringBuilder fileNameTemplate = new StringBuilder(vo.getPzTypeName());
        fileNameTemplate.append("-%s");
        fileNameTemplate.append(".").append(fileType);
        StringBuilder failedLog = new StringBuilder();
        List<Map<String, Object>> files = new ArrayList<>(contents.size());
        List<InputStream> inputs = new ArrayList<>(8);
        int fileIndex = 1;
        // 装配文件信息
        for (byte[] bytes : contents) {
            InputStream in = new ByteArrayInputStream(bytes);
            inputs.add(in);
            Map<String, Object> fileMap = new HashMap<>(8);
            fileMap.put("inputstream", in);
            fileMap.put("orgName", orgName);
            fileMap.put("filename", String.format(fileNameTemplate.toString(), fileIndex));
            files.add(fileMap);
            fileIndex++;
        }
        try {
            // failedLog is handed to the batch save, but only a thrown exception turns into a
            // failure result here.
            SbpzRecordSaveUtils.saveRecordBatch(vo, files, failedLog);

        } catch (Exception e) {
            logger.error("gxsj 凭证保存失败，" + e.getMessage());
            return CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        } finally {
            // 统一关闭数据流
            for (InputStream in : inputs) {
                // Streams are closed in the finally block whether the save succeeds or throws. A
                // close error is only logged and does not change the result.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        logger.error("gxsj 凭证保存完成,流关闭异常，" + e.getMessage());
                    }
                }

            }
        }
        // Success with code "4" once the save returned without throwing.
        return CustomApiResult.dealResponse(null, null, "4", true);
    }
}
