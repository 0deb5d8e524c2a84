/*
 * Runs direct tax filing and its cancellation through QxyApi for one declaration main record
 * (tsate_declare_query_list) and its monitoring record (tsate_declare_record). Filing resolves the
 * supplier company id, reads the stored status, builds an XML message, converts it to JSON and
 * starts a remote task. It then saves the returned task id with request type "1". Refresh and undo
 * later find that saved request row by monitoring-record id, poll the remote task and write the
 * outcome back through DirectDeclareLogUtils. Cancellation follows the same pattern with request
 * type "5", and starts only when the synced status is DECLARED. All shared state lives in those
 * persisted records, not in fields, so launch must save the request id before any sync can see the
 * task.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.fi.TsateFiDeclareBusiness;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.XmlUtil;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.DiaologOption;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBwTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

/**
 * <p>包含方法<li>申报</li><li>申报刷新</li><li>作废</li><li>作废刷新</li></p>
 */
public class QxyDeclareService {
    private static Log logger = LogFactory.getLog(QxyDeclareService.class);


    /**
     * Builds the declaration message as XML by filling a MessageSend with the business id,
     * business type, taxpayer type, sbdq as node type and the QXY supplier name, then calling
     * MessageService.collectionData. A MessageException is printed and turned into a null return,
     * which doDeclare then passes to XmlUtil.parseXmlString inside its own try block.
     */
    private static String getBw(SBMessageBaseVo vo){
        String declareId = vo.getBusinessId();
        MessageSend send = new MessageSend();
        send.setMsgtype("declare");
        send.setBusinessid(declareId);
        send.setBusinesstype(vo.getBusinessType());
        send.setNsrType(vo.getType());
        send.setNodetype(vo.getSbdq());
        send.setSupplier(SupplierEnum.QXY.getName());

        try {
            // XML报文
            return  MessageService.collectionData(send, null,null);
        } catch (MessageException e1) {
            e1.printStackTrace();
            return  null;
        }
    }
    /**
     * 企享云申报入口
     *
     * <p>
     * 企享云申报流程图
     * <br/>1. 获取任务信息
     * <br/>2. 是否需要触发新的申报任务
     * <br/>3. 生成报文
     * <br/>4. 触发新的申报任务
     * </p>
     */
    public static TaxResult declare(SBMessageBaseVo vo) {
        TaxResult result = new TaxResult();
        // The company id is looked up by taxpayer number for the QXY supplier. When it is empty,
        // nothing remote is attempted: the main record is set to DECLAREFAILED with the localized
        // message kept as backup data, and the failed result is returned.
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);

        if (StringUtil.isEmpty(qyId)) {
            logger.error("qxy申报-1.0 企业id为空");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("企业id为空，请确认企业信息是否已正确同步到企享云", "QxyDeclareService_0",
                    "taxc-tsate-mservice", new Object[]{}));

            // Code "3" is passed alongside DECLAREFAILED on every failure write in this class, and
            // "1" alongside DECLARING at launch; keep these pairs consistent with the other calls.
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                    "declarestatus",
                    DeclareStatusEnum.DECLAREFAILED.getCode(),
                    "3",
                    new StringBuilder(result.getMessage()), false);

            logger.info("qxy申报任务发起失败");
            return result;
        }
        StringBuilder failedLog = new StringBuilder();
        Long recordId = vo.getId();
        // The business id carries the main record id as text, so a non-numeric value throws
        // NumberFormatException here, before any status is read.
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        logger.info("qxy申报-1 开始同步申报状态");
        // Only the status already stored on the main record is read; no remote query is made at
        // this step, so a task still running remotely is judged by the last synced value.
        TaxResult<DeclareStatusEnum> statusR = getDeclareStatus(recordId, declaremainId);
        if (!statusR.isSuccess()) {
            logger.error("qxy申报-1.1 申报状态同步失败,申报监控任务{}", recordId);
            QxyRepHelper.resultFaild(result, statusR.getMessage());
            return result;
        }

        logger.info("qxy申报-2 开始校验申报状态，检查是否需要新申报");
        DeclareStatusEnum status = statusR.getData();
        // DECLARED and DECLARING stop the flow with a failed result, so a filing is never started
        // twice. Any other stored status, for example EDITING or DECLAREFAILED, goes on to
        // doDeclare.
        if (DeclareStatusEnum.DECLARED == status || DeclareStatusEnum.DECLARING == status) {
            logger.info("qxy申报-2.1 不需要重新申报,申报流程结束");
            failedLog.append(ResManager.loadKDString("只有申报中或申报失败才需要发起任务", "QxyDeclareService_1",
                    "taxc-tsate-mservice", new Object[]{}));
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        }

        // The launch result r is returned, not result, so callers see the remote call's data and
        // message. Success moves the main record to DECLARING; failure moves it to DECLAREFAILED
        // with r's message.
        TaxResult r = doDeclare(vo, qyId);
        if (r.isSuccess()) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                    "declarestatus",
                    DeclareStatusEnum.DECLARING.getCode(),
                    "1",
                    new StringBuilder(), false);
            logger.info("qxy申报任务发起成功");
        } else {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                    "declarestatus",
                    DeclareStatusEnum.DECLAREFAILED.getCode(),
                    "3",
                    new StringBuilder(r.getMessage()), false);
            logger.info("qxy申报任务发起失败");
        }
        return r;
    }

    /**
     * Loads the main record by id and maps its declarestatus code through
     * DeclareStatusEnum.valueOfCode; recordId plays no part in the lookup.
     */
    private static TaxResult<DeclareStatusEnum> getDeclareStatus(Long recordId, Long declaremainId) {
        // 1. 根据申报id，实时查询申报状态
        DynamicObject declaremain = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus", new QFilter[]{
                new QFilter("id", "=", declaremainId)
        });
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum kdDeclareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        return new TaxResult<>(kdDeclareStatus);
    }

    /**
     * Produces the JSON message and hands it to startQxyDeclareTask. Any exception while building
     * or parsing the XML becomes the "message generation failed" result, so a broken template
     * never reaches the remote API.
     */
    private static TaxResult doDeclare(SBMessageBaseVo vo, String qyId) {
        TaxResult result = new TaxResult();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        logger.info("qxy申报-3 开始申报");
        // The current time is sent as sbqj to the API and is taken once per launch.
        Date sbqj = new Date();
        String jsonBw;
        try {
            String xmlBw = getBw(vo);
            jsonBw = JSON.toJSONString(XmlUtil.parseXmlString(xmlBw));
        } catch (Exception e) {
            logger.error("获取报文失败");
            logger.error(ExceptionUtil.toString(e));
            QxyRepHelper.resultFaild(result,
                    ResManager.loadKDString("报文生成失败，请联系开发人员查看",
                            "QxyDeclareService_2",
                            "taxc-tsate-mservice",
                            new Object[]{}));
            return result;
        }

        // The JSON is written to the monitoring record's detail log before the emptiness check, so
        // even an empty message leaves a trace on the record.
        DirectDeclareLogUtils.dealDetailLog(new StringBuilder(jsonBw), vo.getId());
        if (StringUtils.isEmpty(jsonBw)) {
            logger.info("qxy申报-3.1 报文获取失败");
            QxyRepHelper.resultFaild(result, ResManager.loadKDString("申报报文获取失败", "QxyDeclareService_3",
                    "taxc-tsate-mservice", new Object[]{}));
            return result;
        }
        // The business type code picks a DeclareTypeEnum, which picks the QXY message type; the
        // "cbData" message type sends startQxyDeclareTask down the financial-statement branch.
        DeclareTypeEnum declare = DeclareTypeEnum.valueOfCode(vo.getBusinessType());
        QxyBwTypeEnum bwType = QxyBwTypeEnum.valueOfDeclareType(declare);
        result = startQxyDeclareTask(recordId, declaremainId, qyId, sbqj, bwType, jsonBw);
        return result;
    }


    /**
     * Polls the remote filing task for one monitoring record under a distributed lock keyed
     * "businessId-id-refreshDeclare". When tryLock fails the call returns at once, so overlapping
     * refreshes of the same record skip rather than wait. Sync failures are only logged. If the
     * synced status is still EDITING, meaning no task took effect, the record is marked
     * DECLAREFAILED with a message asking to issue it again.
     */
    public static void refreshDeclare(SBMessageBaseVo vo) {
        DLock lock = DLock.create(vo.getBusinessId() + "-" + vo.getId() + "-refreshDeclare");
        if (lock.tryLock()) {
            try {
                String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
                // refresh=true enables the 3-minute timeout check in syncDeclareStatus for
                // monitoring records that have no saved request id.
                TaxResult<DeclareStatusEnum> r = syncDeclareStatus(vo.getId(), Long.parseLong(vo.getBusinessId()), qyId, true);
                if (!r.isSuccess()) {
                    logger.info("忽略请求失败：{}", r.getMessage());
                    return;
                }

                if (DeclareStatusEnum.EDITING == r.getData()) {
                    Long recordId = vo.getId();
                    Long declaremainId = Long.parseLong(vo.getBusinessId());
                    StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("未成功发起任务，请重新下发",
                            "QxyDeclareService_4",
                            "taxc-tsate-mservice",
                            new Object[]{}));
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(declaremainId + "", recordId,
                            "declarestatus",
                            DeclareStatusEnum.DECLAREFAILED.getCode(),
                            "3",
                            failedLog);
                }
            } finally {
                // Reached only after tryLock succeeded, so unlock releases a lock this call holds.
                if (lock != null) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Takes no lock and ignores the result. With refresh=true, a running cancellation record that
     * has no saved request row is marked FAIL by syncUndoStatus.
     */
    public static void refreshUndo(SBMessageBaseVo vo) {
        logger.info("qxy刷新作废任务 开始");
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
        Long sbbid = Long.parseLong(vo.getBusinessId());
        syncUndoStatus(sbbid, qyId, true);
        logger.info("qxy刷新作废任务 结束");
    }

    /**
     * 从企享云同步申报状态
     *
     * @param recordId 申报记录id
     * @param sbbid    申报任务id
     * @param qyId     企享云企业id
     * @param refresh  是否为刷新，false的情况下，不更改申报状态
     */
    public static TaxResult<DeclareStatusEnum> syncDeclareStatus(Long recordId, Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy状态同步 开始");
        // 1. 根据记录id，读取申报任务id
        QFilter declareRecordFilter = new QFilter("sbbid", "=", sbbid + "");
        // Only a PROCESSING monitoring record of type ZLSB for this main record is considered;
        // sbbid is stored as text, hence the string concatenation in the filter.
        declareRecordFilter.and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        declareRecordFilter.and("executetype", "=", ExecuteTypeEnums.ZLSB.getExecuteType());

        DynamicObject declareRecord = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log", new QFilter[]{
                declareRecordFilter
        });
        DynamicObject declaremain = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus", new QFilter[]{
                new QFilter("id", "=", sbbid)
        });
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum kdDeclareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        // Defaults to the stored status, which is returned unchanged when no remote status can be
        // applied.
        DeclareStatusEnum declareStatusAfterSync = kdDeclareStatus;
        if (declareRecord != null) {
            logger.info("qxy状态查询-存在申报监控任务记录，并根据任务id查找企享云申报状态");
            // 2. 根据申报任务id，查询企享云申报状态
            Long declareRecordId = declareRecord.getLong("id");
            // Request type "1" matches what startQxyDeclareTask saves, so this finds the task id
            // of the filing launched for this monitoring record.
            DynamicObject declareRequestInfo = TsateRequestInfoBusiness.queryOne(declareRecordId + "", "1", null);
            if (declareRequestInfo != null) {
                String qxyTaskId = declareRequestInfo.getString("requestid");
                // Besides returning the remote status, getQxyTaskStatus updates the request row,
                // stores screenshots and stores popup data, so these side effects happen on every
                // sync.
                TaxResult<QxyBusinessStatusEnum> taskRep = getQxyTaskStatus(sbbid, recordId, qyId, qxyTaskId);
                if (taskRep.isSuccess()) {
                    declareStatusAfterSync = dealQxyDeclareStatus(taskRep, declaremain, declareRecord);
                } else {
                    logger.error("任务监控存在企享云任务请求id，但查询状态失败");
                    StringBuilder failedLog = new StringBuilder(taskRep.getMessage());
                    // A failed status query is treated as a failed filing: the main record becomes
                    // DECLAREFAILED and the monitoring record FAIL, using the query's error
                    // message.
                    DirectDeclareLogUtils.updateDeclareStatusAndBackupData(sbbid + "",
                            declareRecordId,
                            "declarestatus",
                            DeclareStatusEnum.DECLAREFAILED.getCode(),
                            ExecuteStatusEnum.FAIL.getCode(),
                            failedLog);
                    declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
                }
            } else {
                // 任务过程中不存在申报请求id
                if (refresh) {
                    // With no request id yet, a refresh waits 180000 ms (3 minutes) from the
                    // monitoring record's createtime before failing it. For example, a record
                    // created 150 s ago gives 150000, which is not above the limit, so the stored
                    // status is kept; at 181 s it gives 181000 and the filing is marked failed.
                    Date startTime = declareRecord.getDate("createtime");
                    // 超过3分钟仍无企享云任务记录视为失败
                    if (System.currentTimeMillis() - startTime.getTime() > 180000L) {
                        StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("任务异常,未查找到企享云任务记录,需要重新发起",
                                "QxyDeclareService_5",
                                "taxc-tsate-mservice",
                                new Object[]{}));
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(
                                sbbid + "",
                                declareRecordId,
                                "declarestatus",
                                DeclareStatusEnum.DECLAREFAILED.getCode(),
                                ExecuteStatusEnum.FAIL.getCode(),
                                failedLog);
                        declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
                        logger.info("qxy状态查询-超时且不存在企享云任务记录,申报失败");
                    } else {
                        // 未超时，直接走退出流程
                        logger.info("qxy状态查询-不存在企享云任务记录,使用主表申报状态");
                        logger.info("未超时3分钟");
                    }
                } else {
                    // Without refresh, as on the filing path, a missing request id leaves the
                    // stored status as it is.
                    logger.info("qxy状态查询-不存在企享云任务记录,使用主表申报状态");
                }
            }
        } else {
            logger.info("qxy状态查询-不存在监控任务记录,查询主表申报状态（特殊的异常情况）");
            // No running monitoring record yields DECLAREFAILED in the return value only; nothing
            // is written here.
            declareStatusAfterSync = DeclareStatusEnum.DECLAREFAILED;
        }

        logger.info("qxy状态同步结束，税务云最终申报状态{}", declareStatusAfterSync.name());
        return new TaxResult<>(declareStatusAfterSync);
    }

    /**
     * 根据请求号，查询企享云任务申报状态
     *
     * @param recordId 监控任务id
     */
    private static TaxResult<QxyBusinessStatusEnum> getQxyTaskStatus(Long declareId, Long recordId, String qyId, String qxyTaskId) {
        TaxResult<QxyBusinessStatusEnum> result = new TaxResult<>();
        // A failed remote query is passed back with its message and none of the following updates
        // run.
        TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, qxyTaskId);
        if (!taskRep.isSuccess()) {
            logger.error("qxy状态查询-2.2.1 查询失败");
            QxyRepHelper.resultFaild(result, taskRep.getMessage());
            return result;
        }
        // The generic task data is translated into RepDeclareTaskData to read the status, message,
        // screenshots and popups.
        RepDeclareTaskData declareTask = QxyRepHelper.translate(taskRep.getData(), new RepDeclareTaskData());
        QxyBusinessStatusEnum qxyTaskStatus = declareTask.getTaskStatus();
        result.setData(qxyTaskStatus);
        result.setMessage(declareTask.getMessage());
        // 更新任务状态
        if (QxyBusinessStatusEnum.SUCCESS == qxyTaskStatus) {
            // Only the end states SUCCESS and FAILD close the request row; a RUNNING task leaves
            // it open so later syncs query it again.
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.SUCCESS);
        } else if (QxyBusinessStatusEnum.FAILD == qxyTaskStatus) {
            TsateRequestInfoBusiness.updateStatus(qxyTaskId, ExecuteStatusEnum.FAIL);
        }
        try {
            // Screenshots for this task id are added to the monitoring record. Errors are logged
            // and swallowed so that a picture problem never changes the status result.
            List<String> imgList = declareTask.getScreenUrl(qxyTaskId);
            if (imgList.size() > 0) {
                TsateDeclareRecordBusiness.addPic(recordId, imgList);
            }
        } catch (Exception e) {
            logger.error("保存图片信息失败");
        }

        //处理弹窗项
        try {
            // Popup data for this task id is stored under the declaration id, the same key that
            // startQxyDeclareTask uses to read popup selections on the next launch. Failures are
            // logged only.
            Map<String, JSONObject> dialogs = declareTask.getDialogInfos();
            JSONObject dialogJson = dialogs.get(qxyTaskId);
            if (dialogJson != null) {
                TasteDeclarePopupBusiness.initQxyPopupData(declareId + "", dialogJson.toJSONString());
            }
        } catch (Exception e) {
            logger.error("处理弹窗信息失败");
            logger.error(ExceptionUtil.toString(e));
        }

        return result;
    }

    /**
     * 从企享云同步作废状态
     *
     * @param sbbid   申报任务id
     * @param qyId    企享云企业id
     * @param refresh 是否为刷新，false的情况下，未找到企享云任务记录时不更改任务状态
     */
    public static TaxResult<DeclareStatusEnum> syncUndoStatus(Long sbbid, String qyId, boolean refresh) {
        logger.info("qxy同步作废状态 开始");

        TaxResult<DeclareStatusEnum> result = new TaxResult<>();
        // 1. 根据申报任务id，查询执行中的作废任务
        QFilter declareRecordFilter = new QFilter("sbbid", "=", sbbid + "");
        // Only a PROCESSING monitoring record of type SBZF (cancellation) for this main record is
        // considered.
        declareRecordFilter.and("executestatus", "=", ExecuteStatusEnum.PROCESSING.getCode());
        declareRecordFilter.and("executetype", "=", ExecuteTypeEnums.SBZF.getExecuteType());

        DynamicObject record = BusinessDataServiceHelper.loadSingle("tsate_declare_record", "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log", new QFilter[]{
                declareRecordFilter
        });
        DynamicObject declaremain = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus", new QFilter[]{
                new QFilter("id", "=", sbbid)
        });

        // recordId stays null when no running cancellation record exists; it is used only inside
        // the record != null branch.
        Long recordId = record != null ? record.getLong("id") : null;
        String declareStatus = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatusAfterUndo = DeclareStatusEnum.valueOfCode(declareStatus);
        if (record != null) {
            logger.info("qxy状态查询-2 查询执行中的任务");
            DynamicObject requestR = TsateRequestInfoBusiness
                    .queryOne(recordId + "", "5", "1");
            if (requestR != null) {
                String declareTaskId = requestR.getString("requestid");
                logger.info("qxy状态查询-2.1 存在执行中的任务,开始查询企享云，任务id {}", declareTaskId);
                // A failed query returns a failed result without touching any record; undo then
                // writes the failure to its own monitoring record.
                TaxResult<RepTaskData> taskRep = QxyApi.getTaskStatus(qyId, declareTaskId);
                if (!taskRep.isSuccess()) {
                    logger.info("qxy状态查询-2.2.1 查询失败");
                    QxyRepHelper.resultFaild(result, taskRep.getMessage());
                    return result;
                }
                logger.info("qxy状态查询-2.3 查询成功企享云状态{}，开始保存状态", taskRep.getData().toString());
                declareStatusAfterUndo = dealQxyUndoStatus(taskRep.getData(), declaremain, record);

                result.setData(declareStatusAfterUndo);
            } else {
                // 任务过程中不存在企享云申报任务记录
                logger.info("不存在企享云作废任务记录");
                // Unlike the filing sync, there is no grace period: a refresh immediately marks
                // the monitoring record FAIL, while the main record's status is left unchanged.
                if (refresh) {
                    StringBuilder failedLog = new StringBuilder(ResManager.loadKDString("任务异常，未查找到企享云任务记录，需要重新发起",
                            "QxyDeclareService_6",
                            "taxc-tsate-mservice",
                            new Object[]{}));
                    DirectDeclareLogUtils.updateStatus(
                            recordId,
                            ExecuteStatusEnum.FAIL.getCode(),
                            failedLog);
                }
            }
        } else {
            logger.info("不存在执行中作废监控任务记录");
        }
        logger.info("qxy状态查询-2.4 状态同步结束，税务云最终申报状态{}", declareStatusAfterUndo.name());
        // The returned status is the stored one unless dealQxyUndoStatus changed it, including
        // when no cancellation record exists.
        result.setData(declareStatusAfterUndo);
        return result;
    }

    /**
     * 处理申报状态
     */
    private static DeclareStatusEnum dealQxyDeclareStatus(TaxResult<QxyBusinessStatusEnum> statusRep,
                                                          DynamicObject declaremain,
                                                          DynamicObject record) {
        // 任务成功/失败时，结束任务。
        QxyBusinessStatusEnum status = statusRep.getData();
        // recordId and sbbid come from the loaded records rather than the caller, so the status is
        // written to the exact rows that were queried.
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        StringBuilder failedLog = new StringBuilder();

        // Only in-flight statuses (DECLARING, IMPORTING, SUBMITTED) are overwritten; any other
        // stored status, such as DECLARED or EDITING, is returned as is, so a late remote answer
        // cannot undo a settled status.
        if (DeclareStatusEnum.DECLARING == declareStatus ||
                DeclareStatusEnum.IMPORTING == declareStatus ||
                DeclareStatusEnum.SUBMITTED == declareStatus) {
            // 1. 更新申报状态
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                // Remote success moves the main record to DECLARED, with an empty log and code
                // "2".
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(
                        sbbid + "",
                        recordId,
                        "declarestatus",
                        DeclareStatusEnum.DECLARED.getCode(),
                        "2",
                        failedLog);
                return DeclareStatusEnum.DECLARED;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                // The remote task's message becomes the failure log saved with DECLAREFAILED.
                failedLog.append(statusRep.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(
                        sbbid + "",
                        recordId,
                        "declarestatus",
                        DeclareStatusEnum.DECLAREFAILED.getCode(),
                        "3",
                        failedLog);
                return DeclareStatusEnum.DECLAREFAILED;
            } else if (QxyBusinessStatusEnum.RUNNING == status) {
                // RUNNING is reported as DECLARING without any write, even when the stored status
                // is IMPORTING or SUBMITTED; any other remote status falls through to the stored
                // status.
                return DeclareStatusEnum.DECLARING;
            }
        }
        return declareStatus;
    }

    /**
     * Applies a remote cancellation outcome only when the main record is DECLARED. SUCCESS sets
     * the record to EDITING so it can be filed again, and closes the request row as SUCCESS. FAILD
     * keeps DECLARED, logs the remote message with code "3" and closes the request row as FAIL.
     * Any other remote status writes nothing and returns the stored status. The request row is
     * addressed by the task data's own request id.
     */
    private static DeclareStatusEnum dealQxyUndoStatus(RepTaskData taskData, DynamicObject declaremain, DynamicObject record) {
        QxyBusinessStatusEnum status = taskData.getTaskStatus();
        Long recordId = record.getLong("id");
        Long sbbid = declaremain.getLong("id");
        String declareStatusStr = declaremain.getString("declarestatus");
        DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareStatusStr);
        StringBuilder failedLog = new StringBuilder();

        if (DeclareStatusEnum.DECLARED == declareStatus) {
            // 1. 更新申报状态
            if (QxyBusinessStatusEnum.SUCCESS == status) {
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(
                        sbbid + "",
                        recordId,
                        "declarestatus",
                        DeclareStatusEnum.EDITING.getCode(),
                        "2",
                        failedLog);
                TsateRequestInfoBusiness.updateStatus(taskData.getReqId(), ExecuteStatusEnum.SUCCESS);
                return DeclareStatusEnum.EDITING;
            } else if (QxyBusinessStatusEnum.FAILD == status) {
                failedLog.append(taskData.getMessage());
                DirectDeclareLogUtils.updateDeclareStatusAndBackupData(
                        sbbid + "",
                        recordId,
                        "declarestatus",
                        declareStatus.getCode(),
                        "3",
                        failedLog);
                TsateRequestInfoBusiness.updateStatus(taskData.getReqId(), ExecuteStatusEnum.FAIL);
                return declareStatus;
            }
        }
        return declareStatus;
    }


    /**
     * 发起通知申报请求
     */
    private static TaxResult<RepDeclareTaskData> startQxyDeclareTask(Long declareRecordId, Long declareId, String qyId, Date sbqj, QxyBwTypeEnum bwType, String bw) {
        TaxResult<RepDeclareTaskData> result = new TaxResult<>();
        boolean hasDialog = false;
        // For the "cbData" message type the filing goes out through declareFi with the
        // financial-statement attachments loaded for this declaration. A lookup exception or a
        // failed checkQxySupportAttachment check returns a failed result before any remote call.
        if("cbData".equals(bwType.getCode())){
            Map<String, Object> fiAttachmentsBySbbid;
            try {
                fiAttachmentsBySbbid = TsateFiDeclareBusiness.getFiAttachmentsBySbbid(declareId);
            } catch (Exception e) {
                QxyRepHelper.resultFaild(result, ResManager.loadKDString("调用财报接口时出现错误。请稍后重试，或联系技术人员。", "QxyDeclareService_9", "taxc-tsate-mservice", new Object[]{}));
                return result;
            }
            if(!TsateFiDeclareBusiness.checkQxySupportAttachment(fiAttachmentsBySbbid)){
                QxyRepHelper.resultFaild(result, ResManager.loadKDString("企享云财报暂只支持上传一份Excel格式附件直连申报，请调整后再申报。", "QxyDeclareService_10", "taxc-tsate-mservice", new Object[]{}));
                return result;
            }
            // The attachments are converted and encrypted with mode "1" and sent together with the
            // JSON message.
            result = QxyApi.declareFi(qyId, sbqj, bw, TsateFiDeclareBusiness.changeAttachmentDataAndEncrypt(fiAttachmentsBySbbid,"1"));
        } else {
            // Popup selections saved earlier for this declaration are sent as a single
            // DiaologOption (memoJson and optionCode); without them the plain declare overload is
            // used.
            Map<String, String> dialoginfo = TasteDeclarePopupBusiness.getQxyPopupSelectData(declareId);
            if (dialoginfo != null && dialoginfo.size() > 0) {
                hasDialog = true;
                DiaologOption dialog = new DiaologOption();
                dialog.setMemoJson(dialoginfo.get("memoJson"));
                dialog.setOptionCode(dialoginfo.get("optionCode"));
                List<DiaologOption> options = new ArrayList<>();
                options.add(dialog);
                result = QxyApi.declare(qyId, sbqj, bwType.getCode(), bw, options);
            } else {
                result = QxyApi.declare(qyId, sbqj, bwType.getCode(), bw);
            }
        }
        if (result.isSuccess()) {
            // 记录请求id，用于后续查询处理结果
            String taskId = result.getData().getTaskId();
            // The task id is saved with request type "1" against both the monitoring record and
            // the declaration; syncDeclareStatus finds the task only through this row.
            TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", declareId + "", "1");
        }
        // A selection that was sent is marked USED when the launch succeeds and VOID when it
        // fails, whatever the remote answer.
        if(hasDialog){
            PoppupStatusEnum status ;
            if (result.isSuccess()) {
                status = PoppupStatusEnum.USED;
            } else {
                status = PoppupStatusEnum.VOID;
            }
            TasteDeclarePopupBusiness.updateQxyPopupDataStatus(declareId + "", status);
        }
        return result;
    }


    /**
     * 发起通知申报撤案请求
     */
    private static TaxResult<RepTaskData> startQxyUndoTask(Long declareRecordId, Long declareId, String qyId, Date skssqq, Date skssqz, QxyTaxTypeEnum qxyTaxType) {
        // Starts the remote cancellation for the tax type and tax period, and on success saves the
        // task id with request type "5" for syncUndoStatus to find.
        TaxResult<RepTaskData> result = QxyApi.undo(qxyTaxType, qyId, skssqq, skssqz);
        if (result.isSuccess()) {
            // 记录请求id，用于后续查询处理结果
            String taskId = result.getData().getTaskId();
            TsateRequestInfoBusiness.saveRequestId(taskId, declareRecordId + "", declareId + "", "5");
        }
        return result;
    }


    /**
     * Cancels a completed filing. It first syncs any running cancellation with refresh=false, so a
     * running record without a request row is not failed here. It then starts a new cancellation
     * only if the synced status is DECLARED; every failure marks the monitoring record FAIL with
     * an explanatory log.
     */
    public static TaxResult undo(SBMessageBaseVo vo) {
        TaxResult<RepTaskData> result = new TaxResult();
        StringBuilder failedLog = new StringBuilder();
        Long recordId = vo.getId();
        Long declaremainId = Long.parseLong(vo.getBusinessId());
        // 1. 获取企享云企业id
        String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);

        // 2 同步作废任务、获取申报状态
        TaxResult<DeclareStatusEnum> t = syncUndoStatus(declaremainId, qyId, false);

        // A failed sync prefixes the localized "sync before cancellation failed" text to the
        // remote message, in both the record log and the result.
        if (!t.isSuccess()) {
            // 同步申报状态失败，结束任务
            failedLog.append(ResManager.loadKDString("作废前同步状态失败,", "QxyDeclareService_7", "taxc-tsate-mservice", new Object[]{}))
                    .append(t.getMessage());
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
            QxyRepHelper.resultFaild(result, failedLog.toString());
            return result;
        }

        // 3 申报作废流程
        DeclareStatusEnum syncStatus = t.getData();
        // The tax period start and end (skssqq, skssqz) are read from a fresh load of the main
        // record, and the tax type is derived from the business type code.
        if (DeclareStatusEnum.DECLARED == syncStatus) {
            DynamicObject declaremain = BusinessDataServiceHelper.loadSingle("tsate_declare_query_list", "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus", new QFilter[]{
                    new QFilter("id", "=", declaremainId)
            });
            Date skssqq = declaremain.getDate("skssqq");
            Date skssqz = declaremain.getDate("skssqz");
            String declareType = vo.getBusinessType();
            QxyTaxTypeEnum qxyTaxType = QxyTaxTypeEnum.valueOfDeclareTypeCode(declareType);
            TaxResult r = startQxyUndoTask(recordId, declaremainId, qyId, skssqq, skssqz, qxyTaxType);
            // On success the returned result carries no data, and the monitoring record is not
            // updated here; its outcome is picked up later by syncUndoStatus.
            if (!r.isSuccess()) {
                failedLog.append(r.getMessage());
                DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
                QxyRepHelper.resultFaild(result, failedLog.toString());
            }
        } else {
            // Any status other than DECLARED, including one just changed to EDITING by the sync,
            // refuses cancellation.
            failedLog.append(
                    ResManager.loadKDString("同步企享云申报状态完成，未申报完成，不能发起作废",
                            "QxyDeclareService_8",
                            "taxc-tsate-mservice",
                            new Object[]{}));
            DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
            QxyRepHelper.resultFaild(result, failedLog.toString());
        }
        return result;
    }
}
