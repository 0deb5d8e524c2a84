/*
 * Tracks tax declarations and payments made through CloudccDirectDeclareService and writes each
 * outcome to local records. Each flow first looks up a stored request record for the taxpayer,
 * type and period, using "1" for declaration and "2" for payment. If a record exists, the flow
 * polls its task status; if not, it submits a new task. The returned error code is then mapped to
 * a local status through DirectDeclareLogUtils, and declaration flows also stamp the request
 * record through ConnectConfigService.updateStatusInfo. One failedLog builder is created per call
 * and passed into the helpers, so the messages from every step end up in a single log text.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.Instant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.mservice.constant.SupplierDeclareServiceEnum;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no instance fields, only constants and a static logger, so every call builds its own
 * result and log buffer.
 */
public class CloudccMessageSendServiceImpl implements MessageSendService{

    public static final String DECLARESTATUS = "declarestatus";
    public static final String PAYSTATUS = "paystatus";

    /* * 日志记录 */
    private static Log logger = LogFactory.getLog(CloudccMessageSendServiceImpl.class);

    /**
     * Declaration entry point: it either polls an earlier declaration request or submits a new
     * one, and with the query-only flag it avoids resubmitting unless a declaration has been stuck
     * for a while.
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            logger.info("cloudcc申报第一步,查询状态"+vo.getNsrsbh());
            // The "1" selector picks the declaration request record; null means nothing has been
            // stored yet for this taxpayer, type and period.
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(),vo.getType(),vo.getSkssqq(),vo.getSkssqz(),"1");
            if(requestObj!=null) {
                String requestId = requestObj.getString("requestid");
                // Here the error code of the result carries the remote task state, not just an
                // error; the branches below read "4" and "3" from it.
                result = CloudccDirectDeclareService.queryTaskStatus(vo, requestId,"directdeclare");
                logger.info("cloudcc 申报状态返回"+ JsonUtil.toJson(result));
                //申报状态为已申报,则更新数据
                if (StringUtils.equals("4", result.getErrorCode())) {
                    logger.info("cloudcc申报第三步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                    // Marks the local declaration as "declared" with status "2" and keeps the
                    // taxpayer id and remote message in the log text.
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
                    // 更新请求id,和请求状态
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),JSONObject.toJSONString(result.getData()),"2");
                }else if (!result.getSuccess() || StringUtils.equals("3",result.getErrorCode())){
                    logger.info("cloudcc 申报失败"+JsonUtil.toJson(result));
                    // Replaces the remote code with ErrorCode.FAIL, so the caller sees one failure
                    // code whether the query returned "3" or just failed.
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
                    // 更新请求id,和请求状态
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),JSONObject.toJSONString(result.getData()),"3");
                }
            }else {
                //仅查询且无申报记录时，若仍处于申报中且已超过5分钟，则继续申报
                if (isQuery) {
                    // The business id must parse as a long; a non-numeric id throws here and ends
                    // in the catch block, which marks the declaration failed.
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
                    if (declare != null && "declaring".equals(declare.getString("declarestatus"))) {
                        // 继续申报
                        logger.info("cloudcc无申报记录，继续申报"+vo.getNsrsbh());
                        // toMinutes truncates, so 5 minutes 59 seconds after sbrq gives 5 and does
                        // not resubmit, while 6 minutes gives 6 and does.
                        Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
                        if (minutes > 5) {
                            result = tryDeclare(vo,failedLog);
                        }
                    }
                }else {
                    // Without the query-only flag, a missing request record always leads to a
                    // fresh submission.
                    result = tryDeclare(vo,failedLog);
                }
            }

        }catch (Exception e){
            // Any exception in the try block, including one thrown by the status writes, ends here
            // and turns the whole call into a declaration failure.
            logger.error("处理失败："+e);
            logger.error("处理失败："+e.getMessage());
            String message=String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
            // The request record is fetched again because the lookup in the try block is out of
            // scope here and may never have run.
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(),vo.getType(),vo.getSkssqq(),vo.getSkssqz(),"1");
            if(requestObj!=null) {
                ConnectConfigService.updateStatusInfo(requestObj.getLong("id"),JSONObject.toJSONString(result.getData()),"3");
            }
        }
        // This can still be the empty ApiResult created at the top, for example on a query-only
        // call that finds no record and no stalled declaration.
        return result;
    }

    /**
     * Submits the declaration and maps the reply the same way sendMessage maps a status poll,
     * writing into the caller's failedLog.
     */
    private ApiResult tryDeclare(SBMessageBaseVo vo,StringBuilder failedLog){
        ApiResult result;
        result = CloudccDirectDeclareService.declare(vo);
        // The record is fetched after the submission call, and each update on it below is skipped
        // when it is null, so only the local declaration status changes then.
        DynamicObject dynamicObject = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "1");
        // A successful reply with a code other than "4" or "3" writes nothing, so the declaration
        // keeps its current local status until a later query resolves it.
        if (result.getSuccess()) {
            //申报状态为已申报,则更新数据
            if (StringUtils.equals("4",result.getErrorCode())){
                logger.info("cloudcc申报第四步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
                // Unlike the matching branch in sendMessage, this path adds nothing to failedLog
                // before saving it.
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
                // 更新请求id,和请求状态
                if (dynamicObject != null) {
                    ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"),JSONObject.toJSONString(result.getData()),"2");
                }
            }else if (StringUtils.equals("3",result.getErrorCode())){
                logger.info("cloudcc申报第四步,状态为申报失败，更新申报状态为申报失败"+vo.getNsrsbh());
                failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
                // 更新请求id,和请求状态
                if (dynamicObject != null) {
                    ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"),JSONObject.toJSONString(result.getData()),"3");
                }
            }
        }else{
            // An unsuccessful submit is forced to ErrorCode.FAIL whatever code the service
            // returned, and the failure is written to both the local record and the request
            // record.
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
            if(dynamicObject!=null) {
                ConnectConfigService.updateStatusInfo(dynamicObject.getLong("id"),JSONObject.toJSONString(result.getData()),"3");
            }
        }
        return result;
    }

    /**
     * Payment entry point: it needs an existing "2" request record and polls it with "fastpay";
     * depending on the reply and the query-only flag it records the outcome or pays again with the
     * same request id.
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        ApiResult result=new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            logger.info("cloudcc扣款第一步,查询状态"+vo.getNsrsbh());
            Boolean isQuery = vo.getQuery();
            logger.info("是否仅查询"+isQuery);
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(),vo.getType(),vo.getSkssqq(),vo.getSkssqz(),"2");
            // Without a request record no payment is attempted; the else branch records a payment
            // failure with a "no declaration record" message.
            if(requestObj!=null){
                String requestId = requestObj.getString("requestid");
                result = CloudccDirectDeclareService.queryTaskStatus(vo, requestId,"fastpay");
                logger.info("扣款状态返回"+JsonUtil.toJson(result));
                // 缴款状态为已缴库款,则更新数据
                if (StringUtils.equals("4",result.getErrorCode())){
                    logger.info("cloudcc 扣款第二步,状态为扣款成功，更新扣款状态"+vo.getNsrsbh());
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
                }else if (result.getSuccess() && !StringUtils.equals("3",result.getErrorCode())){
                    if (StringUtils.equals("1",result.getErrorCode())&& !isQuery){
                        logger.info("cloudcc扣款第二步,缴款状态为未缴款，重新缴款"+vo.getNsrsbh());
                        result = tryPay(vo,failedLog,requestId);
                    }
                }else {
                    logger.info("缴款失败"+JsonUtil.toJson(result));
                    if (isQuery) {
                        logger.info("缴款失败-仅查询"+JsonUtil.toJson(result));
                        result.setErrorCode(ErrorCode.FAIL.getCode());
                        result.setSuccess(false);
                        // The taxpayer prefix here is a literal format string, while the "缴款失败："
                        // label comes from ResManager.
                        failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "CloudccMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
                    }else {
                        logger.info("cloudcc扣款第二步,缴款状态为缴款失败，重新缴款"+vo.getNsrsbh());
                        result = tryPay(vo,failedLog,requestId);
                    }
                }
            }else {
                result.setErrorCode(ErrorCode.FAIL.getCode());
                result.setSuccess(false);
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("无申报记录", "CloudccMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0]));
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
            }
        } catch (Exception e) {
            String message=String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * Pays using the stored request id and maps the reply: "4" gives "paid", "3" gives
     * "payfailed", and a failed call gives "payfailed" with ErrorCode.FAIL.
     */
    private ApiResult tryPay(SBMessageBaseVo vo,StringBuilder failedLog,String requestId){
        ApiResult result;
        result = CloudccDirectDeclareService.pay(requestId,vo);
        // A successful reply with any other code, such as "1", writes nothing and is returned
        // unchanged to paymentRequest.
        if (result.getSuccess()){
            if (StringUtils.equals("4",result.getErrorCode())){
                logger.info("cloudcc扣款第三步,状态为无需扣款或扣款成功，更新扣款状态"+vo.getNsrsbh());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
            }else if (StringUtils.equals("3",result.getErrorCode())){
                logger.info("cloudcc扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败"+vo.getNsrsbh());
                failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "CloudccMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
            }
        }else{
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setSuccess(false);
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
        }
        return result;
    }

    /**
     * Sets status "3" on the log entry with an empty message, and on error writes the same status
     * again with the error text; a normal run returns an empty ApiResult.
     */
    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        ApiResult result=new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            // Status "3" is written unconditionally; no remote call is made here.
            DirectDeclareLogUtils.updateStatus(vo.getId(),"3",failedLog);
        } catch (Exception e) {
            logger.error("处理失败："+e);
            logger.error("处理失败："+e.getMessage());
            String message=String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(),"3",failedLog);
        }
        return result;
    }

    /**
     * Follows the same steps as verify: it only sets status "3" on the log entry and reports an
     * exception through the result and the log text.
     */
    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        ApiResult result=new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try {
            DirectDeclareLogUtils.updateStatus(vo.getId(),"3",failedLog);
        } catch (Exception e) {
            logger.error("处理失败："+e);
            logger.error("处理失败："+e.getMessage());
            String message=String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            DirectDeclareLogUtils.updateStatus(vo.getId(),"3",failedLog);
        }
        return result;
    }

    /**
     * Voucher download is handed entirely to the service registered for SupplierEnum.SZYH, and its
     * result is returned unchanged.
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo sbMessageBaseVo) {
        MessageSendService szyhService = SupplierDeclareServiceEnum.getServiceBySupplier(SupplierEnum.SZYH);
        return szyhService.downloadVoucher(sbMessageBaseVo);
    }

    /**
     * Re-polls one task chosen by vo.getName(): "fastpay" polls the payment request, and any other
     * name polls the declaration request. Without a request record it returns an empty ApiResult
     * and writes nothing.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        ApiResult result = new ApiResult();
        StringBuilder failedLog = new StringBuilder();
        try{
            // For example, the name "fastpay" selects record type "2", while "directdeclare", or
            // any other name, selects "1".
            DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(), vo.getSkssqz(), "fastpay".equals(vo.getName()) ? "2" : "1");
            if (requestObj != null) {
                String requestId = requestObj.getString("requestid");
                // The name is passed through as the task kind, so a name other than the two
                // handled below still gets queried, but its result is never written locally.
                result = CloudccDirectDeclareService.queryTaskStatus(vo, requestId, vo.getName());
                logger.info("cloudcc 申报状态返回" + JsonUtil.toJson(result));
                //申报状态为已申报,则更新数据
                if (StringUtils.equals("4", result.getErrorCode())) {
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                    // Only the declaration branch also stamps the request record; the payment
                    // branch updates the local pay status alone, as paymentRequest does.
                    if ("directdeclare".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
                        // 更新请求id,和请求状态
                        ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "2");
                    }else if("fastpay".equals(vo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
                    }
                } else if (!result.getSuccess() || StringUtils.equals("3", result.getErrorCode())) {
                    logger.info("cloudcc 申报失败" + JsonUtil.toJson(result));
                    result.setErrorCode(ErrorCode.FAIL.getCode());
                    result.setSuccess(false);
                    failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "CloudccMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
                    if ("directdeclare".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
                        // 更新请求id,和请求状态
                        ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                    }else if("fastpay".equals(vo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("处理失败："+e);
            logger.error("处理失败："+e.getMessage());
            String message=String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "CloudccMessageSendServiceImpl_7", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh(), e.getMessage());
            result.setErrorCode(ErrorCode.FAIL.getCode());
            result.setMessage(message);
            failedLog.append(message);
            // The failure is written according to the same name switch, and for a declaration the
            // request record is fetched again because the one from the try block is out of scope.
            if ("directdeclare".equals(vo.getName())) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
                DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(),vo.getType(),vo.getSkssqq(),vo.getSkssqz(),"1");
                if(requestObj!=null) {
                    ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()), "3");
                }
            }else if("fastpay".equals(vo.getName())){
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
            }
        }
        return result;
    }

}
