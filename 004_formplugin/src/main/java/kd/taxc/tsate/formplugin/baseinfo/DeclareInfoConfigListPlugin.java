/*
 * Drives the list of tsate_declare_config rows: it limits the list to organizations the user may
 * see, fills computed columns, opens related forms from hyperlinks and starts verification jobs.
 * On first filter setup it finds the config's organization field from metadata and turns the
 * matching common filter into an enum of permitted organizations. It then writes the default
 * filter values into the page cache. Each setFilter call stores the final QFilters in a static map
 * keyed by page id; refreshStatus reads that map to resubmit query jobs, and pageRelease removes
 * the entry. The sjyz operation creates a record for each chosen config, submits a job for it and
 * marks the config with status 3.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.common.util.JobUtils;

import org.apache.commons.lang3.StringUtils;

public class DeclareInfoConfigListPlugin extends AbstractListPlugin {

    /**
     * Built once per plugin instance by filterContainerInit, under the keys "fastfilter" and
     * "customfilter"; while it is non-null, later init calls skip rebuilding the defaults.
     */
    private Map<String,List<Map<String,List<Object>>>> filterValues                          = null;
    /**
     * Points at the "customfilter" list inside filterValues; it is the same list that is
     * serialized into the page cache.
     */
    private List<Map<String,List<Object>>>             customfilter                          = null;
    /**
     * Name of the first config property that references bos_org, resolved by getOrgField; it stays
     * null if the entity has no such property.
     */
    private String orgField = null;
    /**
     * Static, so one map is shared by every list page in the JVM; entries are keyed by page id so
     * pages don't overwrite each other, and pageRelease must remove them.
     */
    private static Map<String,Object> cacheQFilterMap = new ConcurrentHashMap<>(16);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the common filter columns are scanned; the org column is looked up, and default
        // values are taken, from this list alone.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A lookup list keeps its platform filters untouched.
        if (listShowParameter.isLookUp()) {
            return;
        }
        getOrgField();
        if (orgField == null) {
            return;
        }
        CommonFilterColumn orgColumn = this.getOrgFilterColumn(filterColumnList);
        if (orgColumn == null) {
            return;
        }

        // Org choices come from getOrgComboItem, which reuses a page-cached list when one exists.
        List<ComboItem> combos = this.getOrgComboItem();
        // A default org cached by an earlier init is reused, so the choice survives a rebuild of
        // the filter container on the same page.
        String defaultOrg = (String) this.getPageCache().get("CACHE_DEFAULT_ORG");
        if (defaultOrg == null && !combos.isEmpty()) {
            // 默认取第一个组织
            defaultOrg = ((ComboItem) combos.get(0)).getValue();
        }
        orgColumn.setDefaultValue(defaultOrg);
        // Turning the column into an enum restricts the user to the permitted orgs in combos
        // rather than a free base-data pick.
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        // 拿到所有filterColumn 设置默认值
        if (filterValues == null) {
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put("customfilter", new ArrayList<>());

            for (FilterColumn filterColumn : filterColumnList) {
                Map<String,List<Object>> customFiter = new HashMap<>();
                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);
                // A column belongs to the org field when its name is orgField plus a dot, e.g.
                // "org.id" when orgField is "org"; such columns get the single default org, not
                // their configured defaults.
                if (filterColumn.getFieldName().startsWith(orgField + ".")) {
                    List<Object> value = new ArrayList<>();
                    value.add(defaultOrg);
                    customFiter.put("Value", value);
                } else {
                    if (filterColumn.getDefaultValues() != null
                            && filterColumn.getDefaultValues().size() > 0) {
                        customFiter.put("Value", filterColumn.getDefaultValues());
                    }
                }
                // Columns that end up with no value are left out, so only columns with a real
                // default reach the cached filter list.
                if (customFiter.get("Value") != null) {
                    filterValues.get("customfilter").add(customFiter);
                }
            }
            customfilter = filterValues.get("customfilter");

            String customfilterSer = SerializationUtils.toJsonString(customfilter);

            this.getPageCache().put("customfilter", customfilterSer);
            this.getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);
            this.getPageCache().put("verifyOrg", defaultOrg);
        }
    }

    @SuppressWarnings("rawtypes")
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The clicked row's config is fully loaded only to read its org; both link branches act on
        // that org's id.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tsate_declare_config");
        DynamicObject org = object.getDynamicObject("org");
        if ("nsrmc".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform's default link behaviour, so only the tax info home
            // page opens.
            args.setCancel(true);
            showTargetForm(org.getLong("id"));
        } else if ("validatestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Newest first, so element 0 is the latest SJYZ record for the org; if none exists the
            // click does nothing.
            DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id",
                    new QFilter[]{new QFilter("org", "=", org.getLong("id")).and(new QFilter("executetype", "=", "SJYZ"))},
                            "createtime desc");
            if (!CollectionUtils.isEmpty(objs)) {
                showTargetForm(objs.get(0).getLong("id"), "tsate_declare_record");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Null means no restriction (full org permission or no result); an empty list still adds
        // an "in" filter with no ids.
        List<Long> orgIds = getOrgListHasPermission();
        List<QFilter> qFilters = e.getQFilters();
        if (!CollectionUtils.isEmpty(qFilters)) {
            // Only a filter whose property starts with "org." counts, e.g. one set by the org enum
            // column; in that case no permission filter is added on top of it.
            boolean isHasOrg = qFilters.stream().filter(o -> o.getProperty().startsWith("org.")).findFirst().isPresent();
            if (!isHasOrg && orgIds != null) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        } else {
            if (orgIds != null) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        }

        // The final filter list, including any permission filter, is kept so refreshStatus can
        // query the same rows the list shows.
        cacheQFilterMap.put(this.getPageCache().getPageId(), e.getQFilters());
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Without this removal the static map would keep the filters of every closed page.
        cacheQFilterMap.remove(this.getPageCache().getPageId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billlist = (BillList) this.getControl("billlistap");
        // The list is reloaded first, then refreshStatus resubmits query jobs for rows still in
        // status 3.
        if ("tblrefresh".equals(evt.getItemKey())) {
            billlist.refresh();
            refreshStatus();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Failed or result-less operations do nothing, so no jobs start if the sjyz operation
        // itself was rejected.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        BillList billlist = (BillList) this.getControl("billlistap");
        if ("sjyz".equals(args.getOperateKey())) {
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "DeclareInfoConfigListPlugin_0", "taxc-tsate-formplugin"));
                return;
            }
            // All bastax_taxorg rows are read to map org id to unifiedsocialcode; with none, the
            // operation ends with no message.
            DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode", null);
            if (CollectionUtils.isEmpty(taxOrgs)) {
                return;
            }
            // If two tax org rows share an org, the merge function keeps the first code found.
            Map<Long, String> taxOrgMap = taxOrgs.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o.getString("unifiedsocialcode"), (key1, key2) -> key1));
            Object pkIds = list.getPrimaryKeyValues();
            // Configs already in status 3 are filtered out here, so repeated clicks don't start a
            // second verification for them.
            DynamicObject[] configs = BusinessDataServiceHelper.load("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"), new QFilter[]{new QFilter("id", "in", pkIds).and(new QFilter("validatestatus", "!=", "3"))});
            if (configs != null && configs.length > 0) {
                for (DynamicObject obj : configs) {
                    Map<String, Object> paramMap = new HashMap<>();
                    DynamicObject org = obj.getDynamicObject("org");
                    paramMap.put("nsrsbh", taxOrgMap.get(org.getLong("id")));
                    // A new SJYZ record is saved before the job is submitted; its id goes into the
                    // job parameters as recordid.
                    DynamicObject[] recordLog = assembleDeclareRecord(org.getLong("id"), "SJYZ");
                    DynamicObject recordObj = recordLog[0];
                    paramMap.put("recordid", recordObj.getLong("id"));
                    paramMap.put("key", "verify");
                    paramMap.put("configid", obj.getLong("id"));
                    // The period bounds are computed from today's date moved back one month with
                    // DateUtils, and sent as yyyy-MM-dd strings.
                    Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                    Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1));
                    paramMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
                    paramMap.put("type", "zzsybnsr");
                    obj.set("validatestatus", "3");
                    paramMap.put("supplier", SupplierEnum.ZWY.getCode());
                    JobUtils.submitJob(paramMap);
                }
                SaveServiceHelper.save(configs);
                this.getView().showSuccessNotification(ResManager.loadKDString("验证中，请稍后刷新列表界面查看验证结果或前往任务监控中心查看进度", "DeclareInfoConfigListPlugin_1", "taxc-tsate-formplugin"));
                billlist.refresh();
            } else {
                // This branch runs only when every selected config is already in status 3.
                this.getView().showTipNotification(ResManager.loadKDString("选择的记录都在验证中,不允许重复验证", "DeclareInfoConfigListPlugin_2", "taxc-tsate-formplugin"));
            }
        }
    }


    public void packageData(PackageDataEvent e) {
        // Dispatches on the column key; columns other than sbblx, nsrmc and nsrsbh keep their
        // default display value.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("sbblx".equals(columnDesc.getKey())) {
            dealSbblx(e);
        } else if ("nsrmc".equals(columnDesc.getKey()) || "nsrsbh".equals(columnDesc.getKey())) {
            dealNsrxx(e, columnDesc);
        }
    }

    private void dealNsrxx(PackageDataEvent e, AbstractColumnDesc columnDesc) {
        DynamicObject data = (DynamicObject) e.getRowData();
        if (data == null) {
            return;
        }
        DynamicObject org = data.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // One bastax_taxorg lookup runs for each displayed row and column, matched on the row's
        // org id.
        QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "taxpayer, unifiedsocialcode", new QFilter[]{qFilter});
        // If no tax org exists for the org, the cell keeps its default value.
        if (temp != null) {
            if ("nsrmc".equals(columnDesc.getKey())) {
                e.setFormatValue(temp.getString("taxpayer"));
            } else if ("nsrsbh".equals(columnDesc.getKey())) {
                e.setFormatValue(temp.getString("unifiedsocialcode"));
            }
        }
    }

    private void dealSbblx(PackageDataEvent e) {
        DynamicObject data = (DynamicObject) e.getRowData();
        // The row's taxorgan must be set; its id selects every tsate_declare_base row for that tax
        // organ.
        QFilter qFilter = new QFilter("taxorgan", "=", data.getDynamicObject("taxorgan").getLong("id"));
        DynamicObject[] baseObjs = BusinessDataServiceHelper.load("tsate_declare_base", "id,sblx,logintype", new QFilter[]{qFilter});
        if (baseObjs != null && baseObjs.length > 0) {
            // Gathers the name of each base data item in the sblx multi-select across all matched
            // base rows; the set drops duplicate names.
            Set<String> taxTypes = Arrays.stream(baseObjs).filter(o -> o != null && !CollectionUtils.isEmpty(o.getDynamicObjectCollection("sblx")))
                    .flatMap(o -> o.getDynamicObjectCollection("sblx").stream())
                    .filter(k -> k != null && k.getDynamicObject("fbasedataid") != null)
                    .map(k -> k.getDynamicObject("fbasedataid").getString("name"))
                    .collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(taxTypes)) {
                // Names are joined with a single space; because they come from a Set, their order
                // isn't fixed.
                e.setFormatValue(StringUtils.join(taxTypes, " "));
            }
        }
    }

    private String getOrgField(){
        // Scans the config entity's metadata and takes the first base-data property whose base
        // entity is bos_org.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_config");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for (IDataEntityProperty property : mainPros) {
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            BasedataProp decProp = (BasedataProp) property;
            if ("bos_org".equals(decProp.getBaseEntityId())) {
                orgField = decProp.getName();
                break;
            }
        }
        return orgField;
    }

    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // Only a CommonFilterColumn can take the enum type and combo items set in
            // filterContainerInit, so other column kinds are passed over.
            if (filterColumn.getFieldName().startsWith(orgField + ".") && filterColumn instanceof CommonFilterColumn) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    private List<ComboItem> getOrgComboItem() {
        final String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);

        List<Map<String, String>> orgList = new ArrayList<>();
        // An absent cache or a cached empty list "[]" both cause a fresh query, so an empty result
        // is looked up again on each call.
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(),
                    new String[]{"tsate_declare_config"}, null, null);
            // 缓存组织
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));

        } else {
            // The cached JSON is read back through the runtime class of an empty ArrayList.
            orgList = (List<Map<String, String>>) SerializationUtils.fromJsonString(orgListCacheString,
                    orgList.getClass());
        }
        // 生成combolist
        return OrgUtils.getComboItems(orgList);
    }

    private void showTargetForm(Long orgId) {
        // Opens nothing when no tctb_tax_main row exists for the org.
        DynamicObject obj = QueryServiceHelper.queryOne("tctb_tax_main", "id",
                new QFilter[]{new QFilter("orgid", "=", orgId)});
        if (obj != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tctb_tax_info_home");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setShowTitle(true);
            // The org id goes to the opened page as the custom parameter listOrgId, as a string.
            showParameter.setCustomParam("listOrgId", String.valueOf(orgId));
            // Closing the page calls back to this plugin with the key taxOrgInfo.
            CloseCallBack closeCallBack = new CloseCallBack(this, "taxOrgInfo");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    private void showTargetForm(Long pkId, String formId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(formId);
        // The record opens as a modal in view mode, with this list set as its parent page.
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }

    private static DynamicObject[] assembleDeclareRecord(Long orgId, String executeType) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);

        // The record is created with executestatus 1 and billstatus C; period and type fields are
        // left null.
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", null);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());

        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", null);
        dynamicObject.set("type", null);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", executeType);
        dynamicObject.set("channel", SupplierEnum.ZWY.getCode());

        // The record is saved first and the saved object is handed to the code rule, which fills
        // billno; a second save then stores the number.
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        String number1 = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number1);
        // The caller reads element 0 of the second save's result to get the new record's id.
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void refreshStatus() {
        List qFilters = new ArrayList<>();
        // Only configs in status 3 are checked, combined with the filters this page last applied
        // in setFilter.
        QFilter qFilter = new QFilter("validatestatus", "=", "3");        
        qFilters.add(qFilter);
        if (cacheQFilterMap.get(this.getPageCache().getPageId()) != null) {
            qFilters.addAll((List) cacheQFilterMap.get(this.getPageCache().getPageId()));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tsate_declare_config", MetadataUtil.getAllFieldString("tsate_declare_config"), (QFilter[])qFilters.toArray(new QFilter[qFilters.size()]));
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        List<Long> orgIds = dynamicObjects.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        Map<Long, String> taxOrgMap = getTaxOrgMap(orgIds);
        // Picks records for those orgs that have executestatus 1, type SJYZ and a createtime
        // between DateUtils' first and last dates of the current month.
        DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", "id, org, executestatus, type, executetype",
                new QFilter[]{new QFilter("org", "in", orgIds).and(new QFilter("executestatus", "=", "1"))
                        .and(new QFilter("createtime", ">=", DateUtils.getFirstDateOfMonth(new Date())))
                        .and(new QFilter("createtime", "<=", DateUtils.getLastDateOfMonth(new Date())))
                        .and(new QFilter("executetype", "=", "SJYZ"))});
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        // Records are grouped by org so each config row finds the records of its own org.
        Map<Long, List<DynamicObject>> recordMap = records.stream().collect(Collectors.groupingBy(a -> a.getLong("org")));
        for (DynamicObject obj : dynamicObjects) {
            List<DynamicObject> recordObjs = recordMap.get(obj.getLong("org"));
            if (CollectionUtils.isEmpty(recordObjs)) {
               continue;
            }
            // One query job is submitted for each matching record; if several configs share an
            // org, each of them submits jobs for the same records.
            for (DynamicObject record : recordObjs) {
                Map<String, Object> customMap = new JSONObject();
                Long orgId = record.getLong("org");
                customMap.put("recordid", record.getLong("id"));
                customMap.put("key", "verify");
                // isQuery marks this as a status query for an existing record, and formPkId
                // carries the config id in place of configid.
                customMap.put("isQuery", true);
                customMap.put("nsrsbh", taxOrgMap.get(orgId));
                customMap.put("formPkId", obj.get("id"));
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.addMonth(new Date(), -1));
                customMap.put("skssqq", DateUtils.format(skssqq, "yyyy-MM-dd"));
                customMap.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
                customMap.put("type", "zzsybnsr");
                customMap.put("supplier", SupplierEnum.ZWY.getCode());
                JobUtils.submitJob(customMap);
            }
        }
    }

    private Map<Long, String> getTaxOrgMap(List<Long> orgIds) {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query("bastax_taxorg", "org, unifiedsocialcode", 
                        new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, String> taxOrgMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(taxOrgs)) {
            // Duplicate orgs keep the first code; if no rows are found an empty map is returned,
            // and callers then put a null nsrsbh.
            taxOrgMap = taxOrgs.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o.getString("unifiedsocialcode"), (key1, key2) -> key1));
        }
        return taxOrgMap;
    }
    
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // Null tells setFilter not to restrict by org, both with full org permission and with no
        // permission result.
        if (hasPermOrgs == null || hasPermOrgs.hasAllOrgPerm()) {
            return null;
        }
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
        // An empty permitted tree gives an empty list rather than null, so setFilter still adds an
        // org filter.
        if (CollectionUtils.isEmpty(col)) {
            return orgIds;
        }
        for (DynamicObject obj : col) {
            orgIds.add(obj.getLong("id"));
        }
        return orgIds;
    }

}
