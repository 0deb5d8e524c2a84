/*
 * Drives a list of tax-type verification records: it limits rows and the organization filter to
 * organizations the user may see, hides columns and two buttons according to the chosen
 * information type, and checks selected rows before sending them to remote compare or overwrite
 * services. The page cache links the callbacks; the search click writes the "ishidden" value, and
 * both column creation and afterBindData read it. The search click also re-fires column creation
 * with the arguments saved by beforeCreateListColumns. Toolbar items and operations end in calls
 * to business services, new forms, or a list refresh.
 */
package kd.taxc.tsate.formplugin.verification;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.enums.VerificationInfoHiddenEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for the tsate_taxtype_verify entity; the form runtime calls its overridden
 * callbacks, and every private helper is reached from one of them.
 */
public class VerificationListPlugin extends AbstractListPlugin {
    public static final String TSATE_TAXTYPE_VERIFY = "tsate_taxtype_verify";
    /**
     * Holds the "fastfilter" and "customfilter" lists built the first time filterContainerInit
     * runs on this instance; a non-null value stops the build from running again.
     */
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    /**
     * Points at the same list stored under "customfilter" in filterValues, so both show the same
     * entries; its JSON copy is put in the page cache.
     */
    private List<Map<String, List<Object>>> customfilter = null;
    /**
     * Name of the first entity property that references bos_org, filled in by getOrgField; filter
     * columns are matched on this name followed by a dot.
     */
    private String orgField = null;

    /**
     * Arguments from the last beforeCreateListColumns call, saved so a search click can run column
     * creation again with the new "ishidden" value.
     */
    private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Runs after data binding and reads the "ishidden" value that filterContainerSearchClick
     * stores, so the compare and update-tax-type buttons follow the last chosen information type.
     */
    @Override
    public void afterBindData(EventObject e) {
        // 控制按钮是否显示
        String isHidden = this.getPageCache().get("ishidden");
        // Only the exact value "1" hides both buttons; a missing key or any other value shows
        // them.
        if (StringUtils.equals("1", isHidden)) {
            this.getView().setVisible(false, new String[]{"comparedata", "updatetaxtype"});
        } else {
            this.getView().setVisible(true, new String[]{"comparedata", "updatetaxtype"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup lists skip the organization default and cached filter setup and keep the
        // platform's normal filter behaviour.
        if (listShowParameter.isLookUp()) {
            return;
        }
        // Fills this.orgField as a side effect; the return value is not used here.
        this.getOrgField();
        if (this.orgField == null) {
            return;
        }
        CommonFilterColumn orgColumn = this.getOrgFilterColumn(filterColumnList);
        if (orgColumn == null) {
            return;
        }

        // Choices come from the organizations that OrgUtils returns for this entity and are reused
        // from the page cache once loaded.
        List<ComboItem> combos = this.getOrgComboItem();
        String defaultOrg = this.getPageCache().get("CACHE_DEFAULT_ORG");
        // A default already cached in the page wins; otherwise the first choice is used, and with
        // no choices the default stays null.
        if ((defaultOrg == null) && (!combos.isEmpty())) {
            defaultOrg = (String) combos.get(0).getValue();
        }
        orgColumn.setDefaultValue(defaultOrg);
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        // Only the first call on this plugin instance builds the initial filter values; later
        // calls keep the existing map.
        if (this.filterValues == null) {
            this.filterValues = new HashMap<>();
            this.filterValues.put("fastfilter", new ArrayList());
            this.filterValues.put("customfilter", new ArrayList());
            for (FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap<>(16);
                List<Object> fieldName = new ArrayList<Object>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);
                // The organization column gets the chosen default organization as its value,
                // whatever default the column itself carries.
                if ((filterColumn.getFieldName().startsWith(this.orgField + "."))) {
                    List<Object> value = new ArrayList<Object>();
                    value.add(defaultOrg);
                    customFiter.put("Value", value);
                } else if ((filterColumn.getDefaultValues() != null) && (filterColumn.getDefaultValues().size() > 0)) {
                    customFiter.put("Value", filterColumn.getDefaultValues());
                }

                // Columns that end up with no value are left out, so only filters that actually
                // carry a value go into the cached customfilter list.
                if (customFiter.get("Value") != null) {
                    this.filterValues.get("customfilter").add(customFiter);
                }
            }
            this.customfilter = ((List<Map<String, List<Object>>>) this.filterValues.get("customfilter"));
            String customfilterSer = SerializationUtils.toJsonString(this.customfilter);
            this.getPageCache().put("customfilter", customfilterSer);
            this.getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);
        }
    }

    /**
     * Handles a filter search: it merges the custom and scheme filter lists and keeps the first
     * value of any "infotype" filter under "ishidden". Column hiding and button visibility then
     * depend on that value.
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Clearing first means a search without an infotype filter leaves no old value, which
        // shows both buttons and selects the column set that VerificationInfoHiddenEnums returns
        // for a null type.
        this.getPageCache().remove("ishidden");
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterMap.get("schemefilter");
        List<Map<String, List<Object>>> filterList = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(customList)) {
            filterList.addAll(customList);
        }
        if (CollectionUtils.isNotEmpty(schemeFilterList)) {
            filterList.addAll(schemeFilterList);
        }
        if (CollectionUtils.isNotEmpty(filterList)) {
            // 控制按钮是否显示
            for (Map<String, List<Object>> map : filterList) {
                List<Object> fileName = map.get("FieldName");
                // FieldName is a list of names; a match anywhere in it counts as the infotype
                // filter.
                int index = fileName.indexOf("infotype");
                if (index != -1) {
                    this.getPageCache().remove("ishidden");
                    List<Object> valueList = map.get("Value");
                    // Only the first selected value is kept; if several infotype filters appear,
                    // the last one in the merged list wins.
                    this.getPageCache().put("ishidden", valueList.get(0).toString());
                }
            }
        }
        // 重新触发列创建事件，刷新隐藏列
        if (beforeCreateListColumnsArgs != null) {
            ListViewPluginProxy formViewPluginProxy = (ListViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            formViewPluginProxy.fireBeforeCreateListColumns(beforeCreateListColumnsArgs);
        }
    }
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("taxmaininfo".equals(columnDesc.getKey())) {
            e.setFormatValue(ResManager.loadKDString("详情", "VerificationListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), TSATE_TAXTYPE_VERIFY);
        if ("taxmaininfo".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // Cancelling stops the platform's default hyperlink action, so only the tax
            // organization page below opens.
            args.setCancel(true);
            showTaxOrgInfo(object.getDynamicObject("org").getLong("id"));
        }
    }

    // 按信息类型移除需要隐藏的列
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        beforeCreateListColumnsArgs = args;
        String isHidden = this.getPageCache().get("ishidden");
        // The enum returns a comma-separated string of list field keys; for example "a,b" removes
        // the columns whose keys are a and b.
        String hiddenColumns = VerificationInfoHiddenEnums.getHiddenColumnsByTaskType(isHidden);
        if (EmptyCheckUtils.isNotEmpty(hiddenColumns)) {
            List<IListColumn> list = args.getListColumns();
            Iterator<IListColumn> columnIterator = list.iterator();
            // Removal goes through the iterator so the list can change while it is being walked.
            while (columnIterator.hasNext()) {
                IListColumn iListColumn = columnIterator.next();
                if (Arrays.asList(hiddenColumns.split(",")).contains(iListColumn.getListFieldKey())) {
                    columnIterator.remove();
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("tblrefresh".equals(itemKey)) {
            // Selects records with executestatus "1" whose task type number is SFZHDXX; each one
            // found becomes one service call.
            DynamicObject[] executerecords = BusinessDataServiceHelper.load("tsate_declare_record",
                    "id,org,executetype,tasktype,skssqq,skssqz,type, declarechannel",
                    new QFilter[] { new QFilter("executestatus", "=", "1").and("tasktype.number", "=", "SFZHDXX") });
            if (executerecords != null && executerecords.length > 0) {
                for (DynamicObject executerecord : executerecords) {
                    // Each record's declaration channel number is passed as the supplier, and the
                    // record id lets the service tie its result to that record.
                    String supplier = executerecord.getDynamicObject("declarechannel").getString("number");
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                    paramMap.put("recordid", executerecord.getLong("id"));
                    paramMap.put("key", "sfzhdxx");
                    paramMap.put("supplier", supplier);
                    // Every request carries the org id, the record id, the key "sfzhdxx" and
                    // isQuery set to true.
                    paramMap.put("isQuery", Boolean.TRUE);
                    doMsg("taxc", "tsate", "MessageSendPlugin", "doCustomService", paramMap);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null) {
            return;
        }
        if (args.getOperationResult().isSuccess()) {
            if ("zlxz".equals(args.getOperateKey())) {
                // The first value of the org.id list filter, if there is one, is passed to the
                // download form as its org; with no filter the form opens with no org parameter.
                List<Object> orgs = getControlFilters().getFilter("org.id");
                Map<String, Object> customParams = new HashMap<>();
                if(!CollectionUtils.isEmpty(orgs)){
                    customParams.put("org",orgs.get(0));
                }
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId("tsate_verify_download");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                // The callback id "sfzhdxxdownload" is what closedCallBack checks to refresh the
                // list once the download form closes.
                CloseCallBack closeCallBack = new CloseCallBack(this,"sfzhdxxdownload");
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            }else if ("comparedata".equals(args.getOperateKey())) {
                compareData();
            }else if ("updatetaxtype".equals(args.getOperateKey())) {
                overrideData();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if("sfzhdxxdownload".equals(closedCallBackEvent.getActionId())){
            BillList billlist = (BillList) this.getControl("billlistap");
            billlist.refresh();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            String customVaule = event.getCustomVaule();
            if ("overrideData".equals(event.getCallBackId())) {
                JSONObject jsonObject = JSONObject.parseObject(customVaule);
                // The ids come back from JSON parsing, so their element type is whatever fastjson
                // produced from the serialized list.
                List<Long> sbbIds = (List<Long>) jsonObject.get("sbbIds");
                //覆盖服务方法
                doMsg("taxc", "bdtaxr", "TaxBureauDeclareService", "convert", sbbIds);
                this.getView().showSuccessNotification(ResManager.loadKDString("数据覆盖中，请稍后刷新界面查看覆盖结果", "VerificationListPlugin_1", "taxc-tsate-formplugin", new Object[0]));
            }
        }
        // The list is refreshed after every confirm dialog, whichever button was pressed.
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Comes back empty when the user holds all-organization permission or no permission result
        // is returned; then no org filter is added.
        List<Long> orgIds = getOrgListHasPermission();
        List<QFilter> qFilters = e.getQFilters();
        if(CollectionUtils.isEmpty(qFilters)) {
            if (!CollectionUtils.isEmpty(orgIds)) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        } else {
            // Only properties starting with "org." count, so a filter on the bare "org" property
            // does not stop another one from being added.
            boolean isHasOrg = qFilters.stream().filter(o -> o.getProperty().startsWith("org.")).findFirst().isPresent();
            if (!isHasOrg && !CollectionUtils.isEmpty(orgIds)) {
                e.getQFilters().add(new QFilter("org", "in", orgIds));
            }
        }
    }

    /**
     * Scans the entity's properties in order and keeps the name of the first basedata property
     * whose base entity is bos_org; with no such property orgField stays as it was.
     */
    private String getOrgField() {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(TSATE_TAXTYPE_VERIFY);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for (IDataEntityProperty iDataEntityProperty : mainPros) {
            if (iDataEntityProperty instanceof BasedataProp) {
                BasedataProp decProp = (BasedataProp) iDataEntityProperty;
                if (("bos_org".equals(decProp.getBaseEntityId()))) {
                    this.orgField = decProp.getName();
                    break;
                }
            }

        }
        return this.orgField;
    }

    /**
     * Returns the first common filter column on the org field, for example "org.id" when orgField
     * is "org"; other filter column types are skipped.
     */
    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            if ((filterColumn.getFieldName().startsWith(this.orgField + ".")) &&
                    ((filterColumn instanceof CommonFilterColumn))) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    /**
     * Caches the serialized organization list in the page cache under "orgListCache" so later
     * calls do not query again.
     */
    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = (String) this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList();
        // An empty JSON array counts as not cached, so an empty result is queried again on the
        // next call.
        if ((orgListCacheString == null) || (StringUtils.equals(orgListCacheString, "[]"))) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[] {
                    TSATE_TAXTYPE_VERIFY }, null, null);
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = (List) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    // 列表只显示有权限的纳税人记录
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = new ArrayList<>();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()) {
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
            if (!CollectionUtils.isEmpty(col)) {
                for (DynamicObject obj : col) {
                    orgIds.add(obj.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * Checks the selected rows, then sends their ids to the compare service. Each selected row
     * must have compare status "fail" and update status "fail" or "undo", and each organization
     * must have all its "fail" rows selected.
     */
    private void compareData(){
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if(list == null || list.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "VerificationListPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        List<String> messageList = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load(TSATE_TAXTYPE_VERIFY,
                MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY), new QFilter[] {new QFilter("id", "in", list.getPrimaryKeyValues())});

        if(objs != null && objs.length > 0){
            // Grouping by organization id lets each organization's selection be checked against
            // all of its records.
            Map<Long,List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                    .groupingBy(a -> a.getDynamicObject("org").getLong("id"), Collectors.toList()));
            List<Long> orgIds = new ArrayList<>(objMap.size());
            boolean isPass = true;
            Map<Long,List<Long>> orgMap = new HashMap<>(objMap.size());
            List<Long> pkIds = new ArrayList<>(objMap.size());
            for(Map.Entry<Long,List<DynamicObject>> map : objMap.entrySet()){
                orgIds.add(map.getKey());
                List<Long> verifyObjs = new ArrayList<>();
                for(DynamicObject entryObj : map.getValue()){
                    // A row passes only when comparestatus is "fail" and updatestatus is "fail" or
                    // "undo"; for example "fail"/"success" fails the check.
                    if(!("fail".equals(entryObj.getString("comparestatus")) && ("fail".equals(entryObj.getString("updatestatus"))
                            || "undo".equals(entryObj.getString("updatestatus"))))){
                        isPass = false;
                        // The break leaves only the current organization's loop; later
                        // organizations are still walked, but isPass stays false and the method
                        // returns below.
                        break;
                    }else {
                        if("fail".equals(entryObj.getString("comparestatus"))){
                            verifyObjs.add(entryObj.getLong("id"));
                            pkIds.add(entryObj.getLong("id"));
                        }
                    }
                }
                orgMap.put(map.getKey(),verifyObjs);
            }
            if(!isPass){
                this.getView().showErrorNotification(ResManager.loadKDString("仅差异比对结果=比对失败，更新状态=未更新或更新失败的记录可以操作数据差异比对",
                        "VerificationListPlugin_3", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            // Loads every record with compare status "fail" in the selected organizations,
            // whatever its update status, to find partial selections.
            DynamicObject[] failVerifyObjs = BusinessDataServiceHelper.load(
                    TSATE_TAXTYPE_VERIFY, MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY),
                    new QFilter[] { new QFilter("org", "in", orgIds).and("comparestatus","=","fail")});
            if(failVerifyObjs != null && failVerifyObjs.length > 0){
                Map<Long,List<DynamicObject>> failMap = Arrays.stream(failVerifyObjs).collect(Collectors
                        .groupingBy(a -> a.getDynamicObject("org").getLong("id"), Collectors.toList()));
                for(Map.Entry<Long,List<Long>> orgEntry : orgMap.entrySet()){
                    String orgName = failMap.get(orgEntry.getKey()).get(0).getDynamicObject("org").getString("name");
                    if(failMap.containsKey(orgEntry.getKey())){
                        // A partial selection is reported by organization name; for example, an
                        // organization with 3 failed records of which 2 are selected is added to
                        // the message list.
                        if(orgEntry.getValue().size() < failMap.get(orgEntry.getKey()).size()){
                            messageList.add(orgName);
                        }
                    }
                }
            }
            if(!CollectionUtils.isEmpty(messageList)){
                String title = ResManager.loadKDString("只有勾选税务组织内全部差异比对结果为比对失败，更新状态为未更新或更新失败的记录才可以操作数据差异比对",
                        "VerificationListPlugin_4", "taxc-tsate-formplugin", new Object[0]);
                dealMessage(messageList,title);
                return;
            }
            // The selected ids go as a JSON array, along with an empty JSON object as the second
            // argument.
            doMsg("taxc", "tctb", "TaxtypeCardService", "compare", SerializationUtils.toJsonString(pkIds), SerializationUtils.toJsonString(new HashMap<String, Object>()));
            this.getView().showSuccessNotification(ResManager.loadKDString("数据比对中，请稍后刷新界面查看比对结果", "VerificationListPlugin_5", "taxc-tsate-formplugin", new Object[0]));
            // The compare runs through the service, so the list refresh only shows state already
            // saved; the message asks the user to refresh later for results.
            billlist.refresh();
        }
    }

    /**
     * Works like compareData, but rows must have compare status "diff" and update status "undo" or
     * "fail", and they go to the convert service.
     */
    private void overrideData(){
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if(list == null || list.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "VerificationListPlugin_2", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        List<String> messageList = new ArrayList<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load(TSATE_TAXTYPE_VERIFY,
                MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY), new QFilter[] {new QFilter("id", "in", list.getPrimaryKeyValues())});
        // Grouping assumes the loaded array is non-null and that every record has an organization.
        Map<Long,List<DynamicObject>> objMap = Arrays.stream(objs).collect(Collectors
                .groupingBy(a -> a.getDynamicObject("org").getLong("id"), Collectors.toList()));
        List<Long> orgIds = new ArrayList<>(objMap.size());
        boolean isPass = true;
        List<Long> pkIds = new ArrayList<>();
        Map<Long,List<Long>> orgMap = new HashMap<>(objMap.size());
        for(Map.Entry<Long,List<DynamicObject>> map : objMap.entrySet()){
            orgIds.add(map.getKey());
            List<Long> ids = new ArrayList<>();
            for(DynamicObject obj : map.getValue()){
                if(!("diff".equals(obj.getString("comparestatus")) && ("undo".equals(obj.getString("updatestatus"))
                        || "fail".equals(obj.getString("updatestatus"))))){
                    isPass = false;
                    break;
                }else {
                    ids.add(obj.getLong("id"));
                    pkIds.add(obj.getLong("id"));
                }
            }
            orgMap.put(map.getKey(),ids);
        }
        if(!isPass){
            this.getView().showErrorNotification(ResManager.loadKDString("仅差异比对结果=有差异，更新状态=未更新或更新失败的记录可以更新税种信息",
                    "VerificationListPlugin_6", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        // Here the check load also filters on update status, so only rows that could themselves
        // pass count toward an organization's total.
        DynamicObject[] failVerifyObjs = BusinessDataServiceHelper.load(
                TSATE_TAXTYPE_VERIFY, MetadataUtil.getAllFieldString(TSATE_TAXTYPE_VERIFY),
                new QFilter[] {  new QFilter("org", "in", orgIds).and("comparestatus","=","diff")
                        .and("updatestatus","in",new String[]{"fail","undo"})});
        if(failVerifyObjs != null && failVerifyObjs.length > 0){
            Map<Long,List<DynamicObject>> failMap = Arrays.stream(failVerifyObjs).collect(Collectors
                    .groupingBy(a -> a.getDynamicObject("org").getLong("id"), Collectors.toList()));
            for(Map.Entry<Long,List<Long>> orgEntry : orgMap.entrySet()){
                String orgName = failMap.get(orgEntry.getKey()).get(0).getDynamicObject("org").getString("name");
                if(failMap.containsKey(orgEntry.getKey())){
                    // For example, an organization with 4 eligible "diff" rows of which 3 are
                    // selected is reported, and nothing is sent.
                    if(orgEntry.getValue().size() < failMap.get(orgEntry.getKey()).size()){
                        messageList.add(orgName);
                    }
                }
            }
        }
        if(!CollectionUtils.isEmpty(messageList)){
            String title = ResManager.loadKDString("只有勾选税务组织内全部差异比对结果为有差异，更新状态为未更新或更新失败的记录才可以操作更新税种信息",
                    "VerificationListPlugin_7", "taxc-tsate-formplugin", new Object[0]);
            dealMessage(messageList,title);
            return;
        }
        // Only the JSON array of ids is passed to convert, with no second argument.
        doMsg("taxc", "tctb", "TaxtypeCardService", "convert", SerializationUtils.toJsonString(pkIds));
        this.getView().showSuccessNotification(ResManager.loadKDString("数据比对中，请稍后刷新界面查看比对结果",
                "VerificationListPlugin_5", "taxc-tsate-formplugin", new Object[0]));
        billlist.refresh();
    }

    /**
     * One organization name gives an inline error notice built as title, colon and name; two or
     * more open the modal operation result form with the names as its error list.
     */
    private void dealMessage(List<String> messages ,String title){
        if (messages.size() == 1) {
            this.getView().showErrorNotification(title + ":" + messages.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName", StringUtils.EMPTY);
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", messages);
            this.getView().showForm(parameters);
        }
    }

    /**
     * Shows an OK/Cancel confirm with custom button labels; the key becomes the callback id and
     * the ids travel as a JSON map under "sbbIds" for confirmCallBack to read.
     */
    private void confirmTips(String key, String message, List<Long> sbbIds) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "VerificationListPlugin_8", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "VerificationListPlugin_9", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        Map<String, Object> customValueMap = new HashMap<String, Object>();
        customValueMap.put("sbbIds", sbbIds);
        this.getView().showConfirm(message, StringUtils.EMPTY, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }

    /**
     * Looks up the tax organization record for the given org and opens its information page in a
     * new main tab unless its status is "0".
     */
    private void showTaxOrgInfo(Long id) {
        QFilter qFilter = new QFilter("org", "=", id);
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle("bastax_taxorg","status",new QFilter[]{qFilter});
        // The load returns a single record that is used straight away, so a tax organization must
        // exist for the org.
        if ("0".equals(dyo.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("税务组织编码 税务组织信息未启用，请先启用。","VerificationListPlugin_10","bamp-bastax-formplugin", new Object[0]));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tctb_tax_info_home");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            // The org id is passed as a string custom parameter named listOrgId.
            showParameter.setCustomParam("listOrgId", id.toString());
            CloseCallBack closeCallBack = new CloseCallBack(this,"taxOrgInfo");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Forwards the varargs array straight to invokeBizService, so each service gets the arguments
     * in the order given here; any result is discarded.
     */
    private void doMsg(String cloudid, String appid, String service, String method, Object... args) {
        DispatchServiceHelper.invokeBizService(cloudid, appid, service, method, args);
    }

}
