/*
 * Drives a list of declaration checklist rows: it reformats taxpayer and tax-office cells, blocks
 * a comparison while the selected orgs are still being compared, narrows the task-type filter to
 * what the orgs' filing channels support, and drops columns and a toolbar button according to the
 * chosen task type. The page cache is the shared state: filterContainerInit fills org-to-channel
 * caches, a task-type id list and a default task number on first load. filterContainerSearchClick
 * replaces that task number. beforeCreateListColumns, declareCheckShow and the F7 filter read
 * these values back, so the init step must run before them.
 */
package kd.taxc.tsate.formplugin.checklist;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.CheckListCompareBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateTaskTypeBusiness;
import kd.taxc.tsate.business.checklist.CheckListDownloadedDataBusiness;
import kd.taxc.tsate.common.helper.OrgServiceHelper;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.formplugin.enums.CheckListHiddenEnums;
import kd.taxc.tsate.formplugin.enums.CheckListMappingEnums;
import kd.taxc.tsate.formplugin.enums.MethodSupportChannelEnums;

/**
 * 申报清册列表插件
 */
public class TsateDeclareChecklistPlugin extends AbstractListPlugin {
    /**
     * Form id used both for reading picture attachments and for the permission lookup of the org
     * list.
     */
    private static final String FORM_ID = "tsate_checklist_group";
    private static final String BTN_DECLARECHECK = "declarecheck";
    /**
     * Page-cache key holding the number of the currently chosen task type; an empty value means no
     * type is chosen.
     */
    private static final String HIDDING_FLAG = "hidden";
    /**
     * Page-cache key holding a JSON array of org ids that have at least one channel supported by
     * declaration checking; once it is set, later filter inits take orgs from the control filters
     * instead of rebuilding caches.
     */
    private static final String ORG_CHANLE_CACHE = "orgcCacheFlag";
    /**
     * Page-cache key for the JSON array of task-type ids offered in the filter, which the
     * task-type F7 lookup later restricts to.
     */
    private static final String TASK_TYPE_IDS = "typeIds";
    private static final String TASK_ID = "tasktype.id";
    /**
     * Separator for both the dash-joined supported type codes of a mapping and the "channel-orgid"
     * strings; setOrgCache reads index 0 and 1 after splitting, so a channel number is expected to
     * contain no dash.
     */
    private static final String SPLIT_STRING = "-";

    /**
     * Comma-joined task-type numbers whose ids buildTypeIdCache loads; each id is cached under its
     * own number as the key.
     */
    private static final String TASK_TYPES = "SBSXXZ" + "," + "YQXX" + "," + "SBJGXX" + "," + "JKJGXX" + ","
            + "WDTX" + "," + "WDDB" + "," + "DJKXX";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes toolbar clicks for these items to this plugin; the declare-check button's
        // visibility is set separately in declareCheckShow.
        this.addItemClickListeners("btn_resource", "btn_imort", "btn_export", BTN_DECLARECHECK);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 阻断默认的列表超链接事件
        args.setCancel(true);
        // Only the "xqzs" column opens anything; every other hyperlink stays cancelled and does
        // nothing.
        String fieldName = args.getFieldName();
        if ("xqzs".equals(fieldName)) {
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // The clicked row's primary key is put into a one-element list because the attachment
            // lookup takes a list of ids.
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
            List<Object> pkIds = new ArrayList<>();
            pkIds.add(primaryKeyValue);
            // 根据单据id List，查询单据附件信息
            List<String> urls = FileUploadUtils.getFilePaths(FORM_ID, pkIds, "attachmentpanelap", false);
            if (CollectionUtils.isEmpty(urls)) {
                this.getView().showErrorNotification(ResManager.loadKDString("图片内容为空", "TsateDeclareChecklistPlugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Shows all attachment paths as pictures, starting at the first one.
            this.getView().showPictureView(urls.toArray(new String[]{}), 0);
        }
    }

    /**
     * Runs before data binding so the declare-check button reflects the task number already in the
     * page cache.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据任务类型控制申报检查按钮是否显示
        declareCheckShow();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Called per cell; the column key selects how the displayed value is replaced.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        DynamicObject dyn = e.getRowData();
        String swjgmc = dyn.getString("swjgmc");
        String key = columnDesc.getKey();
        // Taxpayer name and code cells are filled from the org's tax-org record, not from the row
        // itself.
        if ("nsrmc".equals(key) || "nsrsbh".equals(key)) {
            dealNsrxx(e, columnDesc);
        } else if("taxorg.name".equals(key)) {
            // The tax-office name cell shows swjgmc when it has text; otherwise the default
            // formatted value stays.
            if (StringUtils.isNotEmpty(swjgmc)) {
                e.setFormatValue(swjgmc);
            }
        } else if("skssswjgmc".equals(key)) {
            // The cell falls back to swjgmc only when the checklist's own skssswjgmc is empty.
            String skssSwjgmc = dyn.getString("checklist.skssswjgmc");
            if (StringUtils.isEmpty(skssSwjgmc)) {
                e.setFormatValue(swjgmc);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key that triggered this call comes from the var map; "none" is the default
        // when it is absent, so neither branch runs.
        String sourceKey = (String) args.getVarMap().getOrDefault("source.operateKey", "none");

        if ("comparestatus".equals(sourceKey)) {
            // Entry primary keys are cast straight to Long for the comparison check.
            Object[] ls = this.getSelectedRows().getEntryPrimaryKeyValues();
            List<Long> entryIds = Arrays.stream(ls).map(v -> (Long) v).collect(Collectors.toList());
            if (entryIds.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先勾选一条或多条记录再进行比对", "TsateDeclareChecklistPlugin_2", "taxc-tsate-formplugin", new Object[0]));
                args.setCancel(true);
            }
            // checkBeforCompare returns rows for the selected entries; their org names go into a
            // set, so rows for orgs A, A, B count as 2 orgs.
            DynamicObjectCollection dyns = CheckListCompareBusiness.checkBeforCompare(entryIds);
            Set<String> orgNames = dyns.stream().map(item -> item.getString("org.name")).collect(Collectors.toSet());
            // Any org found cancels the operation and opens a modal result form listing those org
            // names.
            if (orgNames.size() > 0) {
                args.setCancel(true);
                String title = ResManager.loadKDString("%d个税务组织的申报清册数据正在比对中，请勿重复操作", "TsateDeclareChecklistPlugin_3", "taxc-tsate-formplugin",
                        new Object[0]);
                // The localized template has a %d placeholder filled with the number of distinct
                // orgs.
                title = String.format(title, orgNames.size());
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(true);
                parameters.setCustomParam("operateName", "");
                parameters.setCustomParam("title", title);
                parameters.setCustomParam("errorMsg", orgNames);
                this.getView().showForm(parameters);
            }
        } else if ("refresh".equals(sourceKey)) {
            // Refresh first sends the download message and is not cancelled, so the refresh itself
            // still runs.
            CheckListDownloadedDataBusiness.sendDownloadQxySbqcMsg();
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        String defaultName = ResManager.loadKDString("申报清册", "TsateDeclareChecklistPlugin_4", "taxc-tsate-formplugin", new Object[0]);
        CommonFilterColumn taskTypeColumn = (CommonFilterColumn) args.getFilterColumn("tasktype.name");
        List<Long> selectedOrgIds = new ArrayList<>();
        List<ComboItem> comboItems = taskTypeColumn.getComboItems();
        // The default combo item is found by its trimmed localized caption matching the localized
        // "申报清册" text; Optional.get throws if no item matches.
        ComboItem defaultComboItem = comboItems.stream().filter(combo -> combo.getCaption().getLocaleValue().trim().equals(defaultName)).findFirst().get();
        taskTypeColumn.setDefaultValues(new Object[]{defaultComboItem.getValue()});

        // A later init, with the org-channel cache present, reads the selected orgs from the
        // control filters; the first init works out permitted orgs, a default org and the channel
        // caches.
        if (null != controlFilters && !EmptyCheckUtils.isEmpty(getPageCache().get(ORG_CHANLE_CACHE))) {
            // 从控制面板中获取数据
            List<Object> orgIds = controlFilters.getFilter("org.id");
            // Blank filter entries are skipped and the rest parsed as Long ids.
            selectedOrgIds = orgIds.stream().filter(o -> StringUtils.isNotEmpty(o.toString()))
                    .map(o -> Long.valueOf(o.toString())).collect(Collectors.toList());
            // 清空组织过滤列的默认值
            args.getFilterColumn("org.number").setDefaultValue(null);
        } else {
            // The current request org is preferred as the default org when it is among the
            // candidates.
            long orgId = RequestContext.get().getOrgId();
            // 获取当前用户下的所有组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", FORM_ID, "47150e89000000ac", RequestContext.get().getCurrUserId());
            List<Long> orgList = new ArrayList<>();
            // 组织列表
            if (!EmptyCheckUtils.isNotEmpty(hasPermOrgResult) || hasPermOrgResult.hasAllOrgPerm()) {
                DynamicObjectCollection objs = OrgServiceHelper.getOrgLists();
                if (!CollectionUtils.isEmpty(objs)) {
                    orgList = objs.stream().map(v -> (Long) v.getLong("id")).collect(Collectors.toList());
                }
            } else {
                orgList = hasPermOrgResult.getHasPermOrgs();
            }
            // 过滤出纳税主体组织
            if (!CollectionUtils.isEmpty(orgList)) {
                // Keeps only orgs flagged as taxpayers, with no status condition because true is
                // passed.
                orgList = excludeByTaxPayer(orgList, true);
            }
            // 设置组织过滤列的默认值
            if (!CollectionUtils.isEmpty(orgList)) {
                Long defaultOrgId;
                // Example: candidates [11, 22] with current org 22 gives 22; with current org 5
                // gives 11, the first entry.
                if (orgList.contains(orgId)) {
                    defaultOrgId = orgId;
                } else {
                    defaultOrgId = orgList.get(0);
                }
                selectedOrgIds.add(defaultOrgId);
                args.getFilterColumn("org.number").setDefaultValue(String.valueOf(defaultOrgId));
            }

            // The default task number is set only when none is cached, so a number chosen by a
            // search is kept.
            if (EmptyCheckUtils.isEmpty(getPageCache().get(HIDDING_FLAG))) {
                // 设置默认任务类型
                getPageCache().put(HIDDING_FLAG, "SBSXXZ");
            }
            // The channel configs of the candidate orgs feed the caches that getSupportTaskId
            // reads next, so this must run before it.
            Map<Long, Map<String, Object>> orgInfos = TsateChannelBusiness.getDeclareConfigByOrgId(orgList, true, true, true);
            //缓存税务组织和渠道的映射
            buildOrgAndChanelChache(orgInfos, getPageCache());

        }

        //获取税务组织对应渠道的支持的任务类型
        List<String> taskIds = getSupportTaskId(selectedOrgIds);
        //根据任务类型id过滤出下拉项构造一个子集
        taskTypeColumn.setComboItems(buildSupportComboItem(taskIds, comboItems, defaultComboItem));
        //默认值申报清册添加进去
        taskIds.add(defaultComboItem.getValue());
        // The default id is added after the combo subset was built, so it only affects the cached
        // id list used by the task-type F7 filter.
        this.getPageCache().put(TASK_TYPE_IDS, JSON.toJSONString(taskIds));

    }

    /**
     * With no supported ids only the default item is offered; otherwise the items whose value is
     * among the ids are kept, in their original order.
     */
    private List<ComboItem> buildSupportComboItem(List<String> taskIds, List<ComboItem> comboItems, ComboItem defaultComboItem) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return Collections.singletonList(defaultComboItem);
        }
        List<ComboItem> supportComboItem = comboItems.stream().filter(item -> taskIds.contains(item.getValue())).collect(Collectors.toList());

        return supportComboItem;
    }

    /**
     * 根据税务组织获取支持的渠道，根据渠道获取渠道支持的任务类型
     */
    private List<String> getSupportTaskId(List<Long> orgList) {
        // When no org is selected, every channel-enabled org from the cache is used instead.
        List<Long> allOrgIds = JSON.parseArray(this.getPageCache().get(ORG_CHANLE_CACHE), Long.class);
        if (CollectionUtils.isEmpty(orgList)) {
            orgList = allOrgIds;
        }
        Set<String> types = new HashSet<>(8);
        //类型
        for (CheckListMappingEnums mappingEnum : CheckListMappingEnums.values()) {
            // Each mapping has its own cached org list; a mapping with none contributes no types.
            List<Long> orgs = JSON.parseArray(this.getPageCache().get(mappingEnum.getCacheKey()), Long.class);
            if (CollectionUtils.isEmpty(orgs)) {
                continue;
            }
            //有交集
            if (judgeIntersection(orgs, orgList)) {
                // A mapping's supported types are dash-joined codes, such as "SBSXXZ-YQXX" giving
                // two codes; the set drops codes repeated across mappings.
                String[] supportTypes = mappingEnum.getSupportTypes().split(SPLIT_STRING);

                for (String type : supportTypes) {
                    types.add(type);
                }
            }
        }

        //将任务类型编码转换为id返回
        return buildDefultTaskValues(types);
    }

    /**
     * 将任务类型编码转换成任务类型id进行返回
     */
    private List<String> buildDefultTaskValues(Set<String> types) {
        // Each code is looked up in the page cache; a miss reloads the ids of every type in
        // TASK_TYPES, so later codes usually hit the cache.
        List<String> taskTypeIds = new ArrayList<>(8);
        for (String type : types) {
            //处理cache
            if (this.getPageCache().get(type) == null) {
                buildTypeIdCache();
            }
            taskTypeIds.add(this.getPageCache().get(type));
        }

        return taskTypeIds;
    }

    private void buildTypeIdCache() {
        // The numbers are split on commas by the lookup, and each returned row caches its id under
        // its number.
        DynamicObjectCollection objects = TsateTaskTypeBusiness.getByTakeNumber(TASK_TYPES, ",");
        for (DynamicObject task : objects) {
            this.getPageCache().put(task.getString("number"), task.getString("id"));
        }
    }

    /**
     * retainAll changes list1 in place; callers pass a freshly parsed list, so no cached value
     * changes.
     */
    private boolean judgeIntersection(List<Long> list1, List<Long> list2) {
        boolean flag = false;
        list1.retainAll(list2);//交集
        if (list1.size() > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Turns the channel configs into the org-id list and one "channel-orgid" string per supported
     * channel, such as channel X on org 100 giving "X-100".
     */
    private void buildOrgAndChanelChache(Map<Long, Map<String, Object>> orgInfos, IPageCache pageCache) {
        List<Long> ids = new ArrayList<>();
        Set<String> supplierAndOrgInfos = new HashSet<>(64);
        for (Map.Entry<Long, Map<String, Object>> entry : orgInfos.entrySet()) {
            Long orgid = entry.getKey();
            Map<String, Object> org = entry.getValue();
            if (EmptyCheckUtils.isEmpty(orgid) || CollectionUtils.isEmpty(org)) {
                continue;
            }
            // computeIfAbsent writes an empty list into the input map for an org with no channel
            // infos, which is then skipped.
            List<Map<String, Object>> channelConfigs = (List<Map<String, Object>>) org.computeIfAbsent("channelinfos", key -> new ArrayList<>(2));
            if (CollectionUtils.isEmpty(channelConfigs)) {
                continue;
            }
            StringBuilder supplierAndOrgInfo = new StringBuilder();
            for (Map<String, Object> channel : channelConfigs) {
                String channelNumber = (String) channel.get("channelnumber");
                // Only channels that declaration checking supports count; others neither add the
                // org nor make a string.
                if (!MethodSupportChannelEnums.SBJC.getSupportChannels().contains(channelNumber)) {
                    continue;
                }
                // An org with several supported channels is listed once.
                if (!ids.contains(orgid)) {
                    ids.add(orgid);
                }
                supplierAndOrgInfos.add(supplierAndOrgInfo.append(channelNumber).append(SPLIT_STRING).append(orgid).toString());
                // The builder is cleared so the next channel starts a new string.
                supplierAndOrgInfo.delete(0, supplierAndOrgInfo.length());
            }
        }
        // Written even when no org qualifies, as an empty JSON array.
        pageCache.put(ORG_CHANLE_CACHE, JSON.toJSONString(ids));
        setOrgCache(supplierAndOrgInfos, pageCache);
    }

    private void setOrgCache(Set<String> supplierAndOrgInfos, IPageCache pageCache) {
        // Every mapping gets an entry first, so each mapping's cache key is written, as an empty
        // array when no org matches.
        Map<CheckListMappingEnums, List<Long>> orgCacheMap = new HashMap<>(8);
        for (CheckListMappingEnums mapping : CheckListMappingEnums.values()) {
            orgCacheMap.put(mapping, new ArrayList<>());
        }
        for (Map.Entry<CheckListMappingEnums, List<Long>> entry : orgCacheMap.entrySet()) {
            CheckListMappingEnums mappingEnum = entry.getKey();
            List<Long> orgIds = entry.getValue();
            for (String orgInfo : supplierAndOrgInfos) {
                String[] supplierOrgInfo = orgInfo.split(SPLIT_STRING);
                Long orgId = Long.valueOf(supplierOrgInfo[1]);
                String supplierCode = supplierOrgInfo[0];
                // An org is assigned to a mapping when the channel number equals the code of that
                // mapping's supplier.
                if (mappingEnum.getSupplier().getCode().equals(supplierCode)) {
                    orgIds.add(orgId);
                }
            }
            pageCache.put(mappingEnum.getCacheKey(), JSON.toJSONString(orgIds));
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // An empty task-type filter removes the cached number, so the next column build and button
        // check see no type.
        Long value = (Long) args.getFilterValue(TASK_ID);
        if (EmptyCheckUtils.isEmpty(value)) {
            this.getPageCache().remove(HIDDING_FLAG);
            return;
        }

        // The chosen type's number is cached, and later column creation and button visibility read
        // it from there.
        DynamicObject task = TsateTaskTypeBusiness.getByTaskId(value);

        String number = task.getString("number");

        this.getPageCache().put(HIDDING_FLAG, number);

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The cached task number selects a comma-separated list of column keys to drop; an empty
        // list keeps all columns.
        String fields = this.getPageCache().get(HIDDING_FLAG);

        String hiddenColumns = CheckListHiddenEnums.getHiddenColumnsByTaskType(fields);

        if (StringUtils.isEmpty(hiddenColumns)) {
            return;
        }
        List<IListColumn> list = args.getListColumns();
        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<IListColumn> columnIterator = list.iterator();
        String[] split = hiddenColumns.split(",");
        while (columnIterator.hasNext()) {
            IListColumn iListColumn = columnIterator.next();
            if (Arrays.asList(split).contains(iListColumn.getListFieldKey())) {
                columnIterator.remove();
            }
        }

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        QFilter qFilter = null;
        String fieldName = args.getFieldName();
        // Both org fields are limited to taxpayer orgs; with all-org permission or no permission
        // result, every taxpayer org is allowed.
        if ("org.id".equalsIgnoreCase(fieldName) || "org.number".equalsIgnoreCase(fieldName)) {
            // 获取当前用户下的所有组织
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgsByUserId("tsate", FORM_ID, "47150e89000000ac", RequestContext.get().getCurrUserId());
            if (!EmptyCheckUtils.isNotEmpty(hasPermOrgResult) || hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> ids = filterByIsTaxpayer(true);
                qFilter = new QFilter("id", "in", ids);
            } else {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // 过滤出纳税主体组织
                if (!CollectionUtils.isEmpty(orgList)) {
                    orgList = excludeByTaxPayer(orgList, true);
                }
                qFilter = new QFilter("id", "in", orgList);
            }
        } else if (TASK_ID.equalsIgnoreCase(fieldName)) {
            // The task-type lookup is limited to the cached ids; without the cache the "in" list
            // is empty.
            String taskIdCache = this.getPageCache().get(TASK_TYPE_IDS);
            List<Long> taskIds = new ArrayList<>();
            if (EmptyCheckUtils.isNotEmpty(taskIdCache)) {
                taskIds = JSON.parseArray(taskIdCache, Long.class);
            }
            qFilter = new QFilter("id", "in", taskIds);
        }
        // Other fields get no extra filter.
        if (qFilter != null) {
            args.getQfilters().add(qFilter);
        }
    }

    /**
     * @param orgList 组织列表
     * @return List<Long>
     * @title 过滤出纳税主体组织
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList, boolean isincludeNoable) {
        // Removes non-taxpayer ids from the given list in place and returns that same list.
        List<Long> orgIds = filterByIsTaxpayer(isincludeNoable);
        orgList.removeIf(s -> !orgIds.contains(s));
        return orgList;
    }

    private static List<Long> filterByIsTaxpayer(boolean isincludeNoable) {
        // Only when isincludeNoable is false is the status "1" condition added.
        QFilter qFilter = new QFilter("istaxpayer", "=", true);
        if (!isincludeNoable) {
            qFilter.and(new QFilter("status", "=", "1"));
        }
        // Reads the org ids of taxpayer tax-org records, aliased to "id".
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org.id as id", new QFilter[]{qFilter});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * @param e          数据打包事件
     * @param columnDesc 列描述
     * @title 处理纳税人信息
     */
    private void dealNsrxx(PackageDataEvent e, AbstractColumnDesc columnDesc) {
        // Runs once for each taxpayer cell, loading the org's tax-org record each time.
        DynamicObject data = e.getRowData();
        //当组织为空时，则直接返回
        if (EmptyCheckUtils.isEmpty(data.getDynamicObject("org"))) {
            return;
        }
        // Looks up the tax-org record whose org matches the row's org id.
        QFilter qFilter = new QFilter("org", "=", data.getDynamicObject("org").getLong("id"));
        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "taxpayer, unifiedsocialcode", new QFilter[]{qFilter});
        // With no matching record the cell keeps its default value.
        if (temp != null) {
            if ("nsrmc".equals(columnDesc.getKey())) {
                e.setFormatValue(temp.getString("taxpayer"));
            } else if ("nsrsbh".equals(columnDesc.getKey())) {
                e.setFormatValue(temp.getString("unifiedsocialcode"));
            }
        }
    }

    private void declareCheckShow() {
        String  taskNumber = this.getPageCache().get(HIDDING_FLAG);
        // The button shows only when the cached number equals the SBSXXZ task type; a missing
        // number hides it.
        if (CheckListHiddenEnums.SBSXXZ.getTaskType().equals(taskNumber)) {
            this.getView().setVisible(true, BTN_DECLARECHECK);
        } else {
            this.getView().setVisible(false, BTN_DECLARECHECK);
        }
    }

}
