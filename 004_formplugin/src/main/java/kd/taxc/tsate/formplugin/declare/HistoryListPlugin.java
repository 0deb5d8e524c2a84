/*
 * List plugin for declaration-history records that controls how the list is filtered, shown and
 * acted on. filterContainerInit turns the organization filter into a dropdown of organizations,
 * picks a default and stores both in the page cache; setFilter then rewrites every list query by
 * moving a "<" bound from period start to period end and limiting results to permitted
 * organizations. The toolbar refresh button sends query messages for pending download tasks.
 * Operations go through afterDoOperation: compareData sends a compare request straight away, while
 * overrideData first asks for confirmation and confirmCallBack sends the convert request. The
 * fields orgField, filterValues and customfilter hold state between these callbacks.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.constant.DeclareConstant;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tsate.common.enums.TemplateEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.model.request.DeclareRequestModel;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;

import org.apache.commons.lang3.StringUtils;

public class HistoryListPlugin extends AbstractListPlugin {

    // 前端传递的筛选值
    // 查询方案、快捷过滤、默认筛选
    private Map<String, List<Map<String, List<Object>>>> filterValues = null;
    // 默认筛选
    private List<Map<String, List<Object>>> customfilter = null;
    // 组织识别字段
    private String orgField = null;

    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";


    /**
     * Subscribing to the toolbar is what routes button clicks, including tblrefresh, into
     * itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        // A list opened for lookup keeps its plain filter panel, so none of the organization
        // defaults below are applied.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return;
        }
        // getOrgField is called for its side effect of setting this.orgField. It must run before
        // getOrgFilterColumn, which matches columns against that field name.
        this.getOrgField();
        if (orgField == null) {
            return;
        }

        // For example, if orgField is "org", a column named "org.id" matches. If no common filter
        // column matches, the rest of the setup is skipped.
        CommonFilterColumn orgColumn = getOrgFilterColumn(filterColumnList);
        if(orgColumn == null) {
            return;
        }

        // The combo items come from getOrgComboItem, which reuses the organization list cached in
        // the page cache when one exists.
        List<ComboItem> combos = getOrgComboItem();

        // 设置组织当前用户对应的默认组织，否则设为第一个组织
        String defaultOrg = this.getPageCache().get("CACHE_DEFAULT_ORG");
        // A default org cached by an earlier init wins; otherwise the first combo item is used.
        // With no cache and no combos the default stays null.
        if (defaultOrg == null && !combos.isEmpty()) {
            defaultOrg = combos.get(0).getValue();
        }
        // Changing the column to type enum with these combo items makes the organization filter a
        // fixed dropdown of the queried organizations.
        orgColumn.setDefaultValue(defaultOrg);
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        // 初始化默认筛选字段
        if(filterValues == null) {
            // This runs only while filterValues is null. The map gets two lists, fastfilter and
            // customfilter, and only customfilter is filled below.
            filterValues = new HashMap<>();
            filterValues.put("fastfilter", new ArrayList<>());
            filterValues.put("customfilter", new ArrayList<>());
            // Each filter column becomes a map of FieldName plus Value. The organization column
            // takes defaultOrg as its value; other columns use their own non-empty default values.
            // A column with neither is dropped at the check below.
            for(FilterColumn filterColumn : filterColumnList) {
                Map<String, List<Object>> customFiter = new HashMap<>();

                List<Object> fieldName = new ArrayList<>();
                fieldName.add(filterColumn.getFieldName());
                customFiter.put("FieldName", fieldName);

                if(filterColumn.getFieldName().startsWith(orgField + ".")) {
                    List<Object> value = new ArrayList<>();
                    value.add(defaultOrg);
                    customFiter.put("Value", value);
                } else if(filterColumn.getDefaultValues() != null && filterColumn.getDefaultValues().size() > 0) {
                    customFiter.put("Value", filterColumn.getDefaultValues());
                }

                if(customFiter.get("Value") != null) {
                    filterValues.get("customfilter").add(customFiter);
                }
            }
            // customfilter points at the same list stored in filterValues, so later changes to one
            // show in the other.
            customfilter = filterValues.get("customfilter");

            // 数据缓存
            String customfilterSer = SerializationUtils.toJsonString(customfilter);
            // The default filters are kept as JSON and the default org is kept under two keys. The
            // CACHE_DEFAULT_ORG key is read back at the top of this method on a later init.
            this.getPageCache().put("customfilter", customfilterSer);
            this.getPageCache().put("CACHE_DEFAULT_ORG", defaultOrg);
            this.getPageCache().put("verifyOrg", defaultOrg);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only the skssqq column is reformatted. It shows the start and end dates in the Chinese
        // year-month-day pattern, joined by a hyphen; other columns keep their normal value.
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if("skssqq".equals(columnDesc.getKey())){
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The record is loaded from bdtaxr_taxbureau_sbb by the clicked row's primary key before
        // the field is checked, so every hyperlink click loads it.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Object key = currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(key,"bdtaxr_taxbureau_sbb");
        String filedName= args.getHyperLinkClickEvent().getFieldName();
        // Only the skssqq link cancels the default drill-down and opens the declaration form built
        // in openHistorySbb. Links on other columns keep their normal behaviour.
        if("skssqq".equals(filedName)){
            args.setCancel(true);
            openHistorySbb(object.getString("id"));
        }

    }

    public void itemClick(ItemClickEvent evt){
        if ("tblrefresh".equals(evt.getItemKey())) {
            // The query selects records with execute status 1, declare channel number 1 or 8, and
            // task type LSXZ or QCXZ.
            DynamicObject[] executerecords =
                    BusinessDataServiceHelper.load("tsate_declare_record", "id,org,executetype,tasktype,skssqq,skssqz,type,declarechannel",
                            new QFilter[] {
                                    new QFilter("executestatus", "=", "1").and("declarechannel.number", "in", Arrays.asList("1", "8"))
                                            .and("tasktype.number", "in", Arrays.asList("LSXZ", "QCXZ"))
                            });
            if (executerecords != null && executerecords.length > 0) {
                // 发送查询申报消息
                for (DynamicObject executerecord : executerecords) {
                    Map<String, Object> paramMap = new HashMap<>();
                    // The taxpayer number sent in the message is the unified social code of the
                    // tax organization linked to the record's org.
                    TaxResult<DynamicObject> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(executerecord.getLong("org.id"));
                    DynamicObject taxorg = taxResult.getData();
                    paramMap.put("nsrsbh", taxorg.get("unifiedsocialcode"));
                    paramMap.put("skssqq", DateUtils.format(executerecord.getDate("skssqq"), "yyyy-MM-dd"));
                    paramMap.put("skssqz", DateUtils.format(executerecord.getDate("skssqz"), "yyyy-MM-dd"));
                    paramMap.put("org", executerecord.getDynamicObject("org").getLong("id"));
                    paramMap.put("recordid", executerecord.getLong("id"));
                    String key = executerecord.getDynamicObject("taskType").getString("number");
                    // The filter above limits task types to QCXZ and LSXZ, so one of these two
                    // lowercase keys is set.
                    if ("QCXZ".equals(key)) {
                        paramMap.put("key", "qcxz");
                    } else if ("LSXZ".equals(key)) {
                        paramMap.put("key", "lsxz");
                    }
                    String channelNumber = executerecord.getDynamicObject("declarechannel").getString("number");
                    paramMap.put("supplier", channelNumber);
                    paramMap.put("type", executerecord.getString("type"));
                    // isQuery marks this message as a status query for an existing record,
                    // identified by recordid.
                    paramMap.put("isQuery", Boolean.TRUE);
                    // Each record's send is wrapped on its own, so an exception for one record is
                    // swallowed and the loop moves on to the next.
                    try {
                        doMsg("taxc", "tsate", "MessageSendPlugin", "doCustomService", paramMap);
                    } catch (Exception e) {
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // A missing or failed operation result stops here, so none of the follow-up forms or
        // service calls run.
        if(args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            // 操作执行失败
            return;
        }

        if("downloadhistory".equals(args.getOperateKey())) {
            // 查看下载记录
            List<Object> orgs = this.getControlFilters().getFilter("org.id");
            // Only the first organization id in the list's org.id control filter is passed on. If
            // that filter is empty, the form opens without an org parameter.
            Map<String,Object> customParams = new HashMap();
            if (!CollectionUtils.isEmpty(orgs)){
                customParams.put("org", orgs.get(0));
            }
            FormShowParameter param = new FormShowParameter();
            param.setCustomParams(customParams);
            param.setFormId("tsate_download_history");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            // The action id historydownload is what closedCallBack checks to refresh the list when
            // this form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "historydownload");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        } else if("comparedata".equals(args.getOperateKey())) {
            // 数据差异比对
            compareData();
        } else if("overridedata".equals(args.getOperateKey())) {
            // 数据覆盖
            overrideData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 刷新
        if("historydownload".equals(closedCallBackEvent.getActionId())) {
            // The list is refreshed so that records created from the download history form appear.
            BillList billlist = (BillList) this.getControl("billlistap");
            billlist.refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer to the overrideData prompt sends the convert request, using the ids
        // that confirmTips serialized into the custom value.
        if (event.getResult()== MessageBoxResult.Yes){
            String customVaule = event.getCustomVaule();
            if ("overrideData".equals(event.getCallBackId())) {
                JSONObject jsonObject = JSONObject.parseObject(customVaule);
                List<Long> sbbIds = (List<Long>) jsonObject.get("sbbIds");
                doMsg("taxc", "bdtaxr", "TaxBureauDeclareService", "convert", sbbIds);
                this.getView().showSuccessNotification(ResManager.loadKDString("数据覆盖中，请稍后刷新界面查看覆盖结果", "HistoryListPlugin_9",
                        "taxc-tsate-formplugin", new Object[0]));
            }

        }
        // The list is refreshed after every confirm result, including Cancel, and after any
        // callback id.
        BillList billlist = (BillList) this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> resultFilter = new ArrayList<QFilter>();
        // The permitted org ids are fetched before the loop. An empty list means no organization
        // restriction is added.
        List<Long> orgIds = getOrgListHasPermission();
        boolean isHasOrg = false;
        for(QFilter eQFilter : e.getQFilters()){
            // recombine splits each compound filter into single conditions so that each property
            // can be checked on its own.
            for(QFilter filter : eQFilter.recombine()){
                if("skssqq".equals(filter.getProperty())){
                    // A "<" bound on period start is moved to period end. For example, skssqq < X
                    // becomes skssqz < X, so only periods that end before X remain. Any other
                    // operator on skssqq is kept unchanged.
                    if("<".equals(filter.getCP())){
                        resultFilter.add(new QFilter("skssqz", "<", filter.getValue()));
                    }else{
                        resultFilter.add(filter);
                    }
                }else{
                    // Any condition on an org.* property means the user chose organizations, so
                    // the permission restriction below is not added.
                    if(filter.getProperty().startsWith("org.")){
                        isHasOrg = true;
                    }
                    resultFilter.add(filter);
                }
            }
        }
        // Both branches have the same effect, because isHasOrg can only be true when resultFilter
        // is non-empty. The org-in condition is added whenever no org condition was given and the
        // permitted list is non-empty.
        if(!CollectionUtils.isEmpty(resultFilter)){
            if(!isHasOrg && !CollectionUtils.isEmpty(orgIds)){
                resultFilter.add(new QFilter("org","in",orgIds));
            }
        }else{
            if(!CollectionUtils.isEmpty(orgIds)){
                resultFilter.add(new QFilter("org","in",orgIds));
            }
        }
        // The event's filter list is replaced in place, so only the rewritten conditions reach the
        // query.
        e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);
    }

    /**
     * 获取识别组织维度字段的名称
     * @return 组织字段名称
     */
    private String getOrgField() {
        // The scan takes the first basedata property of tsate_declare_history whose base entity is
        // bos_org. If none is found, orgField keeps its previous value, which is null at first.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_history");
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for(IDataEntityProperty property : mainPros){
            if(!(property instanceof BasedataProp)){
                continue;
            }
            BasedataProp decProp = (BasedataProp)property;
            if("bos_org".equals(decProp.getBaseEntityId())){
                orgField = decProp.getName();
                break;
            }
        }

        return orgField;
    }

    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        // A matching column that is not a CommonFilterColumn is skipped. The first common column
        // that matches is returned.
        for(FilterColumn filterColumn : filterColumnList) {
            if(filterColumn.getFieldName().startsWith(this.orgField + ".")) {
                if(filterColumn instanceof CommonFilterColumn) {
                    return (CommonFilterColumn)filterColumn;
                }
            }
        }

        return null;
    }

    /**
     * 获取组织列表（字段属性设置为枚举用）
     * @return 组织列表
     */
    private List<ComboItem> getOrgComboItem(){
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String,String>> orgList = new ArrayList<Map<String,String>>();
        // The organization list is queried again when the cache is missing or holds an empty JSON
        // array. Because of this, an empty result is never reused from the cache.
        if((orgListCacheString==null || StringUtils.equals(orgListCacheString, "[]"))){
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(getView(), new String[]{"tsate_declare_history"}, null, null);
            this.getPageCache().put(orgListCache,SerializationUtils.toJsonString(orgList));
        }else {
            // The cached JSON is turned back into the ArrayList type of the empty list created
            // above before being converted to combo items.
            orgList=(List<Map<String, String>>) SerializationUtils.fromJsonString(orgListCacheString,orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }

    /**
     * 查询有权限的组织id
     * @return 有权限的组织id，拥有全部组织权限时为空
     */
    private List<Long> getOrgListHasPermission() {
        List<Long> orgIds = new ArrayList<>();
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // A null permission result also leaves the list empty, and setFilter then applies no
        // organization restriction.
        if(hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()){
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs,false);
            if(!CollectionUtils.isEmpty(col)){
                for (DynamicObject obj : col) {
                    orgIds.add(obj.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 比对数据
     */
    private void compareData() {
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // With no rows selected, only a tip is shown and no records are loaded.
        if(list==null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "HistoryListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        List<String> messageList = new ArrayList<>(16);
        List<String> noneedList = new ArrayList<>(16);
        List<Long> sbbIds = new ArrayList<>(16);
        String msg;
        // All fields of the selected history records are loaded by primary key. Records that no
        // longer exist are simply not returned.
        DynamicObject[] historyObj = BusinessDataServiceHelper.load("tsate_declare_history",
                MetadataUtil.getAllFieldString("tsate_declare_history"),
                new QFilter[]{
                        new QFilter("id", "in", list.getPrimaryKeyValues())
                });
        for(DynamicObject history : historyObj) {
            DynamicObject org = history.getDynamicObject("org");
            String type = history.getString("type");
            String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
            String skssqq = DateUtils.format(history.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(history.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);

            // Records already in the comparing state are collected as conflicts. Every other
            // record, noneed included, has its id added to sbbIds.
            if("comparing".equals(history.getString("comparestatus"))) {
                messageList.add(String.format(
                        ResManager.loadKDString("%s %s 至 %s %s不满足条件",
                                "HistoryListPlugin_12",
                                "taxc-tsate-formplugin", new Object[0]),
                        org.getString("name"),
                        skssqq,
                        skssqz,
                        typeName));
            } else {
                // 存无需比对的数据时提示重新选择；
                if ("noneed".equals(history.getString("comparestatus"))) {
                    msg = "%s %s %S~%s";
                    noneedList.add(String.format(msg, history.getString("org.name"), typeName, skssqq, skssqz));
                }
                sbbIds.add(history.getLong("id"));
            }
        }
        // Noneed records take priority. For example, with three rows selected, one noneed and one
        // comparing, only the noneed error is shown and no compare request is sent.
        if(noneedList.size() > 0){
            String title = ResManager.loadKDString("操作失败，无需比对的数据无法操作数据差异比对", "HistoryListPlugin_15", "taxc-tsate-formplugin", new Object[0]);
            dealMessage(noneedList, title);
            return;
        }
        // The compare service is called only when no selected record is already comparing. The
        // call gets all collected ids as one list argument.
        if(CollectionUtils.isEmpty(messageList)) {
            doMsg("taxc", "bdtaxr", "TaxBureauDeclareService", "compare", sbbIds);
            this.getView().showSuccessNotification(ResManager.loadKDString("数据比对中，请稍后刷新界面查看比对结果", "HistoryListPlugin_13",
                    "taxc-tsate-formplugin", new Object[0]));
            billlist.refresh();
        } else {
            String title = ResManager.loadKDString("存在比对中的数据，请勿重复操作", "HistoryListPlugin_14",
                    "taxc-tsate-formplugin", new Object[0]);
            dealMessage(messageList, title);
        }
    }

    /**
     * 数据覆盖
     */
    private void overrideData() {
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if(list==null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "HistoryListPlugin_0", "taxc-tsate-formplugin", new Object[0]));
            return;
        }


        List<String> messageList = new ArrayList<>(16);
        List<Long> sbbIds = new ArrayList<>(16);
        DynamicObject[] historyObj = BusinessDataServiceHelper.load("tsate_declare_history",
                MetadataUtil.getAllFieldString("tsate_declare_history"),
                new QFilter[]{
                        new QFilter("id", "in", list.getPrimaryKeyValues())
                });
        for(DynamicObject history : historyObj) {
            DynamicObject org = history.getDynamicObject("org");
            String type = history.getString("type");
            String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
            String skssqq = DateUtils.format(history.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(history.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);

            // A record qualifies for override only if its compare status is diff and its convert
            // status is undo, fail or empty. Every other record adds a conflict message.
            if(!"diff".equals(history.getString("comparestatus"))) {
                messageList.add(String.format(
                        ResManager.loadKDString("%s %s 至 %s %s不满足条件",
                                "HistoryListPlugin_12",
                                "taxc-tsate-formplugin", new Object[0]),
                        org.getString("name"),
                        skssqq,
                        skssqz,
                        typeName));
            } else if (!"undo".equals(history.getString("convertstatus"))
                    && !"fail".equals(history.getString("convertstatus"))
                    && !EmptyCheckUtils.isEmpty(history.getString("convertstatus"))) {
                messageList.add(String.format(
                        ResManager.loadKDString("%s %s 至 %s %s不满足条件",
                                "HistoryListPlugin_12",
                                "taxc-tsate-formplugin", new Object[0]),
                        org.getString("name"),
                        skssqq,
                        skssqz,
                        typeName));
            } else {
                sbbIds.add(history.getLong("id"));
            }
        }
        // If any selected record is rejected, nothing is sent. Otherwise the ids go into the
        // confirmation dialog and are sent only after the user confirms.
        if(CollectionUtils.isEmpty(messageList)) {
            String msg = ResManager.loadKDString("确认是否要覆盖申报数据", "HistoryListPlugin_6",
                    "taxc-tsate-formplugin", new Object[0]);
            this.confirmTips("overrideData",msg,sbbIds);
        } else {
            String title = ResManager.loadKDString("仅差异比对结果为有差异且数据覆盖状态为未覆盖或覆盖失败的记录才可以操作数据覆盖", "HistoryListPlugin_11",
                    "taxc-tsate-formplugin", new Object[0]);
            dealMessage(messageList, title);
        }
    }

    private void dealMessage(List<String> messages,  String title) {
        // A single message is shown inline as "title:message". Two or more messages open a modal
        // operation-result form with the title and the full message list.
        if(messages.size()==1) {
            this.getView().showErrorNotification(title+":"+messages.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(false);
            parameters.setCustomParam("operateName","");
            parameters.setCustomParam("title",title);
            parameters.setCustomParam("errorMsg",messages);
            this.getView().showForm(parameters);
        }
    }

    private void confirmTips(String key, String message, List<Long> sbbIds){
        // The key becomes the callback id that confirmCallBack compares against, so it must match
        // "overrideData" there.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer,String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "HistoryListPlugin_7", "taxc-tsate-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "HistoryListPlugin_8", "taxc-tsate-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        Map<String, Object> customValueMap = new HashMap<>();
        customValueMap.put("sbbIds",sbbIds);
        // The ids are serialized as JSON of the form {"sbbIds":[...]} and returned to
        // confirmCallBack as its custom value.
        this.getView().showConfirm(message,  "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
    }

    private void openHistorySbb(String sbbid) {
        // The record is reloaded by id, even though the caller has already loaded it.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid),"bdtaxr_taxbureau_sbb");
        Map<String,Object> customParams = new HashMap(16);
        customParams.put("sbbid", object.getString("id"));
        customParams.put("orgid", object.getDynamicObject("org").getString("id"));
        customParams.put("orgname",object.getDynamicObject("org").getString("name"));
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        customParams.put("type", object.getString("type"));
        customParams.put("templatetype", object.getString("type"));
        customParams.put("taxPayerType", object.getString("type"));
        // A taxlimit of month maps to aysb; any other value, including null, maps to ajsb.
        customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
        customParams.put("tcrettype", object.getString("tcrettype"));
        customParams.put("apanage",object.getString("apanage"));

        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        // Both a taxlimit derived from the start and end dates and the raw dates are passed to the
        // form.
        customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq,skssqz));
        // The first seven characters of the yyyy-MM-dd start date give the tax period in yyyy-MM
        // form.
        customParams.put("taxperiod", startDate.substring(0, 7));
        customParams.put("readonly", Boolean.TRUE);
        customParams.put("datasource", "taxBureau");
        customParams.put("modifytime", object.getDate("modifytime"));
        String dataType = object.getString("datatype");
        customParams.put("datatype", dataType);
        customParams.put("entityid", "bdtaxr_taxbureau_sbb");
        FormShowParameter param = new FormShowParameter();
        // The form to open comes from the template enum that matches the trimmed declaration type.
        // The caption combines the type's display name with the declared-data suffix.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(
                kd.bos.dataentity.utils.StringUtils.trimToEmpty(object.getString("type")));
        param.setFormId(templateEnum.getDeclareShowPage());
        param.setCaption(TemplateTypeConstant.getNsrtypemap().get(object.getString("type")) + DeclareConstant.getDeclaredDatdCn());
        if(object != null){
            DeclareRequestModel requestModel = new DeclareRequestModel();
            // The org id was stored as a string in customParams and is parsed back to a long here
            // for the request model.
            requestModel.setOrgId(Long.parseLong((String)customParams.get("orgid")));
            requestModel.setTemplateType(object.getString("type"));
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
            requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
            // The request model asks the form to read, without refreshing, the stored tax-bureau
            // data for this record. It is passed as JSON under declareRequestData.
            requestModel.setOperation("read");
            requestModel.setRefresh(Boolean.FALSE);
            requestModel.setDataSource("taxBureau");
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        }
        param.setCustomParams(customParams);
        // The declaration opens in a new main tab and, because readonly is set, cannot be edited.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    private void doMsg(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        // The varargs are forwarded unchanged. A caller that passes a single List or Map sends it
        // as exactly one service argument.
        DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }

}
