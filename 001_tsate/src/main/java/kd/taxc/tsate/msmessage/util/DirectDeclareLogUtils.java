/*
 * Changes the declaration or payment status of a tax declaration ("tcvat_nsrxx") and the execution
 * status of its linked "tsate_declare_record" inside one transaction, then sends a status-change
 * event built from a snapshot taken before the edits and the saved object. Further helpers act on
 * the record alone: they update its status or tax period only while its executestatus is "1", or
 * they upload log text or a JSON map as a .txt file and store the returned URL on it. A further
 * helper appends text to its detail log field.
 */
package kd.taxc.tsate.msmessage.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 日志更新工具类
 */
public class DirectDeclareLogUtils {
    /**
     * Placed between the stored detail log and each new entry in dealDetailLog.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static Log logger = LogFactory.getLog(DirectDeclareLogUtils.class);

    /**
     * Passes awaysLog as false, so the log is uploaded only when the record's execute status
     * really changes.
     */
    public static void updateDeclareStatusAndBackupData(String sbbid,Long recordId,String updateType,String declareStatus,String executStatus,StringBuilder failedLog) {
        updateDeclareStatusAndBackupData(sbbid,recordId,updateType,declareStatus,executStatus,failedLog,false);
    }
    /**
     * updateType picks the branch: "declarestatus" or "paystatus"; declareStatus holds the new
     * value for whichever field that is. Any other updateType changes no declaration field, but
     * the declaration and record are still saved.
     */
    public static void updateDeclareStatusAndBackupData(String sbbid,Long recordId,String updateType,String declareStatus,String executStatus,StringBuilder failedLog,boolean awaysLog) {
        DynamicObject oldData ;
        DynamicObject newData;
        // Any exception marks the transaction for rollback and is rethrown as KDBizException, so
        // the event call after this block is skipped.
        try (TXHandle tx = TX.required()){
            try {
                // sbbid must parse as a long; a non-numeric value throws here and takes the
                // rollback path below.
                DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tcvat_nsrxx");
                // Snapshot taken before any field is set; it is later paired with the edited
                // object to build the event.
                oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
                DynamicObject recordObj = null;
                if(recordId != null){
                    recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
                }
                String sbStatus = declare.getString("declarestatus");
                String kkStatus = declare.getString("paystatus");
                declare.getString("type");
                // A declaration currently in "editing" is left alone by declare-status updates,
                // e.g. sbStatus "editing" with updateType "declarestatus" sets nothing.
                if (!"editing".equals(sbStatus) && "declarestatus".equals(updateType)) {
                    declare.set(updateType, declareStatus);
                    if ("declared".equals(declareStatus)) {
                        try {
                            // Failures of this remote call are only logged, so the status change
                            // still goes ahead.
                            DispatchServiceHelper.invokeBizService(
                                    "taxc", "bdtaxr", "DeferPayApplyService",
                                    "manualDeclare", new Object[]{Collections.singletonList(declare.getLong("id"))});
                        }catch (Exception e){
                            logger.error(String.format("调用缴纳单接口异常 申报状态 %s %s",e,sbbid));
                        }

                        BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                        // compareTo is >= 0 when the amount is zero or negative, e.g. 0 or -12.50
                        // gives "nopay"; 100 leaves paystatus unchanged.
                        if(BigDecimal.ZERO.compareTo(bqybtse) >= 0){
                            declare.set("paystatus", "nopay");
                        }
                    }else if ("declarefailed".equals(declareStatus) || "editing".equals(declareStatus)) {
                        ConnectConfigService.dealFkxx(null, sbbid, false);
                        if ("editing".equals(declareStatus)) {
                            // On a return to editing, only a failed payment is reset to "unpaid";
                            // other pay statuses are kept.
                            if ("payfailed".equals(kkStatus)) {
                                declare.set("paystatus", "unpaid");
                            }
                            // Going back to editing clears the declare and pay details; the user
                            // fields are cleared with 0L.
                            declare.set("modifytime", new Date());
                            declare.set("modifier", RequestContext.get().getUserId());
                            declare.set("declaretype", "");
                            declare.set("paytype", "");
                            declare.set("sbrq",null);
                            declare.set("paydate", null);
                            declare.set("payer", 0L);
                            declare.set("declarer", 0L);
                        }
                    }
                }
                // Unlike the declare-status branch, this runs whatever the current declare status
                // is.
                if("paystatus".equals(updateType)){
                    declare.set(updateType, declareStatus);
                    if ("paid".equals(declareStatus)) {
                        try {
                            DispatchServiceHelper.invokeBizService(
                                    "taxc", "bdtaxr", "DeferPayApplyService",
                                    "manualPay", new Object[]{Collections.singletonList(declare.getLong("id"))});
                        }catch (Exception e){
                            logger.error(String.format("调用缴纳单接口异常 缴款状态 %s %s",e,sbbid));
                        }
                        // A paid declaration records pay type "1" and the current time as the pay
                        // date.
                        declare.set("paytype", "1");
                        declare.set("paydate", new Date());
                    }else if ("unpaid".equals(declareStatus)) {
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("paytype", "");
                        declare.set("paydate", null);
                        declare.set("payer", 0L);
                    }else if ("nopay".equals(declareStatus)) {
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("paytype", "");
                        declare.set("paydate", null);
                        // Unlike the "unpaid" branch, payer is set to null here rather than 0L.
                        declare.set("payer", null);
                    }
                }
                // Same object as declare, so the event compares the snapshot with the values just
                // saved.
                newData = declare;
                SaveServiceHelper.save(new DynamicObject[] {declare});
                if (recordObj != null) {
                    boolean statuseChange = false;
                    // StringUtils.equals is null-safe; a null executStatus against a stored value
                    // counts as a change.
                    if(!StringUtils.equals(executStatus,recordObj.getString("executestatus"))){
                        recordObj.set("modifytime", new Date());
                        recordObj.set("executestatus", executStatus);
                        statuseChange = true;
                    }
                    // uploadLog only sets fields on recordObj, so the save below is what stores
                    // the log URL.
                    if(statuseChange || awaysLog){
                        uploadLog(failedLog,recordObj);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{recordObj});
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(String.format("更新申报或扣款状态失败 %s %s",e,sbbid));
                throw new KDBizException(e.getMessage());
            }
        }
        // Runs after the transaction block closes, and only when no exception was thrown.
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(oldData, newData);
    }

    /**
     * Acts only while the record's executestatus is "1"; otherwise nothing is saved and failedLog
     * is dropped. The log is attached before the status is overwritten.
     */
    public static void updateStatus(Long id,String executStatus,StringBuilder failedLog){
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if(StringUtils.equals(recordObj.getString("executestatus"), "1")){
            uploadLog(failedLog, recordObj);
            recordObj.set("modifytime", new Date());
            recordObj.set("executestatus", executStatus);
            SaveServiceHelper.save(new DynamicObject[] {recordObj});
        }
    }

    /**
     * Same "1" guard as updateStatus; sets the tax period bounds and tax type, without touching
     * modifytime.
     */
    public static void updateTaxPeriod(Long id,String taxType, Date skssqq, Date skssqz){
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
        if(StringUtils.equals(recordObj.getString("executestatus"), "1")){
            recordObj.set("skssqq", skssqq);
            recordObj.set("skssqz", skssqz);
            recordObj.set("type", taxType);
            SaveServiceHelper.save(new DynamicObject[] {recordObj});
        }
    }


    /**
     * Does not save; callers save the record afterwards. Nothing happens when billno is blank, and
     * an IOException is only logged, leaving deallog unchanged.
     */
    private static void uploadLog(StringBuilder log,DynamicObject dynamicObject){
        try(InputStream is = new ByteArrayInputStream(log.toString().getBytes(StandardCharsets.UTF_8));) {
            String billNo = dynamicObject.getString("billno");
            if (StringUtils.isNotBlank(billNo)) {
                // An empty log clears deallog instead of uploading an empty file.
                if (log == null || StringUtils.isEmpty(log.toString())) {
                    logger.info("日志信息为空不记录");
                    dynamicObject.set("deallog", "");
                } else {
                    TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
                    // E.g. billno "SB001" uploads to "/taxc/tsate/msg/SB001.txt" named "SB001.txt"
                    // and stores "FILE:" followed by the returned URL.
                    String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("billno");
                    String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("billno") + ".txt", is);
                    dynamicObject.set("deallog", "FILE:" + url);
                }
            }
        }catch (IOException e){
            logger.error("DirectDeclareLogUtils uploadLog", e.getMessage());
        }
    }

    /**
     * Uploads and saves whatever the record's execute status, touching only modifytime besides the
     * log fields.
     */
    public static void uploadLogById(StringBuilder log,Long recordId){
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
        uploadLog(log,recordObj);
        recordObj.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {recordObj});
    }

    /**
     * 附件，代理申报状态变更元素
     * @param info
     * @param recordId
     */
    public static void dealPicxx(Map<String,Object> info,Long recordId){
        // A null record skips everything. The map goes as UTF-8 JSON to
        // "/taxc/tsate/data/<billno>.txt", and the URL is stored in piclog without the "FILE:"
        // prefix used for deallog.
        DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(recordId, "tsate_declare_record");
        if(recordObj != null){
            try(InputStream is = new ByteArrayInputStream(JsonUtil.toJson(info).getBytes(StandardCharsets.UTF_8));) {
                String billNo = recordObj.getString("billno");
                if (StringUtils.isNotBlank(billNo)) {
                    String storePath = "/taxc/tsate/data/" + recordObj.getString("billno");
                    String url = FileUploadUtils.upload(storePath + ".txt", recordObj.getString("billno") + ".txt", is);
                    recordObj.set("piclog", url);
                }
            }catch (IOException e){
                logger.error("DirectDeclareLogUtils dealPicxx", e.getMessage());
            }
            // Saved even when billno is blank or the upload failed, in which case piclog is
            // unchanged.
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }

    }

    /**
     * Appends rather than replaces: stored "A" plus log "B" becomes "A", SEPARATOR, "B"; a blank
     * stored value is replaced by log alone. Nothing is loaded or saved when id fails the
     * EmptyCheckUtils.isNotEmpty check.
     */
    public static void dealDetailLog(StringBuilder log,Long id){
        if (EmptyCheckUtils.isNotEmpty(id)) {
            DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(id, "tsate_declare_record");
            if (StringUtils.isNotBlank(recordObj.getString("detaillog_tag"))) {
                StringBuilder recordLog = new StringBuilder(recordObj.getString("detaillog_tag")).append(SEPARATOR);
                recordLog.append(log);
                recordObj.set("detaillog_tag",  recordLog.toString());
            }else {
                recordObj.set("detaillog_tag",  log.toString());
            }
            SaveServiceHelper.save(new DynamicObject[]{recordObj});
        }

    }

}
