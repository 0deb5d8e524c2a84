/*
 * Backs the tax declaration bill list: it narrows the list's query, formats row cells and links,
 * and runs manual declare, manual pay and their cancellations on the selected rows. setFilter
 * stores each page's final query filters in a static map keyed by page id; refreshStatus reads
 * them back to pick the rows it asks the channels about, and pageRelease removes the entry.
 * beforePackageData runs before the cells of a page are packaged and writes three "|id|id|"
 * strings to the page cache, which packageData then reads cell by cell, so that order must hold.
 * afterDoOperation starts the action handlers only for successful operations, and each handler
 * saves nothing if any selected row fails its checks.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.tsate.common.model.request.DeclareRequestModel;
import kd.taxc.tsate.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.declare.tsate.TsateBaseDeclarePlugin;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.SyncCancelStatusServiceImpl;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.common.constant.DeclareConstant;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.taxdialog.vo.qxy.PoppupStatusEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;

public class TaxTsateDeclareList2Plugin extends TsateBaseDeclarePlugin implements BeforeFilterF7SelectListener {
    private static Log LOGGER = LogFactory.getLog(TaxTsateDeclareListPlugin.class);
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";
    /**
     * Keys of toolbar items and operations. VIEWFLOWCHART and REFRESH are compared with item keys
     * in itemClick, while APPLY, CANCELAPPLY, PAY, CANCELPAY and NOTICEFLAG are compared with
     * operation keys in afterDoOperation.
     */
    private static final String VIEWFLOWCHART = "viewflowchart";
    private static final String QFILTER_CACHE_PREFIX = "QFilter";
    private static final String APPLY = "apply";
    private static final String CANCELAPPLY = "cancelapply";
    private static final String PAY = "pay";
    private static final String CANCELPAY = "cancelpay";
    private static final String IMPORT = "import";
    private static final String REFRESH = "refresh";
    private static final String NOTICEFLAG = "notice";

    /**
     * Name of the org basedata property of tsate_declare_query_list. getOrgField fills it lazily
     * and it is kept per plugin instance; initFilterOrg matches custom filter field names against
     * this value followed by a dot.
     */
    private String orgField = null;

    /**
     * Shared by every instance of the plugin. Its key is QFILTER_CACHE_PREFIX joined to the
     * toString of getTemplateTypeList, for example "QFilter[a, b]". A key that is absent yields
     * null, and that null is handed to the list's filter parameter as it is.
     */
    private static final Map<String, QFilter> filterCache = new HashMap(16);
    private static final String TCRET_DECLARE_MAIN = "tcret_declare_main";
    /**
     * 按页面缓存的查询条件
     */
    private static Map<String, Object> cacheQFilterMap = Collections.synchronizedMap(new HashMap<>(16));

    /**
     * Appended after each validation message, so the messages that showTip lists each end with a
     * platform line break.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    private static final String[] TCVVT_FORMS = {"FR0001", "FR0002", "FR0003", "FR0004"};
    /**
     * Property path of the org id in the list's filters. existFilter matches it exactly, and
     * initFilterOrg also uses it as the property of the permission-based org filter.
     */
    private static final String FILTER_ORG_KEY = "org.id";

    /**
     * Toolbar buttons whose visibility btnSetting decides. Each one starts hidden and is shown
     * only when at least one org in the filter qualifies.
     */
    private static final String BTN_YYJK = "btn_yyjk";
    private static final String BTN_CANCELYYJK = "btn_cancelyyjk";
    private static final String BTN_UNDO = "btn_undo";
    private static final String BTN_REFRESH_ZWY = "btn_refreshstatus";
    private static final String BTN_SZYH = "btn_szyhplatform";
    /**
     * Compared with each org's top tax office id in btnSetting. Only when they match, and that org
     * has the ZWY supplier enabled, are the pre-pay and cancel-pre-pay buttons shown.
     */
    private static final Long TAXOFFICE_ID_ZHEJIANG = 1010868748401298555L;
    /**
     * Action id of the popup settings form opened by dealSjtc. closedCallBack recognises it and
     * refreshes the list.
     */
    private static final String CLOSECALLBACK_DIALOG = "closeCallback_dialog";

    /**
     * Sets the toolbar buttons only after the base class has bound data, using the org ids that
     * getOrgFromFilter returns, so the buttons reflect the orgs currently in the filter.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        btnSetting(getOrgFromFilter());
    }

    /**
     * Registers item clicks for the toolbar and for sjfk. itemClick only reacts to the REFRESH,
     * VIEWFLOWCHART and sbpz keys.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap", "sjfk");
    }

    /**
     * The filter map is static and keyed by page id, so without this removal the entry of a closed
     * page would stay in memory for the life of the class.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        cacheQFilterMap.remove(getPageCache().getPageId());
    }

    /**
     * The old entry is dropped first, then the event's filters are changed in place: a skssqq "<"
     * condition becomes skssqz "<", and a type IN condition is added when no type condition
     * exists. The resulting list is stored for refreshStatus. The value returned by initFilterOrg
     * is not used here.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        cacheQFilterMap.remove(getPageCache().getPageId());
        initFilterOrg(e);
        initFilterSkssq(e);
        initFilterType(e);
        cacheQFilterMap.put(getPageCache().getPageId(), e.getQFilters());
    }

    /**
     * 返回filters中属性为key的查询条件
     */
    private List<QFilter> existFilter(List<QFilter> filters, String key) {
        // Each event filter is first split with recombine into its parts, and a part is kept only
        // when its property equals key exactly; for key "type" a part on "type.name" is not
        // returned. If nothing matches, the result is an empty list rather than null.
        List<QFilter> list = new ArrayList<>();
        for (QFilter eQFilter : filters) {
            List<QFilter> qFilters = eQFilter.recombine();
            for (QFilter qFilter : qFilters) {
                if (qFilter.getProperty().equals(key)) {
                    list.add(qFilter);
                }
            }
        }
        return list;
    }

    /**
     * 查询条件中没有申报类型时，按全部可用申报类型过滤
     */
    private QFilter initFilterType(SetFilterEvent e) {
        // When the user chose no declaration type, the list is limited to every type in the base
        // configuration. For example, with configured types {a, b} the filter becomes type IN [a,
        // b]. When a type condition already exists, its first match is returned and the event
        // filters are left unchanged.
        List<QFilter> eventFilters = e.getQFilters();
        List<QFilter> filters = existFilter(eventFilters, "type");
        QFilter typeFilter;
        if (CollectionUtils.isEmpty(filters)) {
            typeFilter = new QFilter("type", QCP.in, getTemplateTypeList());
            e.getQFilters().add(typeFilter);
        } else {
            typeFilter = filters.get(0);
        }
        return typeFilter;
    }

    /**
     * 1. 如果查询条件中包含 skssqq<  则修改查询条件为 skssqz<
     *
     */
    private List<QFilter> initFilterSkssq(SetFilterEvent e) {
        // Each skssqq part using "<" is removed from the event filters and replaced by a skssqz
        // part with the same operator and value, so "start before X" is searched as "end before
        // X". skssqq parts with any other operator are returned unchanged and left in place. The
        // result holds the final form of each part.
        List<QFilter> finalFilters = new ArrayList<>();
        List<QFilter> filters = existFilter(e.getQFilters(), "skssqq");
        for (QFilter filter : filters) {
            if ("<".equals(filter.getCP())) {
                e.getQFilters().remove(filter);
                QFilter skssqzFilter = new QFilter("skssqz", filter.getCP(), filter.getValue());
                e.getQFilters().add(skssqzFilter);
                finalFilters.add(skssqzFilter);
            } else {
                finalFilters.add(filter);
            }
        }
        return finalFilters;
    }

    /**
     * 1. 查询条件中已有组织时，直接返回该条件。
     * 2. 否则取自定义过滤中的组织；若没有，则使用当前用户有权限的组织（拥有全部组织权限时返回null）。
     *
     */
    private QFilter initFilterOrg(SetFilterEvent e) {
        // An org condition that already exists in the filters wins. Otherwise the custom filter
        // JSON in the page cache is read as a list of maps whose "FieldName" and "Value" entries
        // are lists.
        List<QFilter> filters = existFilter(e.getQFilters(), FILTER_ORG_KEY);
        if (filters.size() != 0) {
            return filters.get(0);
        }
        String customfilterSer = getPageCache().get("customfilter");
        QFilter orgFilter = null;
        if (customfilterSer != null) {
            List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, List.class);
            for (Map<String, List<Object>> customFiter : customfilter) {
                List<Object> fieldNames = customFiter.get("FieldName");
                // Only the first entry whose first field name starts with the org field and a dot
                // is looked at. The break below ends the search there even when that entry has no
                // usable values.
                if (CollectionUtils.isEmpty(fieldNames) || !fieldNames.get(0).toString().startsWith(orgField + ".")) {
                    continue;
                }
                List<Object> orgIds = customFiter.get("Value");
                if (!CollectionUtils.isEmpty(orgIds)) {
                    // Blank values are dropped and the rest are parsed as longs, so ["", "101"]
                    // gives [101]; a value that is not numeric throws NumberFormatException.
                    List<Long> orgs =
                            orgIds.stream().filter(o -> StringUtils.isNotBlank(o)).map(o -> Long.parseLong(o + ""))
                                    .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(orgs)) {
                        orgFilter = new QFilter(orgField, QCP.in, orgs);
                    }
                }
                break;
            }
        }
        // With no org chosen, a user who may see every org gets null, meaning no org limit. Any
        // other user gets org.id IN their permitted orgs, and that list can be empty.
        if (orgFilter == null) {
            if (ifHasAllPermission()) {
                return null;
            }
            List<Long> orgIds = getOrgListHasPermission();
            orgFilter = new QFilter(FILTER_ORG_KEY, QCP.in, orgIds);
        }
        return orgFilter;

    }

    /**
     * 按组织启用的申报类型初始化类型过滤项
     *
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // Fills the type filter's dropdown with only the declaration types that are enabled for
        // the relevant orgs. With no control filters, the current org of the request is used.
        CommonFilterColumn typeColumn = (CommonFilterColumn) args.getFilterColumn("type");
        ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
        List<Long> orgIdList = new ArrayList(8);
        if (controlFilters == null) {
            orgIdList.add(RequestContext.get().getOrgId());
        } else {
            List<Object> orgIds = controlFilters.getFilter("org.id");
            // An empty org list, or one whose first value is an empty string, means no org is
            // chosen. A user with all-org permission then gets every configured type and the
            // method returns early; any other user gets the types of their permitted orgs.
            if (CollectionUtils.isEmpty(orgIds) || orgIds.get(0).equals("")) {
                if (ifHasAllPermission()) {
                    List<ComboItem> combos = getDeclareTypeComboItems(getTemplateTypeList());
                    typeColumn.setComboItems(combos);
                    return;
                }
                orgIdList.addAll(getOrgListHasPermission());
            } else {
                for (Object o : orgIds) {
                    orgIdList.add(Long.parseLong(o.toString()));
                }
            }
        }
        // The options are the intersection of the types enabled for the orgs and all configured
        // types. For example, enabled {a, b} and configured {b, c} leave only b in the dropdown.
        Set<String> declareTypes = TsateChannelBusiness.getOrgDeclareTypeFromBaseConfig(orgIdList);
        List<ComboItem> combos = getDeclareTypeComboItems(filterDeclareType(declareTypes, getTemplateTypeList()));
        typeColumn.setComboItems(combos);
    }

    /**
     * Keeps each code of validType that also appears in toBeFilterData. The result is a HashSet,
     * so the order of validType is not kept.
     */
    private Set<String> filterDeclareType(Set<String> toBeFilterData, Collection<String> validType) {
        Set<String> data = new HashSet<>(8);
        for (String type : validType) {
            if (toBeFilterData.contains(type)) {
                data.add(type);
            }
        }
        return data;
    }

    /**
     * A code that DeclareTypeEnum does not know is skipped, so the list can be shorter than the
     * input. The caption of each item is the enum's name.
     */
    private List<ComboItem> getDeclareTypeComboItems(Collection<String> declareTypeCodes) {
        List<ComboItem> combos = new ArrayList<>(declareTypeCodes.size());
        for (String code : declareTypeCodes) {
            ComboItem item = new ComboItem();
            item.setValue(code);
            DeclareTypeEnum type = DeclareTypeEnum.valueOfCode(code);
            if (type == null) {
                continue;
            }
            item.setCaption(new LocaleString(type.getName()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * Only hands off to the base class, so that F7 filtering behaves the same as in the parent
     * plugin.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Wraps the data provider so that each time it builds its query it adds billstatus = "C". Only
     * audited declarations appear, whatever filter the user picked.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilters = super.getQFilters();
                qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
                super.setQFilters(qFilters);
                return qFilters;
            }
        });
    }

    /**
     * REFRESH puts back the cached filter for the current type list, clears the selection and
     * reloads the list, then asks the channels for status updates through refreshStatus. The list
     * reload and refreshStatus do not wait for each other's results.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (REFRESH.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
            billlist.clearSelection();
            billlist.refresh();
            refreshStatus();
        } else if (VIEWFLOWCHART.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // The flow chart form takes one bill id, so zero rows and more than one row are both
            // turned away with a tip before anything opens.
            if (list == null || list.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TaxTsateDeclareList2Plugin_0", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            if (list.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作", "TaxTsateDeclareList2Plugin_1", "taxc-tsate-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wf_viewflowchart");
            showParameter.setClientParam("billId", list.get(0).getPrimaryKeyValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } else if ("sbpz".equals(evt.getItemKey())) {
            PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_sbpz_admin", getView(), null);
        }
    }

    /**
     * Runs only after the operation has succeeded, so the checks inside each handler come on top
     * of the operation's own checks. The sjtc and notice branches use the row the cursor is on,
     * not every selected row, and they cast its primary key to Long.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if (APPLY.equals(args.getOperateKey())) {
            manualDeclare();
        } else if (CANCELAPPLY.equals(args.getOperateKey())) {
            cancelDeclare();
        } else if (PAY.equals(args.getOperateKey())) {
            manualPay();
        } else if (CANCELPAY.equals(args.getOperateKey())) {
            cancelPay();
        } else if ("sjfk".equals(args.getOperateKey())) {
            dealSjfkxx();
        } else if ("sjtc".equals(args.getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            Long declareId = (Long) billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            dealSjtc(declareId);
        } else if (NOTICEFLAG.equals(args.getOperateKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRow listSelectedRow = billlist.getCurrentSelectedRowInfo();
            Object primaryKey = listSelectedRow.getPrimaryKeyValue();
            Long sbbid = (Long) primaryKey;
            openNotice(sbbid);
        }
    }

    /**
     * Every branch cancels the default link action and opens its own form. The current row is
     * loaded as tcvat_nsrxx before the field is known, and its org is used by the org_name and
     * attachmentcount branches.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();


        DynamicObject object = BusinessDataServiceHelper.loadSingle(
                currentSelectedRowInfo.getPrimaryKeyValue(),
                "tcvat_nsrxx");
        DynamicObject org = object.getDynamicObject("org");
        if ("skssqq".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            DeclarePageOpenHelper.linkDeclarePageByPkId(this.getView(), object.getLong("id"));

        } else if ("org_name".equals(args.getHyperLinkClickEvent().getFieldName())) {
            // 查看申报配置
            args.setCancel(true);
            // The permission check runs only when a result is returned and the user lacks all-org
            // permission. The row's org must then be in the permitted list for the declaration
            // config to open.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "tsate_declare_config", "47150e89000000ac");
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                if (!orgList.contains(org.getLong("id"))) {
                    getView().showTipNotification(ResManager.loadKDString("所选条目组织无目标菜单的权限，请联系管理员。", "TaxTsateDeclareList2Plugin_2", "taxc-tsate-formplugin", new Object[0]));
                    return;
                }
            }
            // Opens the first declaration config found for the row's org. If the org has none,
            // nothing happens and no message is shown.
            DynamicObject obj = QueryServiceHelper.queryOne("tsate_declare_config", "id", new QFilter[]{
                    new QFilter("org", QCP.equals, org.getLong("id"))
            });
            if (obj != null) {
                showTargetForm(obj.getLong("id"), "tsate_declare_config", null, null);
            }

        } else if ("declarestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            DynamicObject obs = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcvat_nsrxx");
            if (obs != null) {
                // Takes the newest task record of this declaration whose executestatus is "3",
                // ordering by createtime descending and using index 0. It opens without a close
                // callback, so closing it does not refresh the list.
                DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id",
                        new QFilter[]{
                                new QFilter("sbbid", QCP.equals, obs.getString("id")).and("executestatus", QCP.equals, "3")
                        }, "createtime desc");
                if (!CollectionUtils.isEmpty(objs)) {
                    Map<String, Object> customParams = new HashMap();
                    customParams.put("channel", this.getPageCache().get("current_channel"));
                    customParams.put("nsrsbh", obs.getString("nsrsbh"));
                    showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams, false);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息", "TaxTsateDeclareList2Plugin_3", "taxc-tsate-formplugin", new Object[0]));
                }
            }
        } else if ("attachmentcount".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            // checkPermission returns an int, and only the value 1 counts as allowed. Any other
            // value shows an error naming the org and stops.
            long userId = Long.parseLong(RequestContext.get().getUserId());
            Long orgId = org.getLong("id");
            String appId = AppMetadataCache.getAppInfo("tsate").getId();
            int i = PermissionServiceHelper.checkPermission(userId, orgId, appId, "tsate_declare_query_list", "1ZN3QJWK9QBE");
            if (i != 1) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("您没有组织“%s”的查看附件的功能权限，请联系管理员。", "TaxTsateDeclareList2Plugin_4", "taxc-tsate-formplugin", new Object[0]), org.getString("name")));
                return;
            }
            String caption = ResManager.loadKDString("附件管理", "TaxTsateDeclareList2Plugin_5", "taxc-tsate-formplugin", new Object[0]);
            showTargetForm((Long) currentSelectedRowInfo.getPrimaryKeyValue(), "tsate_declare_query_list", caption, null);


        } else if ("paystatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            DynamicObject obs = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcvat_nsrxx");
            // Mirrors packageData, which leaves the paystatus link active only for payfailed and
            // yypayfailed. Any other pay status does nothing, even if a link were clicked.
            if (obs != null && ("payfailed".equals(obs.get("paystatus")) || "yypayfailed".equals(obs.get("paystatus")))) {
                // 缴款失败或预约缴款失败时显示任务提示
                DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id",
                        new QFilter[]{
                                new QFilter("sbbid", QCP.equals, obs.getString("id")).and("executestatus", QCP.equals, "3")
                        }, "createtime desc");
                if (!CollectionUtils.isEmpty(objs)) {
                    Map<String, Object> customParams = new HashMap();
                    customParams.put("channel", this.getPageCache().get("current_channel"));
                    customParams.put("nsrsbh", obs.getString("nsrsbh"));
                    showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams);
                }
            }
        } else if ("riskstatus".equals(args.getFieldName())) {
            args.setCancel(true);
            DeclareUtils.showRiskDialog((String) currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
        }
    }

    /**
     * Runs once per page of rows before its cells are packaged. It collects the row ids as longs
     * and as strings and writes the three page-cache lookup strings that packageData needs. The
     * sizes are logged only for diagnosis.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection dyns = e.getPageData();
        List<Long> idsLong = new ArrayList<>(50);
        List<String> idsStr = new ArrayList<>(50);
        for (DynamicObject dyn : dyns) {
            Long id = dyn.getLong("id");
            idsLong.add(id);
            idsStr.add(id + "");
        }
        int size1 = cacheZwySpecialDialog(idsStr);
        int size2 = cacheDialogStatus(idsLong);
        int size3 = cacheNoticeFlag(idsLong);

        LOGGER.info("cache size: zwy dialog: {},common dialog: {},noticsflag: {}", size1, size2, size3);

    }

    /**
     * Called for each cell, and the column key chooses the branch. The link rules are worked out
     * on every call: declarestatus stays a link only when it is declarefailed, and paystatus only
     * when it is payfailed or yypayfailed, which matches the branches in billListHyperLinkClick.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        String declarestatus = data.getString("declarestatus");
        String paystatus = data.getString("paystatus");
        List<String> nolinks = new ArrayList<>(12);

        if (!StringUtils.equals("declarefailed", declarestatus)) {
            nolinks.add("declarestatus");
        }
        if (!StringUtils.equals("payfailed", paystatus) && !StringUtils.equals("yypayfailed", paystatus)) {
            nolinks.add("paystatus");
        }


        if (nolinks.size() > 0) {
            e.setNoLinkKey(nolinks);
        }
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String type = data.getString("type");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);

        if ("taxtype".equals(columnDesc.getKey())) {
            if (type != null) {
                // Tax type is taken from the prefix of the type code: codes starting with zzs show
                // the value-added tax label, and codes starting with qysds show the corporate
                // income tax label. Other codes show the enum name, or an empty string if the code
                // is unknown.
                if (type.startsWith("zzs")) {
                    e.setFormatValue(ResManager.loadKDString("增值税", "TaxTsateDeclareList2Plugin_6", "taxc-tsate-formplugin", new Object[0]));
                } else if (type.startsWith("qysds")) {
                    e.setFormatValue(ResManager.loadKDString("企业所得税", "TaxTsateDeclareList2Plugin_7", "taxc-tsate-formplugin", new Object[0]));
                } else {
                    e.setFormatValue(declareType != null ? declareType.getName() : "");
                }
            }
        } else if ("type".equals(columnDesc.getKey())) {
            e.setFormatValue(declareType != null ? declareType.getName() : "");
        } else if ("skssqq".equals(columnDesc.getKey())) {
            // The skssqq column shows the whole period as start and end joined by "-", each date
            // in the Chinese year-month-day format.
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        } else if ("attachmentcount".equals(columnDesc.getKey())) {
            String id = data.getString("id");
            // Counts attachments stored for this row under the tsate_declare_query_list bill type
            // in the attachmentpanel panel. This runs one count query for each row shown.
            QFilter[] filters = new QFilter[]{
                    new QFilter("FBillType", QCP.equals, "tsate_declare_query_list"),
                    new QFilter("FInterID", QCP.equals, id),
                    new QFilter("fattachmentpanel", QCP.equals, "attachmentpanel"),
            };
            int count = ORM.create().count(this.getClass().getName(), "bos_attachment", "id", filters);
            e.setFormatValue(Integer.valueOf(count));

        } else if ("sjfk".equals(columnDesc.getKey())) {
            String sbbId = data.getString("id");
            // Item 0 of this operation column is the feedback action and item 1 is the popup
            // action, so the column must define at least two items. Item 0 stays visible only when
            // sign info exists and the newest row by modifytime has a non-empty sjfkxx_tag; its
            // caption is view for declared rows and handle for the rest.
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            // 查看事宜反馈
            if (ifCacheExistZwySpecialDialog(sbbId)) {
                QFilter[] filters = new QFilter[]{new QFilter("sbbid", QCP.equals, sbbId)};
                DynamicObject[] signInfoData = BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), filters, "modifytime desc");

                if (null != signInfoData && signInfoData.length > 0) {
                    if (EmptyCheckUtils.isEmpty(signInfoData[0].getString("sjfkxx_tag"))) {
                        operationColItems.get(0).setVisible(false);
                    } else {
                        operationColItems.get(0).setForeColor("#2b87f3");
                        if ("declared".equals(declarestatus)) {
                            operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("查看", "TaxTsateDeclareList2Plugin_8", "taxc-tsate-formplugin", new Object[0])));
                        } else {
                            operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("处理", "TaxTsateDeclareList2Plugin_9", "taxc-tsate-formplugin", new Object[0])));
                        }
                    }
                }
            } else {
                operationColItems.get(0).setVisible(false);
            }
            // 存在弹窗设置且未申报时显示弹窗操作
            Long declareId = Long.parseLong(sbbId);
            // The popup action is shown only for rows cached by cacheDialogStatus, that is INIT or
            // SELECTED, and only while the row is not declared.
            if (ifCacheExistDialogStatus(declareId) && !"declared".equals(declarestatus)) {
                operationColItems.get(1).setVisible(true);
            } else {
                operationColItems.get(1).setVisible(false);
            }

        } else if ("riskstatus".equals(columnDesc.getKey())) {
            // A risk status of "0" removes the link, so only other statuses open the risk dialog.
            if ("0".equals(e.getFormatValue())) {
                e.getNoLinkKey().add("riskstatus");
            }
        } else if ("noticeflag".equals(columnDesc.getKey())) {
            // The notice action's visibility comes from the ids that cacheNoticeFlag marked for
            // this page.
            boolean showflag= getNoticeFlag(data.getLong("id"));
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            operationColItems.get(0).setVisible(showflag);
        }
    }

    /**
     * The list refreshes once on every path. An import close first puts back the cached filter.
     * The popup dialog refreshes and returns early only when it sent data back. Other action ids,
     * such as commonclose from showTargetForm, fall through to the final refresh.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BillList billList = this.getView().getControl("billlistap");
        if (closedCallBackEvent.getActionId().equals(IMPORT)) {
            billList.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
        } else if (closedCallBackEvent.getActionId().equals(CLOSECALLBACK_DIALOG)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                billList.refresh();
                return;
            }
        }
        billList.refresh();
    }

    /**
     * Adds this plugin as an F7 listener on the filter container, so F7 events from the filter
     * reach its listener methods.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    /**
     * 向渠道发送查询消息，刷新申报、缴款状态
     */
    private void refreshStatus() {
        // Starts from the filters stored for this page, or from none, then keeps audited rows
        // declared or paid through a channel (declaretype "1", or paytype "1" or "2"). Only rows
        // with a task record in executestatus "1" whose task type is ZLSB, ZLJK or YYJK get a
        // query message.
        List<QFilter> qFilters = new ArrayList<>();
        if (cacheQFilterMap.get(getPageCache().getPageId()) != null) {
            qFilters.addAll((List<QFilter>) cacheQFilterMap.get(getPageCache().getPageId()));
        }
        qFilters.add(new QFilter("billstatus", "=", "C"));

        qFilters.add(new QFilter("declaretype", QCP.equals, "1").or(new QFilter("paytype", QCP.equals, "1")).or(new QFilter("paytype", QCP.equals, "2")));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), qFilters.toArray(new QFilter[qFilters.size()]));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<String> pkIds = Arrays.asList(dynamicObjects).stream().map(o -> o.getString("id")).collect(Collectors.toList());
            DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{
                    new QFilter("sbbid", QCP.in, pkIds)
                            .and(new QFilter("tasktype.number", QCP.in, Arrays.asList("ZLSB", "ZLJK", "YYJK")))
                            .and(new QFilter("executestatus", QCP.equals, "1"))
            });
            if (!CollectionUtils.isEmpty(records)) {
                // Records with a blank sbbid are dropped. When one declaration has several
                // records, the merge function keeps the one that comes later in the query result.
                Map<String, DynamicObject> recordMap = records.stream().filter(o -> StringUtils.isNotBlank(o.getString("sbbid")))
                        .collect(Collectors.toMap(a -> (a.getString("sbbid")), Function.identity(), (key1, key2) -> key2));
                TsateCommonConfig config = TsateCommonConfig.getInstance();
                for (DynamicObject mainObj : dynamicObjects) {
                    DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
                    if (recordObj != null) {
                        Map<String, Object> customMap = new JSONObject();
                        customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                        customMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
                        customMap.put("isQuery", true);
                        customMap.put("businessId", mainObj.getString("id"));
                        Long orgId = mainObj.getLong("org.id");
                        String declareType = mainObj.getString("type");
                        // The supplier comes from the config for the row's org and declaration
                        // type. Rows with no supplier configured get no message.
                        SupplierEnum supplier = config.getSupplier(orgId, DeclareTypeEnum.valueOfCode(declareType));
                        if (supplier != null) {
                            String sbStatus = mainObj.getString("declarestatus");
                            String kkStatus = mainObj.getString("paystatus");
                            // For the two general declaration types on the SZYH supplier, the id
                            // of a matching counterpart declaration found by dealTysbb is sent as
                            // relationid. If none is found, relationid is left out.
                            if (("qtsf_tysbb".equals(mainObj.getString("type")) || "qtsf_fsstysbb".equals(mainObj.getString("type")))
                                    && SupplierEnum.SZYH == supplier
                            ) {
                                DynamicObject tysbbDeclare = dealTysbb(mainObj);
                                if (tysbbDeclare != null) {
                                    customMap.put("relationid", tysbbDeclare.getLong("id"));
                                }
                            }
                            try {
                                // A declared but unpaid row on CLOUDCC or SZYH is queried as a
                                // payment task. Every other row uses the key mapped from its
                                // record's executetype. If sending fails for one row, the
                                // exception is caught and the loop goes on to the next row.
                                if (StringUtils.equals(sbStatus, "declared") && StringUtils.equals(kkStatus, "unpaid")
                                        && (SupplierEnum.CLOUDCC == supplier || SupplierEnum.SZYH == supplier)
                                ) {
                                    customMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
                                    customMap.put("recordid", recordObj.getLong("id"));
                                    sendMessage(customMap);
                                } else {
                                    String executeType = recordObj.getString("executetype");
                                    customMap.put("recordid", recordObj.getLong("id"));
                                    customMap.put("key", ExecuteTypeEnums.getKeyByExecuteType(executeType));
                                    sendMessage(customMap);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按消息类型分发到对应的服务
     */
    private void sendMessage(Map<String, Object> map) {
        // A map with a flag goes to the user or sh sender depending on the flag's prefix; a flag
        // with neither prefix is not sent anywhere. Without a flag, the keys directdeclare,
        // fastpay, yyjk, undo and qzsb go to DirectDeclarePlugin, and any other key goes to
        // MessageSendPlugin.
        if (map != null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
            }
        } else if (map != null && ("directdeclare".equals(String.valueOf(map.get("key"))) || "fastpay".equals(String.valueOf(map.get("key")))
                || "yyjk".equals(String.valueOf(map.get("key"))) || "undo".equals(String.valueOf(map.get("key")))
                || "qzsb".equals(String.valueOf(map.get("key"))))) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
        } else {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
        }
    }


    /**
     * 打开申报页面，已申报时以只读方式打开
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {

        // For a declared row, the read-only show page opens with a read request serialised into
        // declareRequestData. That request requires customParams to hold orgid as a numeric
        // String, and it is built only when object is given. Any other status opens the editable
        // declare page with the params as given.
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if ("declared".equals(declarestatus)) {
            param.setFormId(templateEnum.getDeclareShowPage());
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
            if (object != null) {
                //只读请求信息
                DeclareRequestModel requestModel = new DeclareRequestModel();
                requestModel.setOrgId(Long.parseLong((String) customParams.get(ORGID_KEY)));
                requestModel.setTemplateType(type);
                requestModel.setId(object.getLong("id"));
                requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
                requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
                requestModel.setOperation("read");
                requestModel.setRefresh(Boolean.FALSE);
                customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            }
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);

    }


    /**
     * The editable page opens only when the row is not declared and dataType is not "2". Imported
     * data (dataType "2") still in billstatus "A" opens the import edit form, and the rest open
     * the show page. Those two paths need object and the orgid, skssqq and maindataid params, and
     * they build a read request with template type ccxws.
     */
    private void showCcxwsDeclarePage(String type, FormShowParameter param, Map<String, Object> customParams, String billstatus, String declarestatus, String dataType, DynamicObject object) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        if (!("declared".equals(declarestatus)) && !("2".equals(dataType))) {
            param.setFormId(templateEnum.getDeclarePage());
        } else {
            if ("2".equals(dataType) && "A".equals(billstatus)) {
                param.setFormId("tcret_declare_import_edit");
            } else {
                param.setFormId(templateEnum.getDeclareShowPage());
            }
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
            //只读请求信息
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.parseLong((String) customParams.get(ORGID_KEY)));
            requestModel.setTemplateType("ccxws");
            requestModel.setId(object.getLong("id"));
            requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
            requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
            requestModel.setOperation("read");
            requestModel.setRefresh(false);
            requestModel.addBusinessValue("declaremonth", (String) customParams.get("skssqq"));
            requestModel.addBusinessValue("maindataid", customParams.get("maindataid").toString());
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }


    /**
     * Opens with the commonclose callback, so closing the form reaches the final refresh in
     * closedCallBack.
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams) {
        showTargetForm(pkId, formId, caption, customParams, true);
    }

    /**
     * Opens the record modally in view status under this list page. The caption and custom params
     * are set only when supplied; a blank caption keeps the form's default.
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams, boolean callback) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) {
            showParameter.setCaption(caption);
        }
        if (callback) {
            CloseCallBack closeCallBack = new CloseCallBack(this, "commonclose");
            showParameter.setCloseCallBack(closeCallBack);
        }
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Picks the first basedata property of tsate_declare_query_list whose base entity is bos_org.
     * If none is found the field stays null, and the scan runs again on the next call.
     */
    private String getOrgField() {
        if (orgField == null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_query_list");
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (IDataEntityProperty property : mainPros) {
                if (property instanceof BasedataProp) {
                    BasedataProp decProp = (BasedataProp) property;
                    if ("bos_org".equals(decProp.getBaseEntityId())) {
                        orgField = decProp.getName();
                        break;
                    }
                }
            }
        }
        return orgField;
    }

    /**
     * A single message is shown as an error notification in the form "title:detail". Zero or
     * several messages open the modal bos_operationresult form with the whole list; null is
     * treated as an empty list.
     */
    protected void showTip(String title, List<String> details) {
        if (details == null) {
            details = Collections.EMPTY_LIST;
        }
        if (details.size() == 1) {
            getView().showErrorNotification(title + ":" + details.get(0));
        } else {
            FormShowParameter parameters = new FormShowParameter();
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            parameters.setFormId("bos_operationresult");
            parameters.setShowTitle(true);
            parameters.setCaption(ResManager.loadKDString("业务提示", "TaxTsateDeclareList2Plugin_10", "taxc-tsate-formplugin", new Object[0]));
            parameters.setCustomParam("operateName", "");
            parameters.setCustomParam("title", title);
            parameters.setCustomParam("errorMsg", details);
            getView().showForm(parameters);
        }
    }

    /**
     * 获取具有权限的组织列表
     */
    private List<Long> getOrgListHasPermission() {
        // Returns an empty list both when no permission result is returned and when the user has
        // all-org permission. Callers therefore check ifHasAllPermission first to tell "no limit"
        // apart from "no orgs".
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
     * 判断是否拥有全部组织的权限
     */
    private boolean ifHasAllPermission() {
        // Expects the permission helper to return a result. A user with all-org permission leads
        // callers to drop the org limit.
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        return hasPermOrgs.hasAllOrgPerm();

    }

    /**
     * Copies the configured type set into a list whose order follows the set's iteration. Its
     * toString is part of the filterCache key, so the key depends on that order.
     */
    private List<String> getTemplateTypeList() {
        Set<String> set = TsateChannelBusiness.getAllDeclareTYpeFromBaseConfig();
        List<String> list = new ArrayList<>(20);
        list.addAll(set);
        return list;
    }

    /**
     * Deletes every tsate_sign_info row of the declaration rather than updating it. cancelDeclare
     * calls it before saving, so a cancelled declaration no longer shows feedback in packageData.
     */
    private static void updateSignInfo(String sbbId) {
        QFilter qFilter = new QFilter("sbbid", QCP.equals, sbbId);
        DeleteServiceHelper.delete("tsate_sign_info", new QFilter[]{qFilter});
    }

    /**
     * Maps the tax period season, year and month to ajsb, ansb and aysb. Any other value,
     * including null, returns a single space.
     */
    private String getReportType(String taxlimit) {
        if ("season".equals(taxlimit)) {
            return "ajsb";
        } else if ("year".equals(taxlimit)) {
            return "ansb";
        } else if ("month".equals(taxlimit)) {
            return "aysb";
        }
        return " ";
    }

    /**
     * 手工申报
     *
     */
    private void manualDeclare() {
        // Each selected row must be audited ("C") and in editing or declarefailed status. Each row
        // that fails adds one message, and if any fail nothing is saved, so with three rows and
        // one unaudited none changes.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        Object[] pkIds = list.getPrimaryKeyValues();
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{
                new QFilter("id", QCP.in, pkIds)
        });
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
            List<String> erros = new ArrayList<>(8);
            for (DynamicObject declare : declares) {
                StringBuilder erro = new StringBuilder();
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    //未审核的申报表不可申报
                    erro.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_12", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    //已审核且申报状态为(编辑中、申报失败)时才可申报
                    erro.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_13", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else {
                    BigDecimal bqybtse = (BigDecimal) declare.getBigDecimal("bqybtse");
                    // A zero amount due or refundable is marked nopay, since there is nothing to
                    // pay. Any other amount leaves the pay status as it was.
                    if (BigDecimal.ZERO.compareTo(bqybtse) == 0) {
                        //本期应补(退)税额为0时无需缴款
                        declare.set("paystatus", "nopay");
                    }
                    declare.set("declarestatus", "declared");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    // declaretype "0" marks a manual declaration. cancelDeclare accepts only "0",
                    // so only declarations made here can be cancelled there.
                    declare.set("declaretype", "0");
                    declare.set("sbrq", new Date());
                    declare.set("declarer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                }
            }
            if (erros.size() == 0) {
                //申报状态修改为已申报
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                // The deferred payment service is told about the ids before the rows are saved. If
                // that call throws, the save does not run.
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxTsateDeclareList2Plugin_14", "taxc-tsate-formplugin", new Object[0]));
                billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
                billlist.refresh();
            } else {
                showTip(ResManager.loadKDString("操作失败", "TaxTsateDeclareList2Plugin_15", "taxc-tsate-formplugin", new Object[0]), erros);
            }

        }
    }


    /**
     * 取消申报
     *
     */
    private void cancelDeclare() {

        // Loads the full entity type by primary key, so the entry rows needed for the zzs deferral
        // check are present. The rules apply in this order: audited, then pay status and deferral,
        // then declared, then manual declaration type.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        Object[] pkIds = list.getPrimaryKeyValues();
        DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
            List<String> erros = new ArrayList<>(8);
            for (DynamicObject declare : declares) {
                StringBuilder erro = new StringBuilder(8);
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String declareType = declare.getString("declaretype");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    erro.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_16", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else {
                    boolean deferpayapply;
                    // A type code containing zzs counts as deferred when any entry row has
                    // deferpayapply1 set. Other types read the header flag deferpayapply.
                    if (type.indexOf("zzs") != -1) {
                        DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
                        deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
                    } else {
                        deferpayapply = declare.getBoolean("deferpayapply");
                    }
                    // A row is turned away when its pay status is not payfailed, unpaid, nopay,
                    // yypayfailed or blank, or when it is deferred. For example, paid is refused,
                    // and unpaid with deferral is refused too.
                    if ((!("payfailed".equals(declare.getString("paystatus")) || "unpaid".equals(declare.getString("paystatus")) || "nopay".equals(declare.getString("paystatus")) || "yypayfailed".equals(declare.getString("paystatus")) || StringUtils.isBlank(declare.getString("paystatus"))) || deferpayapply)) {
                        //缴款状态不符或已申请缓缴时不可取消申报
                        erro.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、无需缴款、预约失败或未申请缓缴的数据可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_17", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        erros.add(erro.toString());
                    } else if (!"declared".equals(declare.getString("declarestatus"))) {
                        //已申报状态才能取消申报
                        erro.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_18", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        erros.add(erro.toString());
                    } else if (!"0".equals(declareType)) {
                        erro.append(String.format(ResManager.loadKDString("只有申报方式为手工申报可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_19", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                        erros.add(erro.toString());
                    } else {
                        // Resets the row to its undeclared state: status editing, unpaid, declare
                        // and pay method blank, dates null, and payer and declarer set to 0. A
                        // later manualDeclare can then run again.
                        declare.set("declarestatus", "editing");
                        declare.set("paystatus", "unpaid");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("declaretype", "");
                        declare.set("paytype", "");
                        declare.set("sbrq", null);
                        declare.set("paydate", null);
                        declare.set("payer", 0l);
                        declare.set("declarer", 0l);
                        modifyDynamicObjects.add(declare);
                    }
                }
            }
            if (erros.size() == 0) {
                //申报状态修改为编辑中
                List<Long> ids = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{ids});
                // Sign info is deleted one declaration at a time, before the rows are saved.
                modifyDynamicObjects.forEach(d -> updateSignInfo(d.getString("id")));
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxTsateDeclareList2Plugin_14", "taxc-tsate-formplugin", new Object[0]));
                billlist.getFilterParameter().
                        setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
                billlist.refresh();
            } else {
                showTip(ResManager.loadKDString("操作失败", "TaxTsateDeclareList2Plugin_15", "taxc-tsate-formplugin", new Object[0]), erros);
            }
        }
    }


    /**
     * 手工缴款
     *
     */
    private void manualPay() {
        // A row must be audited, declared, and have a pay status of payfailed, unpaid, yypayfailed
        // or blank. nopay is refused here even though cancelDeclare accepts it.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        Object[] pkIds = list.getPrimaryKeyValues();
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{
                new QFilter("id", QCP.in, pkIds)
        });
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
            List<String> erros = new ArrayList<>(8);
            for (DynamicObject declare : declares) {
                StringBuilder erro = new StringBuilder();
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String payStatus = declare.getString("paystatus");
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    erro.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_20", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else if (!"declared".equals(declare.getString("declarestatus"))) {
                    //已申报状态才能确认缴款
                    erro.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可确认缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_21", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else if (!("payfailed".equals(payStatus) || "unpaid".equals(payStatus) || "yypayfailed".equals(declare.getString("paystatus")) || StringUtils.isBlank(declare.getString("paystatus")))) {
                    erro.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、预约失败的数据可确认缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_22", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    erros.add(erro.toString());
                } else {
                    declare.set("paystatus", "paid");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    // paytype "0" marks a manual payment. cancelPay requires exactly this value.
                    declare.set("paytype", "0");
                    declare.set("paydate", new Date());
                    declare.set("payer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                }
            }
            if (erros.size() == 0) {
                //缴款状态修改为已缴款
                List<Long> ids = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay", new Object[]{ids});
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxTsateDeclareList2Plugin_14", "taxc-tsate-formplugin", new Object[0]));
                billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
                billlist.refresh();
            } else {
                showTip(ResManager.loadKDString("操作失败", "TaxTsateDeclareList2Plugin_15", "taxc-tsate-formplugin", new Object[0]), erros);
            }
        }

    }

    /**
     * 取消缴款
     *
     */
    private void cancelPay() {
        // Only audited rows that are paid and paid manually (paytype "0") can be cancelled. They
        // return to unpaid with the pay method, date and payer cleared, and any failure blocks the
        // whole save.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }
        Object[] pkIds = list.getPrimaryKeyValues();
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{
                new QFilter("id", QCP.in, pkIds)
        });

        List<String> errors = new ArrayList<>(8);
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
            for (DynamicObject declare : declares) {
                StringBuilder erro = new StringBuilder();
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String payType = declare.getString("paytype");
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    erro.append(String.format(ResManager.loadKDString("已审核的申报表才能取消缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_23", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    errors.add(erro.toString());
                } else if (!"paid".equals(declare.getString("paystatus"))) {
                    //缴款成功才能取消缴款
                    erro.append(String.format(ResManager.loadKDString("只有缴款状态为缴款成功的数据可取消缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_24", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    errors.add(erro.toString());
                } else if (!"0".equals(payType)) {
                    erro.append(String.format(ResManager.loadKDString("只有缴款方式为手工缴款的数据可取消缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareList2Plugin_25", "taxc-tsate-formplugin", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    errors.add(erro.toString());
                } else {
                    declare.set("paystatus", "unpaid");
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    declare.set("paytype", "");
                    declare.set("paydate", null);
                    declare.set("payer", 0l);
                    modifyDynamicObjects.add(declare);
                }
            }
            if (errors.size() == 0) {
                //取消缴款,缴款状态修改为未缴款
                List<Long> ids = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{ids});
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxTsateDeclareList2Plugin_14", "taxc-tsate-formplugin", new Object[0]));
                billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
                billlist.refresh();
            } else {
                showTip(ResManager.loadKDString("操作失败", "TaxTsateDeclareList2Plugin_15", "taxc-tsate-formplugin", new Object[0]), errors);
            }
        }
    }

    /**
     * 打开事宜反馈信息中的退税链接
     *
     */
    private void dealSjfkxx() {
        // Uses only the row under the cursor, even when several rows are selected. It reads the
        // first sign info row for that declaration, parses sjfkxx_tag as a JSON map, and opens the
        // taxRefundUrl found under taxRefundRsp.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareList2Plugin_11", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        Object sbbId = billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject[] fkxx = BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), new QFilter[]{
                new QFilter("sbbid", QCP.equals, String.valueOf(sbbId))
        });

        if (fkxx != null && fkxx.length > 0) {
            String sjfkxx = fkxx[0].getString("sjfkxx_tag");
            if (EmptyCheckUtils.isNotEmpty(sjfkxx)) {
                Map<String, Object> returnMap = (Map<String, Object>) JsonUtil.fromJson(sjfkxx, Map.class);
                if (returnMap != null) {
                    Map<String, Object> taxRefundRsp = (Map<String, Object>) returnMap.get("taxRefundRsp");
                    String taxRefundUrl = String.valueOf(taxRefundRsp.get("taxRefundUrl"));
                    this.getView().openUrl(taxRefundUrl);
                }
            }
        }
    }

    /**
     * 打开申报弹窗设置
     *
     * @param declareId 申报表主表id
     */
    private void dealSjtc(Long declareId) {
        // A popup in status INIT opens the form to add a new setting, SELECTED or USED opens it
        // for editing, and any other status or no status shows a tip and stops. packageData shows
        // the entry point only for INIT and SELECTED, because cacheDialogStatus stores only those.
        Map<Long, PoppupStatusEnum> statusMap = TasteDeclarePopupBusiness.querySbPopupStatus(Collections.singletonList(declareId));
        PoppupStatusEnum status = statusMap.get(declareId);

        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);

        if (PoppupStatusEnum.INIT == status) {
            param.setStatus(OperationStatus.ADDNEW);
        } else if (PoppupStatusEnum.SELECTED == status || PoppupStatusEnum.USED == status) {
            param.setStatus(OperationStatus.EDIT);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该申报表不存在弹窗设置，请刷新界面", "TaxTsateDeclareList2Plugin_26", "taxc-tsate-formplugin", new Object[0]));
            return;
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_DIALOG);
        param.setCloseCallBack(closeCallBack);
        param.setFormId("tsate_dynamic_popup_qxy");
        param.getOpenStyle().setShowType(ShowType.Modal);

        customParams.put("sbbid", declareId.toString());
        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }


    /**
     * 查找可与当前通用申报表合并处理的另一张通用申报表
     *
     * @param declare 当前申报表
     */
    private DynamicObject dealTysbb(DynamicObject declare) {
        // Looks for the other general declaration type of the same org: audited, made through a
        // channel (declaretype not "0"), not yet declared, and with its period inside the current
        // one. For example, a current period of January to March matches a counterpart from
        // February to March.
        try {
            if (declare == null) {
                return null;
            }
            DynamicObject org = declare.getDynamicObject("org");
            //所属期起
            Date skssqq = declare.getDate("skssqq");
            //所属期止
            Date skssqz = declare.getDate("skssqz");
            QFilter qFilter = new QFilter("org", QCP.equals, org.getLong("id"));
            QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
            QFilter declareTypeQfilter = new QFilter("declaretype", QCP.not_equals, "0");
            //获取被合并申报类型
            QFilter typeFilter;
            if ("qtsf_fsstysbb".equals(declare.getString("type"))) {
                typeFilter = new QFilter("type", QCP.equals, "qtsf_tysbb");

            } else {
                typeFilter = new QFilter("type", QCP.equals, "qtsf_fsstysbb");
            }
            QFilter skssqqzFilter = new QFilter("skssqq", QCP.large_equals, skssqq).and(new QFilter("skssqz", QCP.less_equals, skssqz));
            QFilter delcareStatusQfilter = new QFilter("declarestatus", QCP.not_equals, "declared");

            DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle(
                    "tcvat_nsrxx",
                    MetadataUtil.getAllFieldString("tcvat_nsrxx"),
                    new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter}
            );
            if (tysbDeclare == null) {
                return null;
            }

            // The counterpart counts only when its channel's number equals the SZYH supplier code.
            // A missing channel, or any other channel, gives null.
            DynamicObject channelObj = CommonInfoUtil.getChannel(tysbDeclare.getLong("id"));
            if (channelObj == null) {
                return null;
            }
            String channelNumber = channelObj.getDynamicObject("declarechannel").getString("number");
            if (!SupplierEnum.SZYH.getCode().equals(channelNumber)) {
                return null;
            }
            return tysbDeclare;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("合并处理失败", "TaxTsateDeclareList2Plugin_27", "taxc-tsate-formplugin", new Object[0]));
            return null;
        }
    }


    /**
     * Finds the task record that matches the declaration's current status and opens its message
     * form only when deallog is non-empty. An empty nsrsbh is passed here, unlike the hyperlink
     * branches. Otherwise a tip asks the user to refresh.
     */
    private void openNotice(Long sbbid) {
        DynamicObject declareMain = QueryServiceHelper.queryOne("tcvat_nsrxx",
                "declarestatus",
                new QFilter[]{
                        new QFilter("id", QCP.equals, sbbid)
                });
        DeclareStatusEnum declareStatus =DeclareStatusEnum.valueOfCode(declareMain.getString("declarestatus"));
        DynamicObject obj=TsateDeclareRecordBusiness.getRecordBySbbid(sbbid,declareStatus);
        if (obj != null) {
            String log=obj.getString("deallog");
            if (kd.bos.util.StringUtils.isNotEmpty(log)) {
                Map<String, Object> customParams = new HashMap();
                customParams.put("channel", this.getPageCache().get("current_channel"));
                customParams.put("nsrsbh","");
                showTargetForm(obj.getLong("id"), "tsate_msg_yjbs", null, customParams, false);
                return;
            }
        }
        this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息，请刷新界面", "TaxTsateDeclareList2Plugin_28", "taxc-tsate-formplugin", new Object[0]));
    }


    /**
     * 根据组织启用的渠道设置按钮显隐
     *
     */
    private void btnSetting(List<Long> orgIds) {
        // Each button starts hidden, and the loop only turns flags from false to true. A button is
        // therefore shown when any org in the filter qualifies, and no later org can hide it
        // again.
        Map<String, Boolean> btnConfig = new HashMap<>(8);
        btnConfig.put(BTN_CANCELYYJK, false);
        btnConfig.put(BTN_YYJK, false);
        btnConfig.put(BTN_REFRESH_ZWY, false);
        btnConfig.put(BTN_SZYH, false);
        btnConfig.put(BTN_UNDO, false);
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        //获取顶层税务机关Id
        Map<Long, Long> orgTopTaxOfficeIds = cfg.getTopTaxofficeId(orgIds);
        for (Map.Entry<Long, Long> item : orgTopTaxOfficeIds.entrySet()) {
            Long orgId = item.getKey();
            Long topTaxOfficeId = item.getValue();
            Set<SupplierEnum> suppliers = cfg.getAllSupplier(orgId);
            //顶层税务机关为浙江且启用了ZWY渠道时，显示预约扣款按钮
            if (TAXOFFICE_ID_ZHEJIANG.equals(topTaxOfficeId) && suppliers.contains(SupplierEnum.ZWY)) {
                btnConfig.put(BTN_CANCELYYJK, true);
                btnConfig.put(BTN_YYJK, true);
            }
            // The labeled break leaves only this block once one supplier supports status sync.
            // After the flag is true, the check is skipped for every remaining org.
            refreshCheck:
            {
                //任一启用渠道支持同步状态时，显示同步状态按钮
                if (!btnConfig.get(BTN_REFRESH_ZWY)) {
                    Set<SupplierEnum> syncStatusSupports = new SyncCancelStatusServiceImpl().getSupportSuppliers();
                    for (SupplierEnum itemSupplier : suppliers) {
                        if (syncStatusSupports.contains(itemSupplier)) {
                            btnConfig.put(BTN_REFRESH_ZWY, true);
                            break refreshCheck;
                        }
                    }
                }
            }
            //启用了SZYH或CLOUDCC渠道时，显示申报管理平台按钮
            if (suppliers.contains(SupplierEnum.SZYH) || suppliers.contains(SupplierEnum.CLOUDCC)) {
                btnConfig.put(BTN_SZYH, true);
            }
            //启用了YZF或GXSJ渠道时，显示撤销按钮
            if (suppliers.contains(SupplierEnum.YZF)
                    || suppliers.contains(SupplierEnum.GXSJ)) {
                btnConfig.put(BTN_UNDO, true);
            }
        }


        Set<String> hidden = new HashSet<>(8);
        Set<String> show = new HashSet<>(8);

        // Splits the flags into one hidden batch and one shown batch, so visibility is set with at
        // most two calls.
        for (Map.Entry<String, Boolean> entry : btnConfig.entrySet()) {
            if (entry.getValue()) {
                show.add(entry.getKey());
            } else {
                hidden.add(entry.getKey());
            }
        }
        if (hidden.size() > 0) {
            this.getView().setVisible(false, hidden.toArray(new String[0]));
        }
        if (show.size() > 0) {
            this.getView().setVisible(true, show.toArray(new String[0]));
        }

    }

    /**
     * 缓存当前页面申报单据中弹窗状态为初始或已选择的单据Id
     *
     * @param declareIds 申报单据Id
     * @return 查询到的弹窗状态数量
     */
    private int cacheDialogStatus(List<Long> declareIds) {
        // Writes the ids as "|id|id|", starting with "|", so that ifCacheExistDialogStatus can
        // match an exact id. Only INIT and SELECTED statuses are stored, but the count returned
        // covers every status found.
        StringBuilder sb = new StringBuilder("|");
        Map<Long, PoppupStatusEnum> dialogDeclareStatus = TasteDeclarePopupBusiness.querySbPopupStatus(declareIds);

        for (Map.Entry<Long, PoppupStatusEnum> kv : dialogDeclareStatus.entrySet()) {
            Long sbbid = kv.getKey();
            PoppupStatusEnum status = kv.getValue();
            if (PoppupStatusEnum.INIT != status && PoppupStatusEnum.SELECTED != status) {
                continue;
            }
            sb.append(sbbid).append("|");
        }
        getPageCache().put("dialogstatus", sb.toString());
        return dialogDeclareStatus.size();
    }

    /**
     * 判断该申报是否存在弹窗设置
     */
    private boolean ifCacheExistDialogStatus(Long declareId) {
        // Matching "|id|" with both delimiters keeps id 12 from matching inside "|123|". It relies
        // on beforePackageData having already written this key.
        String str = getPageCache().get("dialogstatus");
        String compare = "|" + declareId + "|";
        return str.contains(compare);
    }


    /**
     * 缓存存在签约信息的申报表Id
     *
     * @return 签约信息条数
     */
    private int cacheZwySpecialDialog(List<String> declareIds) {
        // Stores the sbbid of each sign info row in the same "|id|" format; an id with several
        // rows appears more than once, which does not change the contains check. The count
        // returned is the number of sign info rows, not the number of declarations.
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", "in", declareIds)};
        DynamicObject[] dyns = BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), filters, "modifytime desc");
        StringBuilder sb = new StringBuilder("|");
        for (DynamicObject dyn : dyns) {
            String sbbid = dyn.getString("sbbid");
            sb.append(sbbid).append("|");
        }
        getPageCache().put("zwydialogstatus", sb.toString());
        return dyns.length;
    }

    /**
     * 判断该申报是否存在签约信息
     */
    private boolean ifCacheExistZwySpecialDialog(String declareId) {
        // Matches "|id|" exactly against the string that cacheZwySpecialDialog wrote for the
        // current page.
        String sbbids = getPageCache().get("zwydialogstatus");
        String compare = "|" + declareId + "|";
        return sbbids.contains(compare);
    }


    /**
     * 计算并缓存各申报表是否存在任务提示信息
     *
     * @return 申报表数量
     */
    private int cacheNoticeFlag(List<Long> declareList) {

        // Flags a declaration when its newest ZLSB record in the execute status that matches its
        // declare status has a non-empty deallog. Statuses with no matching execute status, and
        // declarations without records, are not flagged.
        List<String> declareIds = declareList.stream().map(id -> id + "").collect(Collectors.toList());
        //加载申报数据
        QFilter[] filters0 = new QFilter[]{
                new QFilter("id", QCP.in, declareList),
        };

        DynamicObject[] declares = BusinessDataServiceHelper.load(
                "tsate_declare_query_list",
                "id,type,skssqq,skssqz,bqybtse,billno,billstatus,creator,auditor,modifier,auditdate,createtime,modifytime,ewblxh,nsrsbh,templateid,sshymc,fddbrxm,zcdz,scjydz,khyh,yhzh,registertype,phonenum,yssr,nsrmc,declarestatus,datatype,taxlimit,org,declaretype,paytype,sbrq,paydate,paystatus,attachmentcount,fjss,payer,declarer,taxauthority,riskstatus",
                filters0);


        // Loads the records once for the whole page and then groups them by sbbid, so the loop
        // below does no further queries.
        QFilter filter1 = new QFilter("sbbid", QCP.in, declareIds);
        filter1.and("tasktype", QCP.equals, ExecuteTypeEnums.ZLSB.getId());
        DynamicObject[] records = BusinessDataServiceHelper.load("tsate_declare_record",
                "id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,importlogs,org,skssqq,skssqz,executetype,executestatus,deallog,type,detaillog,detaillog_tag,channel,sbbid,sbqj,piclog,declarechannel,tasktype,taxtype,importlogs.seq,importlogs.logtitle,importlogs.log",
                new QFilter[]{filter1});

        Map<String, List<DynamicObject>> recordsMap = new HashMap<>(64);

        for (DynamicObject recordDyn : records) {
            String sbbid = recordDyn.getString("sbbid");
            List<DynamicObject> declareRecords = recordsMap.computeIfAbsent(sbbid, k -> new ArrayList<>(8));
            declareRecords.add(recordDyn);
        }

        Map<Long, Boolean> declareNoticeFlag = new HashMap<>(64);
        for (DynamicObject declareDyn : declares) {
            Long declareId = declareDyn.getLong("id");
            DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareDyn.getString("declarestatus"));
            ExecuteStatusEnum executeStatus = TsateDeclareRecordBusiness.getExecuteStatusByDeclareStatus(declareStatus);
            if (executeStatus == null) {
                continue;
            }
            List<DynamicObject> declareRecords = recordsMap.get(declareId + "");
            if (declareRecords == null) {
                continue;
            }
            DynamicObject selectRecord = null;
            for (DynamicObject filterDeclareDyn : declareRecords) {
                // The task type is checked again on each record, so only ZLSB records can be
                // selected even though the query already filtered by that task type.
                ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfId(filterDeclareDyn.getLong("tasktype.id"));
                if (ExecuteTypeEnums.ZLSB != executeType) {
                    continue;
                }
                String recordStatus = filterDeclareDyn.getString("executestatus");
                Date createTime = filterDeclareDyn.getDate("createtime");
                if (!executeStatus.getCode().equals(recordStatus)) {
                    continue;
                }
                if (selectRecord == null) {
                    selectRecord = filterDeclareDyn;
                } else {
                    Date selectCreateTime = selectRecord.getDate("createtime");
                    // Only a strictly later createtime replaces the current choice, so when two
                    // records have the same time the first one found is kept.
                    if (selectCreateTime.before(createTime)) {
                        selectRecord = filterDeclareDyn;
                    }
                }
            }
            if (selectRecord != null) {
                String log = selectRecord.getString("deallog");
                declareNoticeFlag.put(declareId, StringUtil.isNotEmpty(log));
            } else {
                declareNoticeFlag.put(declareId, false);
            }
        }


        // Only flagged ids go into the cache string. An id that is missing from it reads as false
        // in getNoticeFlag.
        StringBuilder sb = new StringBuilder("|");
        for (Map.Entry<Long, Boolean> item : declareNoticeFlag.entrySet()) {
            if (item.getValue()) {
                sb.append(item.getKey()).append("|");
            }
        }

        getPageCache().put("noticeflag", sb.toString());

        return declareList.size();
    }

    /**
     * Reads the "|id|" string that cacheNoticeFlag wrote for the current page. packageData uses
     * the result to show or hide the notice action.
     */
    private boolean getNoticeFlag(Long declareId) {
        String cacheIds = this.getPageCache().get("noticeflag");
        String key = "|" + declareId + "|";
        boolean flag=cacheIds.contains(key);
        return flag;
    }


}
