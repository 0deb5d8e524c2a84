/*
 * Checks with Qxy whether a declaration has been filed, in two phases. syncStatus starts a
 * supplier download task for the declaration period and stores the returned task id against the
 * execution record id under request type "7". refresh, called later for the same record, reads
 * that task id back, asks for the task state and maps it to a DeclareStatusEnum. It then either
 * marks the record successful or resets the declaration to editing and unpaid. If syncStatus
 * failed or never ran, refresh finds no task id and marks the record failed.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSyncDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxySyncTaxStatusService {
    private static Log logger = LogFactory.getLog(QxySyncTaxStatusService.class);
    /**
     * 发起企享云同步税局申报信息任务，发起失败时标记执行记录失败
     * @param vo
     */
    public static void syncStatus(SBMessageBaseVo vo) {
        // The declaration type is resolved from the message's type code; startTask saves the task
        // id only when the start call succeeds.
        TaxResult<RepTaskData> result = startTask(vo.getId(), vo.getNsrsbh(), DeclareTypeEnum.valueOfCode(vo.getType()),
                vo.getSkssqq(), vo.getSkssqz());
        if(result.isSuccess()) {
            logger.info("qxy同步税局任务发起成功");
        } else {
            // No task id is saved on this path, so the record is failed here with the supplier's
            // message as its log.
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode()
                    , new StringBuilder(result.getMessage()));
            logger.info("qxy同步税局任务发起失败");
        }
    }

    /**
     * 刷新同步任务状态：
     *    1.任务创建时间超过1分钟才执行
     *    2.查询企享云返回的申报状态，未申报则重置申报状态为未申报，否则标记执行成功。
     * @param vo
     */
    public static void refresh(SBMessageBaseVo vo) {
        // businessId holds the declaration id and must be a numeric string, or parseLong throws
        // NumberFormatException.
        Long declareId = Long.parseLong(vo.getBusinessId());
        Long recordId = vo.getId();
        QFilter filter = new QFilter("id", "=", recordId);
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log",
                new QFilter[]{filter});
        Date startTime = dyn.getDate("createtime");
        long l = System.currentTimeMillis() - startTime.getTime();
        // Example: created 45 seconds ago gives l = 45000 ≤ 60000, so the method returns with no
        // status change; at 61 seconds it proceeds. Exactly 60000 also returns.
        if (l <= 60 * 1000) {
            logger.info("任务创建未超过一分钟，不执行刷新");
            return;
        }
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);

        // Reads back the id that startTask saved, using the same record-id string and type "7".
        String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId + "", "7", null);
        if (taskId == null) {
            StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("任务异常，未查找到企享云任务记录，需要重新发起", "QxyDeclareService_6", "taxc-tsate-mservice"));
            logger.info(failedLog.toString());
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
                    failedLog);
            return;
        }

        // The period type from skssqq–skssqz, together with the tax type code, selects the
        // QxyPzlDmEnum that picks the matching state out of the task data.
        TaxPeriodType periodType = DateUtils.getTaxLimit3(vo.getSkssqq(), vo.getSkssqz());
        QxyPzlDmEnum pzzlDm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(vo.getType(), periodType);
        TaxResult<DeclareStatusEnum> statusResult = getTaskStatus(qyId, taskId,pzzlDm);
        if (!statusResult.isSuccess()) {
            logger.info("税局状态信息查询失败，标记任务失败");
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(),
                    new StringBuilder(statusResult.getMessage()));
            return;
        }

        DeclareStatusEnum stauts = statusResult.getData();
        logger.info("税局状态为:{}{}", stauts.getCode(), stauts.getDescr());
        // Only EDITING triggers a reset; DECLARED and IMPORTING both mark the record successful
        // with an empty log.
        if (DeclareStatusEnum.EDITING == stauts) {
            // 状态为未申报时重置申报状态
            resetUndeclaredStatus(declareId,recordId);
        }else {
            DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.SUCCESS.getCode(),
                    new StringBuilder());
        }
    }
    
    private static TaxResult<RepTaskData> startTask(Long declareRecordId,String nsrsbh, DeclareTypeEnum declareType, Date skssqq, Date skssqz){
        // 申报期间为所属期止加一个月
        Date sbqj = DateUtils.addMonth(skssqz,1);

        String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
        // 发起下载申报信息任务
        TaxResult<RepTaskData> result = QxyApi.startLoadDeclareInfoTask(qyId, sbqj);
        if (result.isSuccess()) {
            String taskId = result.getData().getTaskId();
            TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", null, "7");
        }
        return result;
    }

    /**
     * 查询任务对应的申报状态
     * @param taskId 任务ID
     */
    private static TaxResult<DeclareStatusEnum> getTaskStatus(String qyId, String taskId,QxyPzlDmEnum pzzlDm) {
        TaxResult<DeclareStatusEnum> result = new TaxResult<>();
        // 查询任务状态
        TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId,taskId);
        // Starts empty and is filled from the task response by translate before the state is read.
        RepSyncDeclareTaskData syncTaskRepData = new RepSyncDeclareTaskData();

        if (!taskRep.isSuccess()) {
            logger.error("qxy状态查询-2.2.1 查询失败");
            QxyRepHelper.resultFaild(result, taskRep.getMessage());
            return result;
        }

        QxyRepHelper.translate(taskRep.getData(), syncTaskRepData);
        // 根据返回的状态转换申报状态
        String state = syncTaskRepData.getState(taskId,pzzlDm);
        // "1" maps to DECLARED, "0" to EDITING and "10" to IMPORTING. Any other value, null
        // included, yields a failed result that quotes the raw state.
        if ("1".equals(state)) {
            QxyRepHelper.resultSuccess(result, DeclareStatusEnum.DECLARED);
        } else if ("0".equals(state)) {
            QxyRepHelper.resultSuccess(result, DeclareStatusEnum.EDITING);
        } else if ("10".equals(state)) {
            QxyRepHelper.resultSuccess(result, DeclareStatusEnum.IMPORTING);
        } else {
            QxyRepHelper.resultFaild(result, "企享云返回未知状态state:"+state);
        }
        return result;
    }

    // 重置申报状态为未申报
    private static void resetUndeclaredStatus(Long declareId,Long recordId){
        logger.info("重置申报状态为未申报");
        StringBuilder loginfo=new StringBuilder();
        // Matches records for this declaration with task type number "YYJK" and execution status
        // "1". Only the first match is updated, to status "2" with an empty log.
        QFilter qFilter=new QFilter("sbbid","=",declareId+"")
                .and(new QFilter("tasktype.number","=","YYJK"))
                .and(new QFilter("executestatus","=","1"));
        DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record",
               MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{qFilter});
        if (recordObjs != null && recordObjs.length > 0) {
            // 更新对应执行记录的状态
            DirectDeclareLogUtils.updateStatus(recordObjs[0].getLong("id"), "2", loginfo);
        }
        // Calls cancelDeclare on the bdtaxr DeferPayApplyService with a one-element list holding
        // the declaration id.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
                new Object[]{Collections.singletonList(declareId)});

        // Sets declarestatus to editing and then paystatus to unpaid, each with the same record id
        // and empty log builder.
        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(declareId+"",recordId,"declarestatus","editing","2",loginfo);
        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(declareId+"",recordId,"paystatus","unpaid","2",loginfo);
    }
}
