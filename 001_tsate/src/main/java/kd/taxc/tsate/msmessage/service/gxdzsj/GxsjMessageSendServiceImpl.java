/*
 * Carries out tax bureau requests for the Guangxi provincial channel. Sending, payment and refresh
 * look up an implementation class by the message's declaration type, create it reflectively and
 * call the method of the same name; any failure becomes a generic result with code "3". Voucher
 * download first checks the local VAT declaration record's pay status, then calls the
 * general-taxpayer class. Checklist download, undo and credit-level download call
 * GxsjDeclareService directly, write checklists, declare records or credit-level rows, and set the
 * log status ("2" on success, "3" on failure). Two static helpers build request-ID records and
 * read the tax account's agreement number.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.creditlevel.TaxCreditLevelBusiness;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.dao.CreditLevelInfoDto;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.enums.TaxCreditLevelEnums;
import kd.taxc.tsate.msmessage.enums.gxdzsj.TaxTypeDeclareForGxEnums;
import kd.taxc.tsate.msmessage.service.MessageSendService;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.QcInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.ZssxHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 广西省局接口实现
 */
public class GxsjMessageSendServiceImpl implements MessageSendService {

    /**
     * Shared by every method here; exceptions are logged through it and are never rethrown to the
     * caller.
     */
    private static Log logger = LogFactory.getLog(GxsjMessageSendServiceImpl.class);

    /**
     * Entity holding one credit-level row per org and evaluation year; saveData both loads and
     * creates rows of it.
     */
    private static final String ENTITY_NAME = "tsate_credit_level_list";

    /**
     * Dispatches on sbMessageBaseVo.getType(): the mapped class must be loadable, have a public
     * no-arg constructor and a public sendMessage(SBMessageBaseVo) method. A new instance is made
     * on each call, so no state carries over between calls. The delegate's ApiResult is returned
     * unchanged.
     */
    @Override
    public ApiResult sendMessage(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result;
        try {
            // A type that maps to no loadable class fails here and ends in the catch block below.
            Class clazz = Class.forName(TaxTypeDeclareForGxEnums.getClassPathByKey(sbMessageBaseVo.getType()));
            Constructor constructor = clazz.getConstructor();
            Object newInstance = constructor.newInstance();
            // An exception thrown inside the delegate arrives wrapped by the reflective invoke
            // call, so the logged text shows the wrapper with the real cause nested in it.
            result = (ApiResult) clazz.getMethod("sendMessage", SBMessageBaseVo.class).invoke(newInstance, sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("反射调用失败-" + ExceptionUtil.toString(e));
            // Every failure gives the same localized "call failed" message with code "3" and
            // success false; the real cause appears only in the log.
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("调用失败", "GxsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
        return result;
    }

    /**
     * Uses the same reflective dispatch as sendMessage, but calls the delegate's paymentRequest;
     * on failure only the exception message is logged, not the stack.
     */
    @Override
    public ApiResult paymentRequest(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result;
        try {
            Class clazz = Class.forName(TaxTypeDeclareForGxEnums.getClassPathByKey(sbMessageBaseVo.getType()));
            Constructor constructor = clazz.getConstructor();
            Object newInstance = constructor.newInstance();
            result = (ApiResult) clazz.getMethod("paymentRequest", SBMessageBaseVo.class).invoke(newInstance, sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("反射调用失败-" + e.getMessage());
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("调用失败", "GxsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
        return result;
    }


    /**
     * Returns null instead of an ApiResult, so callers of this channel must handle a null result.
     */
    @Override
    public ApiResult verify(SBMessageBaseVo messageBaseVo) {
        return null;
    }

    /**
     * Like verify, returns null and makes no bureau call.
     */
    @Override
    public ApiResult screenshot(SBMessageBaseVo sbMessageBaseVo) {
        return null;
    }

    /**
     * Only the "zzsybnsr" declaration type may download; any other value, including null, fails at
     * once and marks the log "3". Download goes ahead only when a matching local declaration
     * record is found and its pay status is "paid" or "nopay".
     */
    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo sbMessageBaseVo) {
        StringBuilder failedlog = new StringBuilder();
        String declareTypeNumber = sbMessageBaseVo.getString(SbpzMessageVo.Key.TYPENUMBER);
        // equals is called on the literal, so a missing type number takes this branch instead of
        // throwing.
        if (!"zzsybnsr".equals(declareTypeNumber)) {
            StringBuilder err = new StringBuilder("当前选择的申报表类型不支持下载");
            err.append("(").append(declareTypeNumber).append(")");
            logger.error("gxsj 下载凭证失败-不支持的申报表类型" + declareTypeNumber);
            DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", err);
            return ApiResult.fail(err.toString());
        }
        ApiResult result;
        try {
            //入参税款所属期止，用于查询对应的申报记录 -- 已缴款或无需缴款时才可下载凭证
            Date skssqzDate = sbMessageBaseVo.getDate(SbpzMessageVo.Key.SKSSQZ);
            // Formatting to "yyyy-MM-dd" and parsing back drops the time of day, so a period end
            // carrying 15:30 is compared as 00:00 of the same date, matching the stored date.
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
            QFilter q1 = new QFilter("type", "=", TaxTypeDeclareForGxEnums.ZZSYBNSR.getType());
            QFilter q2 = new QFilter("skssqz", "=", sd.parse(sd.format(skssqzDate)));
            QFilter q3 = new QFilter("nsrsbh", "=", sbMessageBaseVo.getNsrsbh());
            // At most one row is read, using the fixed VAT type, the truncated period end and the
            // taxpayer number.
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "paystatus", new QFilter[]{q1, q2, q3});
            StringBuilder queryInfo = new StringBuilder();
            // queryInfo goes only into the error log, so a failed match shows the exact filters
            // used.
            queryInfo.append(ResManager.loadKDString("（查询条件：", "GxsjMessageSendServiceImpl_14", "taxc-tsate-mservice", new Object[0])).append(q1.toString()).append(q2.toString()).append(q3.toString()).append(")");
            if (nsrxx != null) {
                String payStatus = nsrxx.getString("paystatus");
                // Any other status, including null or empty, blocks the download.
                if (!"paid".equals(payStatus) && !"nopay".equals(payStatus)) {
                    failedlog.append(ResManager.loadKDString("增值税完税凭证下载失败，原因：关联的申报记录未缴款", "GxsjMessageSendServiceImpl_15", "taxc-tsate-mservice", new Object[0]));
                    queryInfo.insert(0, ResManager.loadKDString("gxsj 凭证下载失败，关联的申报记录未缴款", "GxsjMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]));
                    logger.error(queryInfo.toString());
                }
            } else {

                failedlog.append(ResManager.loadKDString("增值税完税凭证下载失败，原因：不存在关联的税期申报记录", "GxsjMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0]))
                        .append(ResManager.loadKDString("(税款所属期止：", "GxsjMessageSendServiceImpl_18", "taxc-tsate-mservice", new Object[0])).append(sd.format(skssqzDate)).append(")");

                queryInfo.insert(0, ResManager.loadKDString("gxsj 凭证下载失败，未找到关联的申报记录", "GxsjMessageSendServiceImpl_19", "taxc-tsate-mservice", new Object[0]));
                logger.error(queryInfo.toString());
            }
            // A non-empty failedlog means one of the two gates above failed, so the reflective
            // call is skipped.
            if (failedlog.length() > 0) {
                DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedlog);
                return CustomApiResult.dealResponse(null, failedlog.toString(), "3", false);
            }

            // The class path is fixed to the general VAT taxpayer entry, not looked up from
            // getType(), because only that type got past the first check.
            Class clazz = Class.forName(TaxTypeDeclareForGxEnums.ZZSYBNSR.getPath());
            Constructor constructor = clazz.getConstructor();
            Object newInstance = constructor.newInstance();
            result = (ApiResult) clazz.getMethod("downloadVoucher", SBMessageBaseVo.class).invoke(newInstance, sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("反射调用失败-" + ExceptionUtil.toString(e));
            failedlog.append(ResManager.loadKDString("凭证下载执行异常，请联系技术人员查看", "GxsjMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0]));
            DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedlog);
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("调用失败", "GxsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
        return result;
    }

    /**
     * Uses the same reflective dispatch as sendMessage, calling the delegate's refresh method.
     */
    @Override
    public ApiResult refresh(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result;
        try {
            Class clazz = Class.forName(TaxTypeDeclareForGxEnums.getClassPathByKey(sbMessageBaseVo.getType()));
            Constructor constructor = clazz.getConstructor();
            Object newInstance = constructor.newInstance();
            result = (ApiResult) clazz.getMethod("refresh", SBMessageBaseVo.class).invoke(newInstance, sbMessageBaseVo);
        } catch (Exception e) {
            logger.error("反射调用失败-" + ExceptionUtil.toString(e));
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("调用失败", "GxsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
        return result;
    }


    /**
     * <p>1.调用广西接口获取 申报事项确认信息</p>
     * <p>2.检查获取的申报事项是否在系统中存在</p>
     * <p>3.解析申报事项确认信息并保存</p>
     * <p>4.覆盖税期申报事项</p>
     */
    @Override
    public ApiResult downloadSbsx(SBMessageBaseVo sbMessageBaseVo) {
        // Wraps doDownloadSbsx so that any runtime exception marks the declare record failed, with
        // the full stack text attached, and returns code "3".
        try {
            logger.info("gxsj 申报事项下载开始 " + sbMessageBaseVo.getNsrsbh());
            return doDownloadSbsx(sbMessageBaseVo);
        } catch (Exception e) {
            String stackMsg = ExceptionUtil.toString(e);
            TsateDeclareRecordBusiness.failRecord(sbMessageBaseVo.getId(), ResManager.loadKDString("广西税局下载代办异常", "GxsjMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0]), null, stackMsg);
            logger.error("c" + e.getMessage());
            logger.error(stackMsg);
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("广西税局下载代办异常", "GxsjMessageSendServiceImpl_21", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
    }

    /**
     * Fetches the to-do items with GxsjDeclareService.getQc, maps each item's tax item and
     * category codes to system records, and builds a checklist group with one body row per
     * mappable item. Items that cannot be mapped are skipped and noted, without stopping the run.
     * The group is then saved for the download month, and the record is marked successful, with a
     * partial-failure note when needed.
     */
    public ApiResult doDownloadSbsx(SBMessageBaseVo sbMessageBaseVo) {
        // 失败日志详情
        StringBuilder failLog = new StringBuilder();
        // 存在失败明细
        boolean exsitFail = false;

        // handler gives the same message as a SbsxxzMessageVo, the view that holds the
        // download-specific keys read below.
        SbsxxzMessageVo sbsxxzVo = (SbsxxzMessageVo) sbMessageBaseVo.handler(SbsxxzMessageVo.class);
        Long recordId = sbMessageBaseVo.getId();

        //查询代办信息
        ApiResult todoResult = GxsjDeclareService.getQc(sbMessageBaseVo);
        // The fetch result is returned unchanged, and its message is stored as both the summary
        // and the detail of the failed record.
        if (!todoResult.getSuccess()) {
            TsateDeclareRecordBusiness.failRecord(recordId, todoResult.getMessage(), todoResult.getMessage());
            return todoResult;
        }

        // Filled from the first written item whose office name is non-empty; it stays null if none
        // of them has one.
        String swjgmc = null;

        // 组织信息
        Long orgId = Long.parseLong(sbMessageBaseVo.getOrg());
        Long taxorgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        String source = sbsxxzVo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        // 执行用户
        Long createor = sbsxxzVo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        // 任务id
        Long taskId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        // 执行时间 决定了下载的月份
        Date operateTime = new Date(sbsxxzVo.getLong(SbsxxzMessageVo.Key.OPERATTIME));

        Date now = new Date();
        // 申报区间
        Date ssqqMin = DateUtils.getFirstDateOfMonth(now);
        Date ssqzMax = DateUtils.getLastDateOfMonth(now);
        // 本次下载期间
        Date downLoadTime = DateUtils.stringToDate(DateUtils.format(operateTime, "yyyy-MM"), "yyyy-MM");

        // 返回实体列表
        List<QcInfo> list = (List<QcInfo>) todoResult.getData();

        DynamicObject checklistGroup = TsateDeclareChecklistBusiness.newGroupInstance(orgId, source, createor, operateTime, downLoadTime, null, "0");

        // Rows added to this collection belong to checklistGroup and are saved with it.
        DynamicObjectCollection checklist = TsateDeclareChecklistBusiness.newBodyByChecklisHead(checklistGroup);
        for (QcInfo info : list) {
            // 检查系统征税项目、品目是否系统可用
            boolean itemError = false;
            StringBuilder itemLog = new StringBuilder();

            String sbsx = info.getZsxm();
            String xmCode = info.getZsxmDm();
            String pmCode = info.getZspmDm();
            String xmName = info.getZsxmmc();
            String pmName = info.getZspmmc();
            // Looks the tax item up by the bureau's code and name; null means the system has no
            // matching item.
            DynamicObject zsxm = ZssxHelper.getZsxmByTaxofficCode(xmCode, xmName);
            if (zsxm == null) {
                itemLog.append(ResManager.loadKDString("税种-", "GxsjMessageSendServiceImpl_8", "taxc-tsate-mservice", new Object[0])).append(xmName).append(";");
                itemError = true;
            }
            DynamicObject zspm = null;
            // The category is optional: it is checked only when a name is present, and items
            // without one are written with a null category id.
            if (StringUtils.isNotEmpty(pmName)) {
                zspm = ZssxHelper.getZspmByTaxofficCode(pmCode, pmName);
                if (zspm == null) {
                    itemLog.append(ResManager.loadKDString("品目-", "GxsjMessageSendServiceImpl_9", "taxc-tsate-mservice", new Object[0])).append(pmName).append(";");
                    itemError = true;
                }

            }

            // A failed item adds "missing in system: ..." to failLog and is left out of the
            // checklist, so the saved group holds only fully mapped items.
            if (itemError) {
                exsitFail = true;
                itemLog.insert(0, ResManager.loadKDString("系统缺失：", "GxsjMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]));
                logger.warn(itemLog.toString());
                failLog.append(itemLog);
                continue;
            }


            // Both ints are written to the body as strings, in the order the helper returns them.
            int[] status = GxdzsjResponseHelper.parsePayAndDeclareStatusFromTodo(info);

            Date ssqq = DateUtils.stringToDate(info.getSkssqq());
            Date ssqz = DateUtils.stringToDate(info.getSkssqz());
            Date sbrq = DateUtils.stringToDate(info.getNssbrq());
            Date sbqx = DateUtils.stringToDate(info.getSbqx());

            // 申报区间
            if (ssqz.after(ssqzMax)) {
                ssqzMax = ssqz;
            }
            if (ssqq.before(ssqqMin)) {
                ssqqMin = ssqq;
            }

            // 取第一个税务机关名称,用作组织日志
            if (StringUtils.isEmpty(swjgmc)) {
                swjgmc = info.getSwjgmc();
            }


            // zsxm cannot be null here because every item with a missing tax item was skipped
            // above.
            TsateDeclareChecklistBusiness.newInstanceBody(checklist,
                    taxorgId, sbsx, zsxm.getLong("id"), zspm != null ? zspm.getLong("id") : null, ssqq, ssqz, sbqx, sbrq, status[0] + "", status[1] + "");


        }
        checklistGroup.set("swjgmc", swjgmc);
        if (exsitFail) {
            // The raw bureau list is dumped as JSON only when some item failed, for diagnosis.
            logger.info(JSON.toJSONString(list));
        }
        logger.info("广西申报事项接口开始覆盖本次下载数据 orgId={} 下载月份={} 覆盖条数={}", checklistGroup.getLong("org"), downLoadTime, checklist.size());
        // Persists the group for downLoadTime with the task id; the log line above records how
        // many rows are written.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(checklistGroup, downLoadTime, taskId);

        String detailLog = "";
        String detailLogTag = "";
        // insert changes failLog in place, so detailLogTag is the partial-failure prefix followed
        // by every missing-item note.
        if (exsitFail) {
            detailLog = ResManager.loadKDString("处理完成，但存在部分失败项目。", "GxsjMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]);
            detailLogTag = failLog.insert(0, detailLog).toString();
        }

        // The record is marked successful even when some items were skipped; with no failures both
        // log strings are empty.
        TsateDeclareRecordBusiness.successRecord(recordId, null, detailLog, detailLogTag);

        return CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "GxsjMessageSendServiceImpl_13", "taxc-tsate-mservice", new Object[0]), "4", true);
    }


    /**
     * 增值税一般纳税人作废接口
     */
    @Override
    public ApiResult undo(SBMessageBaseVo sbMessageBaseVo) {
        // Asks the bureau for the period's declaration status, which also fills list with
        // DeclareInfo entries. Cancellation runs only when the returned code is "4", which the
        // failure message treats as declaration completed.
        logger.info("gxsj作废step1 查询税局申报状态" + sbMessageBaseVo.getNsrsbh());
        List<DeclareInfo> list = new ArrayList<>(8);
        ApiResult result = GxsjDeclareService.getDeclareStatusByTaxperiod(sbMessageBaseVo, list);
        StringBuilder failedLog = new StringBuilder();
        if (!result.getSuccess()) {
            logger.info("gxsj缴款step1 查询税局申报状态失败,详情：" + result.getMessage());
            failedLog.append(ResManager.loadKDString("作废失败，查询税局申报状态异常，详情:", "GxdzsjDeclareFromZzsynbsr_11", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
            DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedLog);
            // The failed query result is returned as is after the log is marked "3".
            return result;
        }
        // If getData() were null, toString would throw; nothing in this method catches it.
        String code = result.getData().toString();
        if (!"4".equals(code)) {
            logger.info("gxsj缴款step1 税局申报未完成，终止作废");
            failedLog.append("作废失败，税局申报状态不匹配，请检查是否已完成申报");
            DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedLog);
            // For any code other than "4" the successful query result is returned, so the caller
            // sees success while the log is marked "3".
            return result;
        }
        logger.info("gxsj作废step2 查询税局申报状态" + sbMessageBaseVo.getNsrsbh());

        // Counts distinct non-null serial numbers; it feeds only the summary below.
        Set<String> pzxhs = list.stream().filter(item -> item.getPzxh() != null).map(item -> item.getPzxh()).collect(Collectors.toSet());
        int size = pzxhs.size();
        int successSize = 0;
        int failSize = 0;
        // Every entry is cancelled, including those with null or repeated serial numbers. For
        // entries with serials A, A and B, size is 2 but three cancellations are tried, so
        // successSize plus failSize equals list.size(), not size.
        for (DeclareInfo info : list) {
            ApiResult undoresult = GxsjDeclareService.cancellation(sbMessageBaseVo, info);
            if (undoresult.getSuccess()) {
                successSize++;
            } else {
                failSize++;
                failedLog.append(info.getPzxh()).append("-").append(undoresult.getMessage());
            }
        }
        // The count summary is added only when more than one distinct serial number exists.
        if (size > 1) {
            String msg = "（附加信息-凭证序号个数：%d  作废成功个数：%d 失败个数：%d）";
            String sizeMsg = String.format(msg, size, successSize, failSize);
            failedLog.append(sizeMsg);
            logger.info(sizeMsg);
        }
        // A single success is enough to set the business status back to "editing" and mark the log
        // "2", with the failed entries still recorded; only when every cancellation fails is the
        // log marked "3".
        if (successSize > 0) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(sbMessageBaseVo.getBusinessId(), sbMessageBaseVo.getId(), "declarestatus", "editing", "2", failedLog);
        } else {
            DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "3", failedLog);
        }
        // Once cancellation has been tried, success with code "4" is always returned, whatever the
        // per-entry results.
        return CustomApiResult.dealResponse(null, null, "4", true);
    }


    /**
     * 构建申报请求ID表
     */
    public static DynamicObject buildRequestId(String requestId, SBMessageBaseVo sbMessageBaseVo) {
        // Defaults the request type to DECLARE.
        return buildRequestId(requestId, sbMessageBaseVo, RequestTypeEnum.DECLARE);
    }

    /**
     * Needs a tax org whose unified social code equals the taxpayer number, and returns null
     * without one. Reuses the existing request row for the same taxpayer, type, period, flag "1"
     * and request type, or creates one with billstatus "C". Status, time, creator and request id
     * are overwritten on every call.
     */
    public static DynamicObject buildRequestId(String requestId, SBMessageBaseVo sbMessageBaseVo, RequestTypeEnum requestType) {
        // Treats a null type the same as the one-argument overload.
        if (requestType == null) {
            requestType = RequestTypeEnum.DECLARE;
        }

        DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg",
                "org", new QFilter[]{new QFilter("unifiedsocialcode", "=", sbMessageBaseVo.getNsrsbh())});
        if (taxOrg != null) {
            DynamicObject requestInfo = ConnectConfigService.getRequestId(
                    sbMessageBaseVo.getNsrsbh(), sbMessageBaseVo.getType(),
                    sbMessageBaseVo.getSkssqq(), sbMessageBaseVo.getSkssqz(), "1", requestType);
            if (requestInfo == null) {
                requestInfo = BusinessDataServiceHelper.newDynamicObject("tsate_declare_status_info");
                requestInfo.set("org", taxOrg.getLong("org"));
                requestInfo.set("skssqq", sbMessageBaseVo.getSkssqq());
                requestInfo.set("skssqz", sbMessageBaseVo.getSkssqz());
                requestInfo.set("type", sbMessageBaseVo.getType());
                requestInfo.set("billstatus", "C");
                requestInfo.set("requesttype", requestType.getCode());
            }

            requestInfo.set("executestatus", "1");
            requestInfo.set("createtime", new Date());
            requestInfo.set("creator", RequestContext.get().getUserId());
            requestInfo.set("requestid", requestId);

            // Returns the first saved object only when it is a DynamicObject; otherwise the method
            // falls through to null.
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{requestInfo});
            if (result.length > 0) {
                Object obj = result[0];
                if (obj instanceof DynamicObject) {
                    DynamicObject dynObj = (DynamicObject) obj;
                    return dynObj;
                }
            }
        }
        return null;

    }

    /**
     * 查询税务主体中第一个标记为税款账户的分录的三方协议号
     *
     * @param sbMessageBaseVo 申报消息对象
     * @return 三方协议号，未找到时返回 null
     */
    public static String getTripleAggrementInfo(SBMessageBaseVo sbMessageBaseVo) {
        // The org must be a numeric string, because Long.valueOf throws otherwise; a blank org
        // returns null without a query.
        if (EmptyCheckUtils.isNotEmpty(sbMessageBaseVo.getOrg())) {
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("tctb_tax_main",
                    "entryentity.tripleaggrement,entryentity.bankacct,entryentity.taxacct",
                    new QFilter[]{new QFilter("orgid", "=", Long.valueOf(sbMessageBaseVo.getOrg()))});
            if (null != taxMain) {
                DynamicObjectCollection objs = taxMain.getDynamicObjectCollection("entryentity");

                if (CollectionUtils.isNotEmpty(objs)) {
                    //取第一个标记为税款账户的分录
                    Optional<DynamicObject> optional = objs.stream()
                            .filter(entryObj -> entryObj.getBoolean("taxacct")
                            ).findFirst();
                    if (optional.isPresent()) {
                        return optional.get().getString("tripleaggrement");
                    }

                }
            }
        }
        return null;
    }


    /**
     * result starts as a failure so that the finally block sees failure after an early return or
     * an exception. Each year is fetched in list order, and the first failing year stops the run
     * before anything is saved. All years must succeed before the rows are converted and saved.
     */
    @Override
    public ApiResult creditLevelDownload(SBMessageBaseVo sbMessageBaseVo) {
        ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString("调用失败", "GxsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "3", false);
        List<String> downLoadYears = sbMessageBaseVo.getDownLoadYears();
        Map<String, Object> successData = new HashMap<>();
        StringBuilder failedlog = new StringBuilder();
        Long recordId = sbMessageBaseVo.getId();
        try {

            for (String downLoadYear : downLoadYears) {
                ApiResult apiResult = GxsjDeclareService.getYearEvaluation(sbMessageBaseVo, downLoadYear);
                if (apiResult.getSuccess()) {
                    Object data = apiResult.getData();
                    successData.put(downLoadYear, data);
                } else {
                    String failMsg = apiResult.getMessage();
                    failedlog.append(ResManager.loadKDString("调用接口执行等级下载存在失败部分:", "GxsjMessageSendServiceImpl_22", "taxc-tsate-mservice", new Object[0]));
                    failedlog.append(System.lineSeparator()).append(ResManager.loadKDString("下载年度为", "GxsjMessageSendServiceImpl_23", "taxc-tsate-mservice", new Object[0])).append(downLoadYear).append(ResManager.loadKDString("-错误提示：", "GxsjMessageSendServiceImpl_24", "taxc-tsate-mservice", new Object[0])).append(failMsg);
                    DirectDeclareLogUtils.updateStatus(recordId, "3", failedlog);
                    // finally still runs after this return and writes status "3" again with the
                    // same log.
                    return result;
                }
            }
            // 保存数据
            Map<String, CreditLevelInfoDto> saveData = dealSuccessData(successData);
            saveData(sbMessageBaseVo.getOrg(), saveData, sbMessageBaseVo.getDownLoadYears());
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "GxsjMessageSendServiceImpl_13", "taxc-tsate-mservice", new Object[0]), "4", true);
        } catch (Exception e) {
            // The exception is not rethrown: result stays a failure, and the finally block marks
            // the log "3".
            failedlog.append(ResManager.loadKDString("调用年度信用等级下载接口异常,请联系技术人员", "GxsjMessageSendServiceImpl_25", "taxc-tsate-mservice", new Object[0]));
            // Logs the last and first list elements as the year range, so the message reads
            // correctly when the list runs from the latest year to the oldest.
            logger.error("调用年度信用等级下载接口异常,recordId={},下载年度为{}—{},异常信息={}", recordId, downLoadYears.get(downLoadYears.size() - 1), downLoadYears.get(0), e.getMessage());
        } finally {
            if (result.getSuccess()) {
                DirectDeclareLogUtils.updateStatus(recordId, "2", failedlog);
            } else {
                DirectDeclareLogUtils.updateStatus(recordId, "3", failedlog);
            }
        }
        return result;
    }

    /**
     * 保存数据
     *
     * @param org         组织
     * @param saveData    保存数据
     * @param downLoadYears 下载年份
     */
    private void saveData(String org, Map<String, CreditLevelInfoDto> saveData, List<String> downLoadYears) {
        // Loads this org's existing rows for the requested years and updates the matching ones in
        // place. Each matched year is removed from saveData, so what remains are years with no row
        // yet; those are created as new rows. Comparison and tax-main updates then run over both
        // sets.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,evaluationyear,evaluationresult,evaluationscore,evaluationlevel,isstartcreditlevel,isalldeal,modifytime,comparestatus,updatestatus",
                new QFilter("org", "=", Long.valueOf(org))
                        .and(new QFilter("evaluationyear", "in", downLoadYears)).toArray()
        );
        for (DynamicObject obj : objs) {
            String evaluationyear = obj.getString("evaluationyear");
            if (!StringUtils.isBlank(evaluationyear)) {
                CreditLevelInfoDto saveDatum = saveData.get(evaluationyear);
                if (!EmptyCheckUtils.isEmpty(saveDatum)) {
                    buildSaveData(saveDatum, obj);
                    // Removing the matched year is what keeps it from being created again as a
                    // duplicate row below.
                    saveData.remove(evaluationyear);
                }
            }
        }
        // 将存量数据已查询到的保存
        SaveServiceHelper.save(objs);

        // 剩余数据都属于新数据
        if (saveData.isEmpty()) {
            TaxCreditLevelBusiness.compareCreditWithDefaultFilter(objs);
            TaxCreditLevelBusiness.updateTaxMainInfoWithDefaultFilter(objs);
            return;
        }
        DynamicObject[] newData = new DynamicObject[saveData.size()];
        int index = 0;
        for (Map.Entry<String, CreditLevelInfoDto> entry : saveData.entrySet()) {
            CreditLevelInfoDto saveDatum = entry.getValue();
            DynamicObject creditLevel = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            // The org is set from the string passed in, and the other fields come from the DTO.
            creditLevel.set("org", org);
            buildSaveData(saveDatum, creditLevel);
            newData[index] = creditLevel;
            index++;
        }
        Object[] savedData = SaveServiceHelper.save(newData);
        // Joins updated and newly saved rows so the compare and tax-main update calls see every
        // row for the years just downloaded.
        DynamicObject[] allData = new DynamicObject[objs.length + savedData.length];
        System.arraycopy(objs, 0, allData, 0, objs.length);
        System.arraycopy(savedData, 0, allData, objs.length, savedData.length);
        TaxCreditLevelBusiness.compareCreditWithDefaultFilter(allData);
        TaxCreditLevelBusiness.updateTaxMainInfoWithDefaultFilter(allData);
    }

    /**
     * Copies the DTO's five result fields and the year onto the row, stamps the current time, and
     * resets both status fields to "undo" before saveData's compare and update calls.
     */
    private void buildSaveData(CreditLevelInfoDto saveDatum, DynamicObject obj) {
        obj.set("evaluationyear", saveDatum.getEvaluationyear());
        obj.set("evaluationresult", saveDatum.getEvaluationresult());
        obj.set("evaluationscore", saveDatum.getEvaluationscore());
        obj.set("evaluationlevel", saveDatum.getEvaluationlevel());
        obj.set("isstartcreditlevel", saveDatum.getIsstartcreditlevel());
        obj.set("isalldeal", saveDatum.getIsalldeal());
        obj.set("modifytime", new Date());
        obj.set("comparestatus", "undo");
        obj.set("updatestatus", "undo");
    }

    /**
     * 处理年度信用等级下载接口返回的成功数据
     *
     * @param successData 接口返回的成功数据
     * @return 处理后的数据
     */
    private Map<String, CreditLevelInfoDto> dealSuccessData(Map<String, Object> successData) {
        // The map is keyed by download year, and that year also becomes each DTO's evaluation
        // year, so the year keys from the bureau calls are kept.
        Map<String, CreditLevelInfoDto> saveData = new HashMap<>(successData.size());
        for (Map.Entry<String, Object> entry : successData.entrySet()) {
            String downLoadYear = entry.getKey();
            CreditLevelInfoDto vo = dataToCreditLevelInfo(entry.getValue());
            vo.setEvaluationyear(downLoadYear);
            saveData.put(downLoadYear, vo);
        }
        return saveData;
    }

    /**
     * 接口数据转换
     *
     * @param data 接口返回的数据
     * @return CreditLevelInfoDto
     */
    private CreditLevelInfoDto dataToCreditLevelInfo(Object data) {
        // The data's string form is parsed as XML, and a "taxML" element with flat string fields
        // is expected. If that element is missing, resp is null, and the first get throws into
        // creditLevelDownload's catch.
        CreditLevelInfoDto vo = new CreditLevelInfoDto();

        String testXML = String.valueOf(data);
        Map<String, Object> map = XmlTJsonUtil.xml2ObjectMap(testXML);
        Map<String, String> resp = (Map<String, String>) map.get("taxML");
        vo.setIsalldeal(sjKey2DataValue(resp.get("fhsqsfqbsl")));
        vo.setEvaluationresult(sjKey2DataValue(resp.get("pjjg")));
        vo.setIsstartcreditlevel(sjKey2DataValue(resp.get("sffqxyfh")));
        // The score is copied as a raw string, while the other four fields are converted through
        // the provincial-code lookup.
        vo.setEvaluationscore(resp.get("pjfs"));
        vo.setEvaluationlevel(sjKey2DataValue(resp.get("pjjb")));
        return vo;
    }

    /**
     * 根据省局标识得到数据库存储值
     *
     * @param sjType 省局字段值
     * @return 数据库存储值
     */
    private String sjKey2DataValue(String sjType) {
        // Converts a provincial field value to its stored value through TaxCreditLevelEnums,
        // matching on the provincial type.
        return TaxCreditLevelEnums.getTaxCreditLevelEnumsBySjType(sjType);
    }
}
