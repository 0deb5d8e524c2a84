/*
 * Lets a user pick tax organisations, task types and a download channel on a list form, then
 * submits one background job per organisation and supported task type. Before binding,
 * getValuableOrg finds the permitted organisations that have a channel in the SBJC channel list,
 * and setOrgCache writes them to the page cache, both as a whole and per CheckListMappingEnums
 * entry. setOrgFiled then picks a default organisation, and buildTaskTypeAndChanel derives the
 * allowed task types and channels from those cached lists. The same rebuild runs when the
 * organisation or channel changes, or when the task-type picker opens. On the download click,
 * checkIfExistTask may stop the run; otherwise batchJob saves a declare record and submits a job
 * for each organisation and task-type pair.
 */
package kd.taxc.tsate.formplugin.checklist;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.CheckListMappingEnums;
import kd.taxc.tsate.formplugin.enums.MethodSupportChannelEnums;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @DESCRIPTION 申报事项下载插件
 */
public class TsateSbsxDownloadPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(TsateSbsxDownloadPlugin.class);

    /**
     * 字段：组织
     */
    private static final String FIELD_ORG = "org";

    /**
     * Key of the channel combo; its values are supplier codes, compared both with each mapping
     * enum's supplier code and with the "channelnumber" of an organisation's channel configs.
     */
    private static final String CHANNEL_KEY = "downloadchannel";

    /**
     * 供应商与组织关联缓存
     */
    private static final String ORG_CACHE_KEY = "orgIdsCache";

    /**
     * 组织可用的通道为单一通道
     */
    private static final String SINGLE_CACHE_KEY = "singleChannel";

    /**
     * 下载按钮
     */
    private static final String BTN_DOWNLOAD = "btnok";

    /**
     * 作业类型，逗号分隔
     */
    private static final String TASK_TYPES = "SBSXXZ,YQXX,SBJGXX,JKJGXX,WDTX,WDDB,DJKXX";


    /**
     * 申报事项下载权限标识
     */
    private static final String SBSX_DOWNLOAD_PER = "28T/ALUDR3RZ";

    /**
     * 作业类型字段
     */
    private static final String FIELD_TYPE = "tasktypes";

    /**
     * 类型缓存标识
     */
    private static final String TYPE_CACHE_FLAG = "SBSXXZ";
    /**
     * 分隔符
     */
    private static final String SPLIT_STRING = "-";
    /**
     * 任务超时时间：10分钟
     */
    private static final Long TASK_TIMEOUT = 10 * 60 * 1000L;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        //监听点击事件
        this.addClickListeners(BTN_DOWNLOAD);
        //监听下拉框获取焦点事件
        BasedataEdit org = (BasedataEdit) this.getControl(FIELD_ORG);
        BasedataEdit type = (BasedataEdit) this.getControl(FIELD_TYPE);
        // Both pickers route to beforeF7Select, which tells them apart by property name.
        org.addBeforeF7SelectListener(this);
        type.addBeforeF7SelectListener(this);
    }

    /**
     * 界面初始化时，根据组织，作业类型，下载通道过滤出可用的选择项
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the page caches and default field values before the form is bound.
        setOrgFiled();
    }

    /**
     * 组织或下载通道变更时，重新构建可选的作业类型及通道
     *
     * @param e 属性变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // Only organisation or channel changes trigger the rebuild; editing the task-type field
        // itself does not.
        if (eventName.equals(FIELD_ORG) || eventName.equals(CHANNEL_KEY)) {
            // Passing null makes the rebuild read the organisations currently selected in the
            // model.
            this.buildTaskTypeAndChanel(null);
        }
    }

    /***
     * 类型与通道关联更新
     * @param orgIds 组织
     * @return  可选的类型
     */
    private QFilter buildTaskTypeAndChanel(List<Long> orgIds) {
        // setOrgFiled and batchJob pass organisation ids explicitly; a null or empty list falls
        // back to the view's selection.
        if (CollectionUtils.isEmpty(orgIds)) {
            orgIds = getOrgsFromView();
            if (CollectionUtils.isEmpty(orgIds)) {
                // Returning null here makes beforeF7Select use a filter that matches no id.
                this.getView().showMessage(ResManager.loadKDString("请先至少选择一个需要进行下载操作的组织",
                        "TsateSbsxDownloadPlugin_5","taxc-tsate-formplugin",new Object[0]));
                return null;
            }
        }
        // TYPE_CACHE_FLAG is one of the numbers in TASK_TYPES, so its presence shows the
        // number-to-id cache was already loaded.
        if (this.getPageCache().get(TYPE_CACHE_FLAG) == null) {
            this.buildTypeIdCache();
        }
        //初始化可用的作业类型
        Set<String> types = new HashSet<>(8);
        //初始化可用的下载通道
        Set<String> channels = new HashSet<>(8);
        //循环检查组织的支持情况
        for (CheckListMappingEnums mappingEnum : CheckListMappingEnums.values()) {
            // Mapping cache keys are written only by setOrgCache, which getValuableOrg reaches
            // when it does not return early.
            if (this.getPageCache().get(mappingEnum.getCacheKey()) == null) {
                this.getValuableOrg();
            }
            //取出该作业下所有需要进行申报事项下载的组织信息
            List<Long> orgs = JSON.parseArray(this.getPageCache().get(mappingEnum.getCacheKey()), Long.class);
            if (CollectionUtils.isEmpty(orgs) || !this.judgeIntersection(orgs, orgIds)) {
                continue;
            }
            // Support types are hyphen-joined task numbers; a value of the form "X-Y" yields X and
            // Y.
            String[] supportTypes = mappingEnum.getSupportTypes().split(SPLIT_STRING);
            channels.add(mappingEnum.getSupplier().getCode());
            types.addAll(Arrays.asList(supportTypes));
        }
        // Types and channels are unions over every mapping that shares at least one organisation
        // with the selection.
        return buildDefaultValueAndFilter(types, channels);
    }

    /**
     * 按照组织，及TMS支持的通道，渲染选择框的值
     *
     * @param channels 可用的通道
     */
    private void buildChannelValue(Set<String> channels, Object channelValue) {
        ComboEdit downloadChannel = (ComboEdit) this.getControl(CHANNEL_KEY);
        List<ValueMapItem> ValueMapItems = ((ComboProp) downloadChannel.getProperty()).getComboItems();
        List<ComboItem> comboItems = new ArrayList<>(8);
        // Keeps the design-time combo items whose value is an available channel, in their defined
        // order.
        for (ValueMapItem item : ValueMapItems) {
            String value = item.getValue();
            if (!channels.contains(value)) {
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(item.getName());
            comboItem.setValue(value);
            comboItems.add(comboItem);
        }
        // Visibility and the single-channel cache are reset on each call, so a single channel
        // cached by an earlier selection does not persist.
        this.getView().setVisible(Boolean.TRUE, CHANNEL_KEY);
        this.getPageCache().remove(SINGLE_CACHE_KEY);
        downloadChannel.setComboItems(comboItems);
        // With exactly one channel, the combo is hidden and that channel is cached for batchJob to
        // use when nothing is selected.
        if (channels.size() == 1) {
            this.getView().setVisible(Boolean.FALSE, CHANNEL_KEY);
            this.getPageCache().put(SINGLE_CACHE_KEY, comboItems.get(0).getValue());
        }
        // Clears a selected channel that is no longer offered, for example after an organisation
        // change removes its supplier.
        if (EmptyCheckUtils.isNotEmpty(channelValue)) {
            if (!channels.contains(channelValue.toString())) {
                this.getModel().setValue(CHANNEL_KEY, null);
            }
        }
    }

    private QFilter buildDefaultValueAndFilter(Set<String> types, Set<String> channels) {
        //取出可用的所有作业类型
        Set<String> taskTypes = new HashSet<>(8);
        List<Long> taskTypeIds = new ArrayList<>(8);
        // Read before buildChannelValue, which may reset the field to null, so the type narrowing
        // below still uses the earlier selection.
        Object channelValue = this.getModel().getValue(CHANNEL_KEY);
        if (EmptyCheckUtils.isNotEmpty(channelValue)) {
            // A chosen channel narrows the types to that channel's mapping alone, replacing the
            // union collected from all mappings.
            CheckListMappingEnums checkListMappingInfo = CheckListMappingEnums.getCheckListMappingInfo(channelValue.toString());
            String[] supportTypes = checkListMappingInfo.getSupportTypes().split(SPLIT_STRING);
            taskTypes.addAll(Arrays.asList(supportTypes));
        } else {
            taskTypes.addAll(types);
        }
        this.buildChannelValue(channels, channelValue);
        for (String type : taskTypes) {
            // Reloads the number-to-id cache if a type number is not present in it.
            if (this.getPageCache().get(type) == null) {
                this.buildTypeIdCache();
            }
            taskTypeIds.add(Long.valueOf(this.getPageCache().get(type)));
        }
        // Overwrites the task-type field with every allowed id, so a user's earlier deselection is
        // replaced on each rebuild.
        this.getModel().setValue(FIELD_TYPE, taskTypeIds.toArray());
        // The same ids restrict the task-type picker.
        return new QFilter("id", "in", taskTypeIds);
    }

    /**
     * 将作业编码及ID添加到缓存中
     */
    private void buildTypeIdCache() {
        // Loads the task types whose numbers appear in the comma-separated TASK_TYPES and caches
        // each id as a string under its number.
        DynamicObjectCollection objects = TsateTaskTypeBusiness.getByTakeNumber(TASK_TYPES, ",");
        for (DynamicObject task : objects) {
            this.getPageCache().put(task.getString("number"), task.getString("id"));
        }
    }

    /**
     * 判断交集是否非空
     *
     * @param list1
     * @param list2
     * @return
     */
    public boolean judgeIntersection(List<Long> list1, List<Long> list2) {
        // Modifies list1 in place: for list1 [1,2,3] and list2 [2,5], list1 becomes [2] and the
        // result is true.
        boolean flag = false;
        //取交集，结果保留在list1中
        list1.retainAll(list2);
        if (list1.size() > 0) {
            flag = true;
        }
        return flag;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_DOWNLOAD.equals(((Control) evt.getSource()).getKey())) {
            List<Long> orgsFromView = this.getOrgsFromView();
            DynamicObjectCollection taskType = this.getTaskType();
            // Copies the entry collection into a plain list, the form that the record check and
            // the job loop take.
            List<DynamicObject> taskTypes = new ArrayList<>(taskType);
            // When this returns true, checkIfExistTask has already shown the failure dialog and
            // closed the view.
            if (checkIfExistTask(orgsFromView, taskTypes)) {
                return;
            }
            int count = batchJob(orgsFromView, taskTypes);
            // Count is zero when no organisation has a config for the resolved channel, or when no
            // selected type supports that channel.
            if (count > 0) {
                this.getView().showMessage(ResManager.loadKDString("申报事项下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度",
                        "TsateSbsxDownloadPlugin_0","taxc-tsate-formplugin",new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("任务未下发，请确认是否正确配置通道信息",
                        "TsateSbsxDownloadPlugin_1","taxc-tsate-formplugin",new Object[0]));
            }
            // The view closes after either message.
            this.getView().close();
        }


    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7) {
        ListShowParameter ls = (ListShowParameter) beforeF7.getFormShowParameter();
        String fieldKey = beforeF7.getProperty().getName();
        if (StringUtils.equals(fieldKey, FIELD_ORG)) {
            // The organisation picker is limited to getValuableOrg's result, which comes from the
            // page cache after the first call.
            List<Long> ids = this.getValuableOrg();
            ls.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        }
        if (StringUtils.equals(fieldKey, FIELD_TYPE)) {
           QFilter filter = this.buildTaskTypeAndChanel(null);
            if (filter == null) {
                // An "id = null" filter yields an empty picker when no organisation is selected.
                filter = new QFilter("id", "=", null);
            }
            ls.getListFilterParameter().setFilter(filter);
        }
    }

    /**
     * 设置默认组织：优先选中当前组织，否则选中第一个可用组织，并据此构建作业类型及通道
     */
    private void setOrgFiled() {
        List<Long> defaultOrgId = new ArrayList<>();
        List<Long> valuableOrg = this.getValuableOrg();
        // With no usable organisation, the organisation and task-type fields are left unset and
        // only the channel combo is hidden.
        if (CollectionUtils.isEmpty(valuableOrg)) {
            //当组织下无可用通道时，直接隐藏通道选择框
            this.getView().setVisible(Boolean.FALSE, CHANNEL_KEY);
            return;
        }
        Long currentOrgId = this.getCurrentOrgId();
        // Prefers the current organisation, otherwise the first usable one, so only one
        // organisation is selected by default.
        if (valuableOrg.contains(currentOrgId)) {
            defaultOrgId.add(currentOrgId);
        } else {
            defaultOrgId.add(valuableOrg.get(0));
        }
        this.getModel().setValue(FIELD_ORG, defaultOrgId.toArray());
        this.buildTaskTypeAndChanel(defaultOrgId);
    }

    /**
     * 批量执行申报信息下载的方法
     *
     * @param orgIdList
     * @param taskTypes 作业类型
     * @return 提交的任务数量
     */
    private int batchJob(List<Long> orgIdList, List<DynamicObject> taskTypes) {
        // An explicitly selected channel wins; otherwise the single channel cached by
        // buildChannelValue is used, rebuilt for these organisations if absent.
        Object selectChannel = this.getModel().getValue(CHANNEL_KEY);
        String channel;
        if (EmptyCheckUtils.isNotEmpty(selectChannel)) {
            channel = selectChannel.toString();
        } else {
            if (EmptyCheckUtils.isEmpty(this.getPageCache().get(SINGLE_CACHE_KEY))) {
                this.buildTaskTypeAndChanel(orgIdList);
            }
            // This can still be null when several channels exist and none is selected; then no
            // config matches below and no job is submitted.
            channel = this.getPageCache().get(SINGLE_CACHE_KEY);
        }
        //获取TMS组织及通道配置信息
        Map<Long, Map<String, Object>> maps = TsateChannelBusiness.getDeclareConfigByOrgId(orgIdList, true, true, true);
        int count = 0;
        for (Map<String, Object> org : maps.values()) {
            // computeIfAbsent stores an empty list in the organisation map when "channelinfos" is
            // missing.
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            if (channelConfigs.size() <= 0) {
                continue;
            }
            // After the loop, supplier holds the last channel number scanned; on a match the loop
            // breaks, so supplier equals the chosen channel.
            String supplier = null;
            Map<String, Object> item = new HashMap<>(16);
            //过滤出目标通道
            for (Map<String, Object> channelConfig : channelConfigs) {
                supplier = (String) channelConfig.get("channelnumber");
                if (supplier != null && EmptyCheckUtils.isNotEmpty(channel) && channel.equals(supplier)) {
                    item = channelConfig;
                    break;
                }
            }
            // item stays an empty map unless a config matched the channel, so such organisations
            // are only logged.
            if (CollectionUtils.isEmpty(item)) {
                logger.info("tsate-申报事项下载,税号无可用通道，详细：" + JSON.toJSONString(org));
                continue;
            }
            Long taxorgid = (Long) org.get("taxofficeid");
            Long orgid = (Long) org.get("id");
            Long channelId = (Long) item.get("channelid");
            String nsrsbh = (String) org.get("nsrsbh");
            for (DynamicObject taskType : taskTypes) {
                long typeId = taskType.getDynamicObject("fbasedataid").getLong("id");
                // The task number comes from the entry's property at index 1, read as a
                // DynamicObject, while the id comes from "fbasedataid".
                String number = ((DynamicObject) taskType.get(1)).getString("number");
                //若该资源不支持通道，则不进行下载操作
                if (!MethodSupportChannelEnums.getChannelByMethod(number).contains(supplier)) {
                    continue;
                }
                // The record is saved as PROCESSING before the job is submitted, and its id is
                // sent in the parameters as "recordid".
                DynamicObject record = addDeclareRecord(orgid, channelId, supplier, number, typeId);
                Long recordId = record.getLong("id");

                Map<String, Object> paramMap = new HashMap<>(12);
                paramMap.put("taxorgid", taxorgid);
                paramMap.put("nsrsbh", nsrsbh);
                paramMap.put("org", orgid);
                paramMap.put("recordid", recordId);
                paramMap.put("key", "sbsxxz");
                paramMap.put("taskCode", number);
                paramMap.put("operatorid", getCurrentUserId());
                paramMap.put("taskId", typeId);
                paramMap.put("supplier", supplier);
                paramMap.put("operatetime", System.currentTimeMillis());
                paramMap.put("datasource", "1");
                JobUtils.submitJob(paramMap);
                // Counts submitted jobs, not finished or successful ones.
                count++;
            }
        }
        logger.info("tsate-申报事项下载 ,组织数量:" + orgIdList.size() + " 批量执行数量：" + count);
        return count;
    }

    /**
     * 保存申报记录
     *
     * @param orgid
     * @param channelId
     * @param channelNumber
     * @param taskNumber
     * @param taskId
     * @return
     */
    private DynamicObject addDeclareRecord(Long orgid, Long channelId, String channelNumber, String taskNumber, long taskId) {
        // Both the declare period and the creation time are set to the current moment.
        Date sbqj = new Date();
        //导入记录
        Date createTime = new Date();
        // The creator id is stored as a string built by concatenation.
        String creatorId = this.getCurrentUserId() + "";
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness.save(orgid, createTime, creatorId, executestatus, sbqj, channelNumber, channelId, taskNumber, taskId);
    }

    /**
     * 获取组织字段的值，返回组织id list集合
     *
     * @return 组织ID集合
     */
    private List<Long> getOrgsFromView() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection orgs = (DynamicObjectCollection) dataEntity.get(FIELD_ORG);
        // Each multi-select entry holds the organisation under "fbasedataid"; Collectors.toList
        // keeps the entries' order even on a parallel stream.
        return orgs.parallelStream().map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    /**
     * 校验列表组织中是否存在执行中的任务，存在则提示并返回true；不存在则返回false
     *
     * @param orgids
     * @param taskType
     * @return
     */
    private boolean checkIfExistTask(List<Long> orgids, List<DynamicObject> taskType) {
        // Checks these organisations and types against the records returned for the 600,000 ms
        // window in TASK_TIMEOUT.
        List<DynamicObject> dyns = TsateDeclareRecordBusiness.checkTimeoutRecord(orgids, TASK_TIMEOUT, taskType);
        if (CollectionUtils.isEmpty(dyns)) {
            return false;
        }
        StringBuilder erro = new StringBuilder();
        // Keyed by type number, so duplicate types collapse; more than one distinct type switches
        // the dialog to the generic title.
        Map<String, String> flagMap = new HashMap<>(4);
        Set<String> orgNameSet = new HashSet<>(16);
        boolean tittleFlag = true;
        for (DynamicObject dyn : dyns) {
            String orgName = dyn.getString("org.name");
            orgNameSet.add(orgName);
            //标识同一个作业类型下，是否存在执行中任务；
            String typeNmber = dyn.getString("tasktype.number");
            String typeName = dyn.getString("tasktype.name");
            flagMap.put(typeNmber, typeName);
        }
        if (flagMap.size() > 1) {
            tittleFlag = false;
        }
        // A type name from the map's first entry; it appears in the title only when exactly one
        // type is involved.
        String value = flagMap.entrySet().stream().findFirst().get().getValue();
        orgNameSet.forEach(orgName -> erro.append("【").append(orgName).append(ResManager.loadKDString("】不符合条件",
                "TsateSbsxDownloadPlugin_3","taxc-tsate-formplugin",new Object[0])).append(System.lineSeparator()));
        String title;
        if (tittleFlag) {
            //若组织下相同作业类型下仅有一种类型的任务，则提示同种任务类型正在执行中
            title = ResManager.loadKDString("您选中%d个税务组织的",
                    "TsateSbsxDownloadPlugin_4","taxc-tsate-formplugin",new Object[0]) + value + ResManager.loadKDString("正在下载中，请勿重复操作",
                    "TsateSbsxDownloadPlugin_6","taxc-tsate-formplugin",new Object[0]);
        } else {
            title = ResManager.loadKDString("您选中%d个税务组织的",
                    "TsateSbsxDownloadPlugin_4","taxc-tsate-formplugin",new Object[0]) + ResManager.loadKDString("申报清册等信息正在下载中，请勿重复操作",
                    "TsateSbsxDownloadPlugin_7","taxc-tsate-formplugin",new Object[0]);
        }
        // The %d in the title is filled with the number of distinct organisation names, and the
        // detail text lists each such organisation once.
        this.getView().showConfirm(String.format(title, orgNameSet.size()), erro.toString(),
                null, ConfirmTypes.Fail, null);
        // The form closes here, so the click handler only has to return.
        this.getView().close();
        return true;
    }

    /**
     * 获取申报事项类型
     *
     * @return 申报事项类型集合
     */
    private DynamicObjectCollection getTaskType() {
        return getModel().getDataEntity().getDynamicObjectCollection(FIELD_TYPE);
    }

    /**
     * 获取有权限且配置了可用通道的组织，并写入供应商与组织关联缓存
     *
     * @return
     */
    private List<Long> getValuableOrg() {
        String orgIdsFromCache = this.getPageCache().get(ORG_CACHE_KEY);
        // A cache hit skips the permission query; the cache is written only through setOrgCache.
        if (orgIdsFromCache != null) {
            return JSON.parseArray(orgIdsFromCache, Long.class);
        }
        List<Long> ids = new ArrayList<>();
        List<Long> ids2 = new ArrayList<>();
        //查询组织权限数据(注册查询)

        HasPermOrgResult tsate = PermissionUtils.getAllPermOrgsByUserId("tsate",
                "tsate_checklist_group", SBSX_DOWNLOAD_PER, RequestContext.get().getCurrUserId());
        // A null permission result leaves ids empty, so no organisation is usable.
        if (tsate != null) {
            if (!tsate.hasAllOrgPerm()) {
                ids.addAll(tsate.getHasPermOrgs());
            } else {
                DynamicObject[] loads = BusinessDataServiceHelper.load("bastax_taxorg", "id",
                        new QFilter[]{new QFilter("istaxpayer", "=", "1")});
                if (loads != null && loads.length > 0) {
                    ids.addAll(Arrays.stream(loads).map(o -> o.getLong("id")).collect(Collectors.toList()));
                }
            }
        }
        logger.info("gxsj 申报事项权限组织");
        logger.info(JSON.toJSONString(ids));
        //获取组织的税号及通道配置信息
        Map<Long, Map<String, Object>> orgInfos = TsateChannelBusiness.getDeclareConfigByOrgId(ids, true, true, true);
        if (CollectionUtils.isEmpty(orgInfos)) {
            // Returns empty without calling setOrgCache, so nothing is cached and the next call
            // queries again.
            return ids2;
        }
        logger.info(JSON.toJSONString(orgInfos));
        //收集组织下，申报事项的入口及组织信息，格式：供应商-组织ID
        Set<String> supplierAndOrgInfos = new HashSet<>(64);
        //遍历组织配置的通道列表
        for (Map.Entry<Long, Map<String, Object>> entry : orgInfos.entrySet()) {
            Long orgid = entry.getKey();
            Map<String, Object> org = entry.getValue();
            if (EmptyCheckUtils.isEmpty(orgid) || CollectionUtils.isEmpty(org)) {
                continue;
            }
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            if (CollectionUtils.isEmpty(channelConfigs)) {
                continue;
            }
            StringBuilder supplierAndOrgInfo = new StringBuilder();
            //遍历通道，判断单一通道是否支持该申报事项
            for (Map<String, Object> channel : channelConfigs) {

                String channelNumber = (String) channel.get("channelnumber");
                // Only channels in the SBJC support list make an organisation usable.
                if (!MethodSupportChannelEnums.SBJC.getSupportChannels().contains(channelNumber)) {
                    continue;
                }
                if (!ids2.contains(orgid)) {
                    ids2.add(orgid);
                }
                // Records a "supplier-orgId" pair, e.g. channel "X" and organisation 100 give
                // "X-100", then clears the builder for the next channel.
                supplierAndOrgInfos.add(supplierAndOrgInfo.append(channelNumber).append(SPLIT_STRING).append(orgid).toString());
                supplierAndOrgInfo.delete(0, supplierAndOrgInfo.length());
            }
        }
        setOrgCache(supplierAndOrgInfos, ids2);
        return ids2;
    }

    /**
     * 将各作业支持的组织收集并放入缓存
     *
     * @param supplierAndOrgInfos
     * @param ids
     */
    private void setOrgCache(Set<String> supplierAndOrgInfos, List<Long> ids) {
        // Every mapping gets an entry, even an empty one, so each mapping's cache key is written
        // and later reads find a list.
        Map<CheckListMappingEnums, List<Long>> orgCacheMap = new HashMap<>(8);
        for (CheckListMappingEnums mapping : CheckListMappingEnums.values()) {
            orgCacheMap.put(mapping, new ArrayList<>());
        }
        for (Map.Entry<CheckListMappingEnums, List<Long>> entry : orgCacheMap.entrySet()) {
            CheckListMappingEnums mappingEnum = entry.getKey();
            List<Long> orgIds = entry.getValue();
            //遍历所有可以用组织列表，确定该作业可支持的组织列表
            for (String orgInfo : supplierAndOrgInfos) {
                String[] supplierOrgInfo = orgInfo.split(SPLIT_STRING);
                // Index 0 is the supplier code and index 1 the organisation id, matching how
                // getValuableOrg joins them.
                Long orgId = Long.valueOf(supplierOrgInfo[1]);
                String supplierCode = supplierOrgInfo[0];
                if (mappingEnum.getSupplier().getCode().equals(supplierCode)) {
                    orgIds.add(orgId);
                }
            }
            this.getPageCache().put(mappingEnum.getCacheKey(), JSON.toJSONString(orgIds));
        }
        // Written after the per-mapping keys, so getValuableOrg can use this key as a sign that
        // those caches were filled.
        this.getPageCache().put(ORG_CACHE_KEY, JSON.toJSONString(ids));
    }

    /**
     * 获取当前组织ID
     *
     * @return 当前组织ID
     */
    private Long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    /**
     * 获取当前用户ID
     *
     * @return 当前用户ID
     */
    private Long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
