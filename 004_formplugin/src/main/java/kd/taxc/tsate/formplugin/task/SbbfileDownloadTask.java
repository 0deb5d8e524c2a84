/*
 * Turns this month's declared tax returns into declaration-file download tasks and dispatches
 * them. doExecute reads declared records whose sbrq falls in the current month, plus the download
 * records of the same kind already created this month. For each declared record it picks a
 * supplier strategy from the org's channel number, and that strategy builds the task records.
 * Records with no usable channel, or already matched by an existing download record, are dropped;
 * the rest are saved, turned into call parameters and sent. Each parameter map is routed by its
 * flag or key to one of four biz services.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.sbbfile.SbbfileTaskStrategyFactory;
import kd.taxc.tsate.business.sbpz.SbpzHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.DateUtils;

/**
 * 申报文件下载任务
 */
public class SbbfileDownloadTask extends AbstractTsateTask {
    Log LOGGER = LogFactory.getLog(SbbfileDownloadTask.class);
    private static final String TSATESBPZ = "tsate_sbpz_admin";

    /**
     * Parameters are built only from the records that survived filtering and were saved, so
     * nothing is dispatched for a task that was not persisted.
     */
    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info(ResManager.loadKDString("申报文件下载任务开始启动(SbwjDownloadTask)...", "SbbfileDownloadTask_0", "taxc-tsate-formplugin", new Object[0]));

        //查询当月已申报records
        DynamicObjectCollection declareMains = queryDeclaredRecord();

        LOGGER.info(ResManager.loadKDString("当月已申报数量：", "SbbfileDownloadTask_1", "taxc-tsate-formplugin", new Object[0]) + declareMains.size());
        // With no declared records the generated task list is empty too, so the run ends at the
        // size check after filtering.
        if (declareMains.size() == 0) {
            LOGGER.info(ResManager.loadKDString("申报文件下载任务完成", "SbbfileDownloadTask_2", "taxc-tsate-formplugin", new Object[0]));
        }
        DynamicObjectCollection sbpzs = queryAlreadyDownloadRecord();
        LOGGER.info(ResManager.loadKDString("当月已下载文件数量：", "SbbfileDownloadTask_3", "taxc-tsate-formplugin", new Object[0]) + sbpzs.size());
        //生成“申报文件”的申报任务数据
        List<DynamicObject> taskRecords = genTaskRecordByDeclareMain(declareMains);
        // Filtering against this month's existing download records means a rerun within the month
        // creates no second task for a return that already has one.
        List<DynamicObject> tobeCreateRecords = filteRecord(taskRecords, sbpzs);
        LOGGER.info(ResManager.loadKDString("当月需要继续下载文件数量（过滤后）：", "SbbfileDownloadTask_4", "taxc-tsate-formplugin", new Object[0]) + tobeCreateRecords.size());
        if (tobeCreateRecords.size() == 0) {
            LOGGER.info(ResManager.loadKDString("申报文件下载任务完成", "SbbfileDownloadTask_2", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        SaveServiceHelper.save(tobeCreateRecords.toArray(new DynamicObject[0]));
        LOGGER.info(ResManager.loadKDString("创建申报监控数量：", "SbbfileDownloadTask_5", "taxc-tsate-formplugin", new Object[0]) + tobeCreateRecords.size());
        //根据任务数据生成任务参数
        List<Map<String, Object>> taskParams = genTaskParansByRecord(tobeCreateRecords, declareMains);
        sendTask(taskParams);
        LOGGER.info(ResManager.loadKDString("申报文件下载任务完成", "SbbfileDownloadTask_2", "taxc-tsate-formplugin", new Object[0]));
    }

    /**
     * 发送任务
     *
     * @param params 需要发送任务参数集合
     */
    private void sendTask(List<Map<String, Object>> params) {
        // The boolean from doSend is ignored, so a map whose flag matches neither prefix is not
        // dispatched and the loop just moves on.
        for (Map<String, Object> param : params) {
            doSend(param);
        }
    }

    /**
     * Routing example: flag "syn_user..." goes to UserMessageSendPlugin and flag "syn_sh..." goes
     * to ShMessageSendPlugin. With no flag, key "fastpay" goes to DirectDeclarePlugin. A flag
     * takes precedence over the key. Returns false only when a flag is present but starts with
     * neither prefix.
     */
    private boolean doSend(Map<String, Object> map) {
        boolean flag = false;
        if (map != null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                // 用户数据同步
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService",
                    new Object[] {map});
                flag = true;
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService",
                    new Object[] {map});
                flag = true;
            }
        } else if (map != null && ("directdeclare".equals(String.valueOf(map.get("key")))
            || "fastpay".equals(String.valueOf(map.get("key"))) || "yyjk".equals(String.valueOf(map.get("key")))
            || "undo".equals(String.valueOf(map.get("key"))) || "qzsb".equals(String.valueOf(map.get("key"))))) {
            // 直接申报类任务
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService",
                new Object[] {map});
            flag = true;
        } else {
            // Fallback for every map without a flag whose key is none of the five direct-declare
            // keys, including a missing key, since String.valueOf turns null into "null".
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",
                new Object[] {map});
            flag = true;
        }
        return flag;
    }

    /**
     * @return DynamicObjectCollection 当月已申报数据
     */
    public DynamicObjectCollection queryDeclaredRecord() {
        // The window is the current calendar month by declaration date, taken from the clock at
        // call time. Only DECLARED records are returned, with all fields of the list entity.
        QFilter filterSkssqz = new QFilter("sbrq", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("sbrq", "<=", DateUtils.getLastDateOfMonth(new Date()));
        QFilter filter = new QFilter("declarestatus", "=", DeclareStatusEnum.DECLARED.getCode()).and(filterSkssqz);
        DynamicObjectCollection dyns = QueryServiceHelper.query("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});
        return dyns;
    }

    /**
     * @return DynamicObjectCollection 当月已下载申报数据
     */
    private DynamicObjectCollection queryAlreadyDownloadRecord() {
        // Matches on creation time in the current month, on datasource "1", and on the name
        // SbpzHelper gives for the SBBFILE execute type. Only this month's declaration-file
        // download records are compared against.
        QFilter filterSkssqz = new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())).and("createtime", "<=", DateUtils.getLastDateOfMonth(new Date()));
        QFilter filter = new QFilter("datasource", "=", "1").and(filterSkssqz);
        filter.and("name", "=", SbpzHelper.getPznameByExecuteType(ExecuteTypeEnums.SBBFILE));
        DynamicObjectCollection dyns = QueryServiceHelper.query(TSATESBPZ, MetadataUtil.getAllFieldString(TSATESBPZ), new QFilter[]{filter});
        return dyns;
    }

    /**
     * @param records 任务信息
     * @return 过滤后的记录
     */
    private List<DynamicObject> filteRecord(List<DynamicObject> records, DynamicObjectCollection sbpzs) {
        // Channel configuration is fetched again here, this time for the orgs of the generated
        // records; duplicate org ids are passed as they are.
        List<Long> orgIds = records.stream().map(dyn -> dyn.getLong("org")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> channelConfig = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        List<DynamicObject> tobeCreate = new ArrayList<>(16);
        for (DynamicObject record : records) {
            Long orgId = record.getLong("org");
            String declareType = record.getString("type");
            // First looks for a channel bound to the record's declare type, then falls back to the
            // org's first channel of any type. The record is skipped only when both lookups fail.
            Map<String, Object> channelInfo = getChannelByOrg(orgId, declareType, channelConfig);
            if (channelInfo == null) {
                channelInfo = getChannelByOrg(orgId, null, channelConfig);
                if (channelInfo == null) {
                    LOGGER.info(orgId + ResManager.loadKDString("-跳过（通道配置为空）", "SbbfileDownloadTask_6", "taxc-tsate-formplugin", new Object[0]) + declareType);
                    continue;
                }
            }
            boolean exist = false;
            // Linear scan of all existing records for each candidate, so cost grows with records
            // times sbpzs. What counts as a match is decided by SbpzHelper.matchSbbfileRecord.
            for (DynamicObject item : sbpzs) {
                if (SbpzHelper.matchSbbfileRecord(record, item)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                tobeCreate.add(record);
            }
        }
        return tobeCreate;
    }

    /**
     * @param orgId       申报组织
     * @param declareType 申报类型
     * @return 申报通道
     */
    private Map<String, Object> getChannelByOrg(Long orgId, String declareType, Map<Long, Map<String, Object>> channelConfig) {
        // Has two result shapes. With a null declareType it returns the org's first channel map
        // itself, with all its keys. Otherwise it returns a new map holding only channelid,
        // channelnumber and channelname from the first entry whose declaretype equals the type. An
        // org missing from the config, or one without channelinfos, yields null.
        Map<String, Object> channel = new HashMap<>();
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));
        if (declareType == null) {
            return channelInfos.size() > 0 ? channelInfos.get(0) : null;
        }
        for (Map<String, Object> channelItem : channelInfos) {
            // Entries without a declaretype count as "none", so they match only a type literally
            // equal to "none".
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        return null;
    }

    /**
     * @param tobeDownloads 申报主表汇总数据
     * @return 生成的任务数据
     */
    private List<DynamicObject> genTaskRecordByDeclareMain(List<DynamicObject> tobeDownloads) {
        // Unlike filteRecord, this has no fallback to the org's first channel: a declared record
        // whose type has no channel is logged and yields no task. The channel number selects the
        // SupplierEnum, which selects the strategy, and one declared record may yield several task
        // records.
        List<DynamicObject> taskRecords = new ArrayList<>(10);
        List<Long> orgIds = tobeDownloads.stream().map(item -> item.getLong("org")).collect(Collectors.toList());
        Map<Long, Map<String, Object>> channelConfigs = TsateChannelBusiness.getDeclareConfigByOrgId(orgIds, true, true, true);
        for (DynamicObject declaremain : tobeDownloads) {
            Map<String, Object> map = getChannelByDelcareMain(declaremain, channelConfigs);
            if (map == null) {
                LOGGER.info(ResManager.loadKDString("通道未配置，不生成对应任务：", "SbbfileDownloadTask_7", "taxc-tsate-formplugin", new Object[0]) + declaremain.toString());
                continue;
            }
            String channelCode = (String) map.get("channelnumber");
            SupplierEnum supplier = SupplierEnum.valueOfCode(channelCode);
            List<DynamicObject> records = SbbfileTaskStrategyFactory.get(supplier).genTaskRecordByDeclaremain(declaremain, supplier);
            taskRecords.addAll(records);
        }
        return taskRecords;
    }

    /**
     * @param records       生成的任务集合
     * @param tobeDownloads 申报主表汇总数据
     * @return 任务参数集合
     */
    private List<Map<String, Object>> genTaskParansByRecord(List<DynamicObject> records, List<DynamicObject> tobeDownloads) {
        List<Map<String, Object>> taskParams = new ArrayList<>();
        // Keyed by org only. When one org has several declared records, the last one's nsrsbh
        // wins. A record whose org is absent gets a null nsrsbh.
        Map<Long, String> nsrsbhMap = new HashMap<>(8);
        for (DynamicObject declaremainDyn : tobeDownloads) {
            nsrsbhMap.put(declaremainDyn.getLong("org"), declaremainDyn.getString("nsrsbh"));
        }
        for (DynamicObject recordDyn : records) {
            String nsrsbh = nsrsbhMap.get(recordDyn.getLong("org"));
            // Here the supplier is resolved by id from the record's declarechannel field, not by
            // channel code as when the records were generated.
            SupplierEnum supplier = SupplierEnum.valueOfId(recordDyn.getLong("declarechannel"));
            List<Map<String, Object>> params = SbbfileTaskStrategyFactory.get(supplier).genTaskParamsByRecord(recordDyn, nsrsbh, supplier);
            taskParams.addAll(params);
        }
        return taskParams;
    }

    /**
     * @param declaremainRecord 申报主表汇总数据
     * @param channelConfig     申报通道配置
     * @return 申报通道
     */
    private Map<String, Object> getChannelByDelcareMain(DynamicObject declaremainRecord, Map<Long, Map<String, Object>> channelConfig) {
        // Same type-matching lookup as getChannelByOrg with a non-null type, taking org and type
        // from the declared record. It has no fallback for a null type and returns null when no
        // entry matches.
        Map<String, Object> channel = new HashMap<>();
        Long orgId = declaremainRecord.getLong("org");
        String declareType = declaremainRecord.getString("type");
        Map<String, Object> orgInfos = channelConfig.getOrDefault(orgId, new HashMap<>(0));
        List<Map<String, Object>> channelInfos = (List<Map<String, Object>>) orgInfos.getOrDefault("channelinfos", new ArrayList<>(0));

        for (Map<String, Object> channelItem : channelInfos) {
            String channelDeclareType = (String) channelItem.getOrDefault("declaretype", "none");
            if (channelDeclareType.equals(declareType)) {
                channel.put("channelid", channelItem.get("channelid"));
                channel.put("channelnumber", channelItem.get("channelnumber"));
                channel.put("channelname", channelItem.get("channelname"));
                return channel;
            }
        }
        return null;
    }
}
