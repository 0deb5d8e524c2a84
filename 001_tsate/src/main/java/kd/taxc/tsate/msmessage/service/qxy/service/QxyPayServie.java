/*
 * Drives tax payment for a declaration through the QXY supplier API and keeps the local payment
 * status in step with the remote payment task. pay first calls syncPayStatus to pull any running
 * remote task's outcome into the local tables, and dispatches a new payment only when that sync
 * succeeds and the status is not PAID, PARTPAID or NOPAY. The task id returned by the dispatch is
 * saved so that later syncs can find it. refresh reruns the same sync and flags a still-unpaid
 * record as failed. dealQxyStatus turns a remote result into PAID or PAYFAILED only when the local
 * status is PAYING.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.PayStatusEnum;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxyPayServie {

    private static Log logger = LogFactory.getLog(QxyPayServie.class);

    /**
     * Returns a failed TaxResult when the sync fails or no payment is needed. After a dispatch
     * attempt it returns a fresh TaxResult whether or not the dispatch succeeded, so a dispatch
     * failure shows only in the stored status and log.
     */
    public static TaxResult pay(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        StringBuilder failedLog = new StringBuilder();
        TaxResult result = new TaxResult();
        Long recordId = vo.getId();
        // businessId is the declaration row id and must be a numeric string, or parseLong throws
        // NumberFormatException.
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        logger.info("qxy缴款-1 开始同步缴款状态");
        // refresh is false here, so a processing record with no saved task id counts as never
        // started and is not marked failed.
        TaxResult<PayStatusEnum> statusR = syncPayStatus(recordId, declaremainId, qyId, false);
        if(!statusR.isSuccess()){
            logger.error("qxy缴款-1.1 缴款状态同步失败,缴款监控任务{}", recordId);
            failedLog.append(statusR.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
            QxyRepHelper.resultFaild(result,statusR.getMessage());
            return result;
        }
        logger.info("qxy缴款-2 开始校验缴款状态，检查是否需要新缴款");
        PayStatusEnum status = statusR.getData();
        // These three statuses mean no new payment is needed. Every other status, including a null
        // one, falls through to a new dispatch.
        if (PayStatusEnum.PAID == status ||PayStatusEnum.PARTPAID == status || PayStatusEnum.NOPAY == status) {
            logger.info("qxy缴款-2.1 不需要重新缴款,缴款流程结束");
            failedLog.append(ResManager.loadKDString("只有未缴款才需要发起任务", "QxyPayServie_0", "taxc-tsate-mservice",  new Object[0]));
            // Writes the synced status back unchanged, together with the message explaining why no
            // task was started.
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", status.getCode(), "3", failedLog);
            QxyRepHelper.resultFaild(result,failedLog.toString());
            return result;
        }
        logger.info("qxy缴款-3 开始缴款");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        // The remote tax type is derived in two steps: business type code to DeclareTypeEnum, then
        // to QxyTaxTypeEnum.
        QxyTaxTypeEnum yzpzzlDm = QxyTaxTypeEnum.valueOfDeclareType(declareType);
        BigDecimal money = vo.getYbtse();
        Date skssqq = vo.getSkssqq();
        Date skssqz = vo.getSkssqz();
        // vo.getOrg() must be a numeric id. An empty agreement account is still passed on to the
        // API.
        String agreementAccount = TctbTaxMainBusiness.getTripleAggrementInfo(Long.parseLong(vo.getOrg()));
        if(StringUtil.isEmpty(agreementAccount)){
            logger.info("qxy缴款-3.1 未找到纳税主体三方协议号 将由企享云自动判断");
        }
        TaxResult<RepTaskData> payResult = QxyApi.pay(yzpzzlDm, qyId, money, skssqq, skssqz, agreementAccount);
        logger.info("qxy缴款-4 缴款任务下发结果{}",JSON.toJSONString(payResult));
        if(!payResult.isSuccess()){
            logger.info("qxy缴款-4.1 缴款任务下发失败");
            failedLog.append(payResult.getMessage());
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
        } else {
            String taskId = payResult.getData().getTaskId();
            logger.info("qxy缴款-5 记录缴款任务id-{}", taskId);
            // Saved under the record id with type "2". syncPayStatus later looks the task up by
            // the same record id and "2", so these values must stay in step.
            TsateRequestInfoBusiness.saveRequestId(taskId, recordId + "", declaremainId + "", "2");
            // Setting PAYING matters because dealQxyStatus only applies a remote SUCCESS or FAILD
            // while the stored status is PAYING.
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", PayStatusEnum.PAYING.getCode(), "1", failedLog);
        }
        return new TaxResult();
    }


    /**
     * 查询并刷新状态
     *
     * @param vo
     */
    public static void refresh(SBMessageBaseVo vo) {
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        // refresh is true here, so a processing record with no saved task id is marked PAYFAILED
        // inside the sync.
        TaxResult<PayStatusEnum> r = syncPayStatus(vo.getId(), Long.parseLong(vo.getBusinessId()), qyId, true);
        // A failed remote query leaves the stored status untouched, so a later refresh can try
        // again.
        if (!r.isSuccess()) {
            logger.info("忽略请求失败：{}", r.getMessage());
            return;
        }
        // UNPAID after a successful sync means no payment task was ever started, so the record is
        // flagged PAYFAILED to prompt a new dispatch.
        if (PayStatusEnum.UNPAID == r.getData()) {
            Long recordId = vo.getId();
            Long declaremainId = Long.parseLong(vo.getBusinessId());
            StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("未成功发起任务，请重新下发", "QxyPayServie_1", "taxc-tsate-mservice",  new Object[0]));
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(declaremainId + "", recordId, "paystatus", PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
        }
    }


    /**
     * 同步企享云任务到数据库record记录中
     *
     * @param recordId
     * @param sbbid
     * @param qyId
     * @param refresh  数据库不存在任务id时，是否提示失败
     * @return
     */
    public static TaxResult<PayStatusEnum> syncPayStatus(Long recordId, Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy状态查询-1 开始");
        TaxResult<PayStatusEnum> result = new TaxResult<>();
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,"
                        + "importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,"
                        + "importlogs.seq,importlogs.logtitle,importlogs.log",
                new QFilter[]{new QFilter("id", "=", recordId)});

        DynamicObject declaremain = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list",
                "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus",
                new QFilter[]{new QFilter("id", "=", sbbid)});
        // If execution is not PROCESSING, this stored status is returned as is, with no remote
        // call.
        String payStatus = declaremain.getString("paystatus");
        PayStatusEnum payStatusEnumAfterSync = PayStatusEnum.valueOfCode(payStatus);
        String recordStatus = record.getString("executestatus");
        ExecuteStatusEnum executeStatusEnum = ExecuteStatusEnum.valueOfCode(recordStatus);
        if (ExecuteStatusEnum.PROCESSING == executeStatusEnum) {
            logger.info("qxy状态查询-2 查询执行中的任务");
            // Matches the rows written by pay's saveRequestId (type "2"). Only the first row
            // returned is used as the task id.
            List<DynamicObject> list = TsateRequestInfoBusiness.query(recordId + "", "2", "1");
            //查询企享云状态
            if (list.size() > 0) {
                //提取任务id
                String declareTaskId = list.get(0).getString("requestid");
                logger.info("qxy状态查询-2.1 存在执行中的任务,开始查询企享云，任务id {}", declareTaskId);
                TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, declareTaskId);
                logger.info("qxy状态查询-2.2 查询结果 {}", JSON.toJSONString(taskRep));
                // On a query failure nothing is written, and the failure message goes back to the
                // caller.
                if (!taskRep.isSuccess()) {
                    logger.error("qxy状态查询-2.2.1 查询失败");
                    QxyRepHelper.resultFaild(result, taskRep.getMessage());
                    return result;
                }
                QxyBusinessStatusEnum status = taskRep.getData().getTaskStatus();
                logger.info("qxy状态查询-2.3 查询成功企享云状态{}，开始保存状态", status.name());
                // The returned value replaces the stored status only on this path.
                payStatusEnumAfterSync = dealQxyStatus(taskRep.getData(), declaremain, record);
                logger.info("qxy状态查询-2.4 状态同步结束，税务云最终缴款状态{}", payStatusEnumAfterSync.name());
            } else {
                //数据库不存在对应的企享云任务记录
                if (refresh) {
                    logger.info("qxy状态查询-2 数据库不存在与当前缴款表对应的企享云缴款任务记录");
                    StringBuilder failedLog = new StringBuilder();
                    failedLog.append(ResManager.loadKDString("数据库不存在企享云缴款任务记录，请联系开发人员", "QxyPayServie_2", "taxc-tsate-mservice",  new Object[0]));
                    // The record is marked PAYFAILED, but the method still returns the status read
                    // at the start, not PAYFAILED.
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(sbbid + "", recordId, "paystatus", PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
                } else {
                    // Without refresh nothing is written, and the stored status is returned as is.
                    logger.info("qxy状态查询-2 数据库不存在与当前缴款表对应的企享云缴款任务记录，视作未发起过任务");
                }
            }
        }
        return new TaxResult<>(payStatusEnumAfterSync);
    }

    /***
     * 处理企享云缴款状态
     * @param taskRep 企享云状态
     * @param declaremain 缴款申报汇总表
     * @param record 缴款执行表
     * @return 缴款申报汇总表 ps. 状态码转PayStatusEnum
     */
    private static PayStatusEnum dealQxyStatus(RepTaskData taskRep, DynamicObject declaremain, DynamicObject record) {
        // 企享云接口返回的结果
        QxyBusinessStatusEnum status = taskRep.getTaskStatus();
        // Both ids go into the status update so that the declaration and its execution record
        // change together.
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");
        // 当前表上的缴款状态 理论上应该是PAYING
        String payStatusStr = declaremain.getString("paystatus");
        PayStatusEnum payStatus = PayStatusEnum.valueOfCode(payStatusStr);
        StringBuilder failedLog = new StringBuilder();
        // Example: stored PAYING with remote SUCCESS writes and returns PAID. Stored PAYING with
        // remote FAILD writes PAYFAILED with the remote message. Any other pairing, such as a
        // remote task still running or a stored status other than PAYING, writes nothing and
        // returns the stored status.
        if (PayStatusEnum.PAYING == payStatus) {
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                //更新缴款状态
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(sbbid + "", recordId, "paystatus", PayStatusEnum.PAID.getCode(), "2", failedLog);
                return PayStatusEnum.PAID;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                // The remote task's message becomes the failure log, so the reason for the failure
                // is kept with the record.
                failedLog.append(taskRep.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(sbbid + "", recordId, "paystatus", PayStatusEnum.PAYFAILED.getCode(), "3", failedLog);
                return PayStatusEnum.PAYFAILED;
            }
        }
        // 其他业务状态不做更新，返回当前缴款状态
        return payStatus;
    }
}
