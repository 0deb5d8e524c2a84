/*
 * Drives the tax declaration list: it narrows the list query by template type, permitted
 * organizations and tax-authority subtree, and works out the declare channel from the active
 * filters to decide which toolbar buttons and columns appear. Row operations on tcvat_nsrxx
 * records either change declare and pay status locally (offline declare or pay and their cancels,
 * scheduled-pay setup) or, after a confirm dialog, write task records and submit background jobs
 * (direct declare, direct pay, void, status sync). Several members share state through the page
 * cache: getChannel writes "isshowyyjk" before afterBindData reads it, and "current_channel" is
 * stored there for the validation and confirm steps. The static cacheQFilterMap holds each page's
 * last built filters, so that refreshStatus can query the same rows the list shows. Every batch
 * operation first checks all selected rows and collects one message line per failing row, and it
 * saves nothing when any row fails.
 */
package kd.taxc.tsate.formplugin.declare;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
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
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tsate.common.constant.TemplateTypeConstant;
import kd.taxc.tsate.common.model.request.DeclareRequestModel;
import kd.taxc.tsate.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.event.DeclareMainStatusChangedEventBusiness;
import kd.taxc.tsate.common.constant.DeclareConstant;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.OrgUtils;
import kd.taxc.tsate.common.util.PageShowCommon;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.enums.ButtonShowEnums;
import kd.taxc.tsate.formplugin.enums.DeclareMsgEnums;
import kd.taxc.tsate.common.util.JobUtils;

/**
 * List plugin for the declaration query list; it also acts as the F7 listener that beforeF7Select
 * registers on the filter container.
 */
public class TaxTsateDeclareListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    private static Log LOGGER = LogFactory.getLog(TaxTsateDeclareListPlugin.class);
    /**
     * Key under which the clicked row's organization id is put into customParams; showDeclarePage
     * and showCcxwsDeclarePage read it back with this key and parse it as a long.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORG_KEY = "org.id";
    private static final String ORGNAME_KEY = "orgname";
    private static final String DIRECT_DECLARE = "directdeclare";
	private static final String DIRECT_PAY = "fastpay";
	private static final String VIEWFLOWCHART = "viewflowchart";

    /**
     * Prefix for filterCache keys; the full key appends the template type list's toString, so the
     * key changes whenever getTemplateTypeList returns a different list.
     */
    private static final String QFILTER_CACHE_PREFIX = "QFilter";

    private static final String APPLY = "apply";

    //取消申报
	private static final String CANCELAPPLY = "cancelapply";
    //确认缴款
    private static final String PAY = "pay";
	//同步状态
	private static final String TBZT = "refreshstatus";
	//取消缴款
	private static final String CANCELPAY = "cancelpay";
	//导入
	private static final String IMPORT = "import";
	//刷新
	private static final String REFRESH = "refresh";
	//预约缴款
	private static final String YYJK = "yyjk";
	//取消预约缴款
	private static final String CANCELYYJK = "cancelyyjk";
	//办税提醒
	private static final String NOTICEFLAG = "notice";
	//作废
	private static final String UNDO = "undo";
	//申报表主表上模板类型字段
	private static final String TYPE = "type";

    /**
     * Name of the main entity's organization field, resolved lazily by getOrgField on the first
     * setFilter; it is per plugin instance and stays null if no matching property exists.
     */
    private String orgField = null;

    /**
     * Static and shared by every page that uses this plugin; here it is only read, with
     * QFILTER_CACHE_PREFIX plus the template list as key, to reset the list's filter parameter on
     * refresh and after operations.
     */
    private static final Map<String,QFilter> filterCache = new HashMap<>(16);
    
    private static final String TCRET_DECLARE_MAIN = "tcret_declare_main";
	public static final String SUBMITDATA = "submitdata";

    /**
     * Last filter list built by setFilter, keyed by page id; refreshStatus reuses it to restrict
     * its query to what the page shows, and pageRelease removes the entry so the static map does
     * not keep entries for closed pages.
     */
    private static Map<String, Object> cacheQFilterMap = new ConcurrentHashMap<>(16);

    /**
     * Joins the per-row failure messages; dealMessage splits on the same separator to count them,
     * so both sides must keep using the platform line separator.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

	/**
	 * Template types whose period hyperlink opens the tcvvt_mainpage form instead of a declaration
	 * page.
	 */
	private static final String[] TCVVT_FORMS = {"FR0001","FR0002","FR0003","FR0004"};

	/**
	 * Operate key of the button that opens the SSO platform; afterBindData hides the button with
	 * this key for the ZWY channel.
	 */
	public static final String SZYHPLATFORM = "szyhplatform";
	/**
	 * Page cache key for the resolved default tax authority id, filled by getDefaultTaxorgan so
	 * that the lookup runs once per page.
	 */
	public static final String CACHE_DEFAULT_TAX_ORGAN = "CACHE_DEFAULT_TAX_ORGAN";

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Item clicks from both the main toolbar and the "sjfk" operation column reach itemClick.
        this.addItemClickListeners("toolbarap");
	    this.addItemClickListeners("sjfk");
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Drops this page's filters from the static map; without this the map keeps one entry per
        // page ever opened.
        cacheQFilterMap.remove(getPageCache().getPageId());
    }

    /**
     * 按申报渠道设置按钮可见性
     */
    @Override
    public void afterBindData(EventObject e) {
    	// getChannel only ever writes "1" into this key and never clears it, so it is removed
    	// first; otherwise a value from an earlier filter would keep the prepay buttons visible
    	// after the filter changed.
    	this.getPageCache().remove("isshowyyjk");
        // Besides returning the channel number, this call may set "isshowyyjk" in the page cache,
        // which the ZWY branch just below reads.
        String channel = getChannel();
        if (StringUtils.isNotBlank(channel)) {
            // The ZWY channel uses a fixed button set; the prepay and cancel-prepay buttons show
            // only when getChannel found a base config whose region is "zhejiang".
            if (StringUtils.equals(channel, SupplierEnum.ZWY.getCode())) {
            	if (StringUtils.equals("1", getPageCache().get("isshowyyjk"))) {
    				this.getView().setVisible(Boolean.TRUE, "directdeclare", "fastpay", "refreshstatus", "yyjk", "cancelyyjk");
    				this.getView().setVisible(Boolean.FALSE, "submitdata", "szyhplatform");
				} else {
    				this.getView().setVisible(Boolean.TRUE, "directdeclare", "fastpay", "refreshstatus");
	    			this.getView().setVisible(Boolean.FALSE, "submitdata", "szyhplatform", "yyjk", "cancelyyjk");
				}
            } else {
                // Other channels take both button lists from ButtonShowEnums; the hide list is
                // applied before the show list, so a key that appears in both ends up visible.
                this.getView().setVisible(Boolean.FALSE, ButtonShowEnums.getButtonsByChannel(channel, Boolean.FALSE).split(","));
                this.getView().setVisible(Boolean.TRUE, ButtonShowEnums.getButtonsByChannel(channel, Boolean.TRUE).split(","));
            }
        } else {
            // With no channel resolved, only the default hide list is applied and nothing is
            // explicitly shown.
            this.getView().setVisible(Boolean.FALSE, ButtonShowEnums.getButtonsByChannel("default", Boolean.FALSE).split(","));
        }
        // Stored even when null; directDeclare, validateDeclareData, dealDirectDeclareConfirm and
        // the task-record popups read the channel from here instead of resolving it again.
        this.getPageCache().put("current_channel", channel);
    }

    private String getChannel() {
        // Resolves the channel from the list's current filters: a tax authority id comes from the
        // id filter, or from a name filter looked up in bastax_taxorgan, and is combined with the
        // first selected template type. With no control filters at all it falls back to the
        // default tax authority and the "zzsybnsr" type.
        ControlFilters controlFilters = this.getControlFilters();
        String channel = null;
        if (controlFilters != null && controlFilters.getFilters() != null) {
            ControlFilter typeFilter = controlFilters.getFilters().get(TYPE),
                    taxOrganFilter = controlFilters.getFilters().get("taxauthority.id");
            String taxOrganId = null;
            if (taxOrganFilter != null && !CollectionUtils.isEmpty(taxOrganFilter.getValue())) {
                // Only the first selected tax authority is used, even if the filter holds several
                // ids.
                taxOrganId = (String) taxOrganFilter.getValue().get(0);
            } else {
                taxOrganFilter = controlFilters.getFilters().get("taxauthority.name");
                if (taxOrganFilter != null) {
                    // The name is matched exactly and queryOne returns a single row, so with
                    // duplicate names whichever row comes back supplies the id.
                    DynamicObject obj = QueryServiceHelper.queryOne("bastax_taxorgan", "id", new QFilter[]{new QFilter("name", "=", taxOrganFilter.getValue().get(0))});
                    if (obj != null) {
                        taxOrganId = obj.getString("id");
                    }
                }
            }
            // A type filter and a resolved tax authority are both required; selecting a type alone
            // leaves the channel null.
            if (typeFilter != null && taxOrganFilter != null && EmptyCheckUtils.isNotEmpty(taxOrganId)) {
                DynamicObject channelObj = getChannel(taxOrganId, (String) typeFilter.getValue().get(0));
                if (channelObj != null) {
                    channel = channelObj.getString("number");
                    // Only for the ZWY channel, the base config for this tax authority and channel
                    // decides whether the prepay buttons are offered.
                    if (SupplierEnum.ZWY.getCode().equals(channelObj.getString("number"))) {
                        QFilter baseFilter = new QFilter("taxorgan", "=", Long.valueOf(taxOrganId)).and(new QFilter("declarechannel", "=", Long.valueOf(channelObj.getLong("id"))));
                        DynamicObject baseObj = QueryServiceHelper.queryOne("tsate_declare_base", "xzqh,isspecial", new QFilter[]{baseFilter});
                        // A region value of "zhejiang" is the single case that sets the flag; any
                        // other region, or no base config, leaves it unset.
                        if (baseObj != null && "zhejiang".equals(baseObj.getString("xzqh"))) {
                            this.getPageCache().put("isshowyyjk", "1");
                        }
                    }
                }
            }
        } else {
            // Used when the list has no control filters yet, for example on the first bind; the
            // default tax authority comes from the current organization's tax office.
            String defaultTaxorgan = getDefaultTaxorgan();
            if (EmptyCheckUtils.isNotEmpty(defaultTaxorgan)) {
                DynamicObject channelObj = getChannel(defaultTaxorgan, "zzsybnsr");
                if (channelObj != null) {
                    channel = channelObj.getString("number");
                }
            }
        }
        return channel;
    }

    /**
     * 设置列表过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Cleared first and written back at the end, so after each call the map holds exactly the
        // filter list built by this call.
        cacheQFilterMap.remove(getPageCache().getPageId());

        super.setFilter(e);
        // Called for its side effect: orgField must be set before the custom-filter loop below
        // builds "orgField." prefixes from it.
        getOrgField();
	    // The serialized custom filter is a list of maps whose "FieldName" and "Value" entries are
	    // lists; the first entry whose first field name starts with the org field becomes an "in"
	    // filter on that field.
	    String customfilterSer = this.getPageCache().get("customfilter");
	    QFilter qFilter = null;
	    if (customfilterSer != null) {
		    List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) SerializationUtils.fromJsonString(customfilterSer, List.class);
		    for (Map<String, List<Object>> customFiter : customfilter) {
			    List<Object> fieldNames = customFiter.get("FieldName");
			    if (!CollectionUtils.isEmpty(fieldNames) && fieldNames.get(0).toString().startsWith(orgField + ".")) {
					List<Object> orgIds = customFiter.get("Value");
					if (!CollectionUtils.isEmpty(orgIds)) {
						// Blank values are dropped before parsing. For example, Value ["101", "",
						// "202"] on field "org.id" becomes org in [101, 202]; a non-numeric value
						// would make Long.parseLong throw.
						List<Long> orgs = orgIds.stream().filter(o -> StringUtils.isNotBlank(o)).map(o -> Long.parseLong(String.valueOf(o))).collect(Collectors.toList());
						if (!CollectionUtils.isEmpty(orgs)) {
							qFilter = new QFilter(orgField, "in", orgs);
						}
					}
					// The loop stops at the first organization entry even when it produced no ids,
					// so later organization entries are never read.
					break;
			    }
		    }
		    if (qFilter != null) {
				// Added to the event's filters so the recombine loop below sees it, marks
				// isHasOrg, and the permission filter is not also applied.
				e.getQFilters().add(qFilter);
		    }
	    }
    	List<QFilter> resultFilter = new ArrayList<>();
        //增加过滤条件
        boolean isHasOrg = false;
        boolean isHasType = false;
        if (!CollectionUtils.isEmpty(e.getQFilters())) {
            for (QFilter eQFilter : e.getQFilters()) {
                // recombine splits a compound filter into its parts, so each condition is checked
                // separately even when it came joined with others.
                List<QFilter> qFilters = eQFilter.recombine();
                for (QFilter filter : qFilters) {
                	//处理所属期起止
		            if ("skssqq".equals(filter.getProperty())){
						// An upper bound typed on the period start is moved to the period end:
						// skssqq < X becomes skssqz < X, so a record is kept only when its whole
						// period ends before X. Other operators on skssqq pass through unchanged.
						if ("<".equals(filter.getCP())) {
							resultFilter.add(new QFilter("skssqz", filter.getCP(), filter.getValue()));
						} else {
							resultFilter.add(filter);
						}
		            } else if (filter.getProperty().startsWith("taxauthority.")) {
						// An equality filter on one tax authority is widened to that authority and
						// all its descendants. For example, id 5 with child 7 and grandchild 9
						// becomes id in [5, 7, 9]; a filter that is already "in" is left as is.
						if (filter.getProperty().equals("taxauthority.id")) {
							if (!filter.getCP().equals("in")) {
								List<Long> ids = new ArrayList<>();
								// The cast assumes the filter value is a Long, which holds for an
								// id equality filter from the filter panel.
								getChildTaxauthorityById(ids, (Long) filter.getValue());
								filter.__setCP("in");
								filter.__setValue(ids);
							}
						} else if (filter.getProperty().equals("taxauthority.name")) {
							// Same widening by name: the name plus every descendant's name found
							// through parent.name.
							if (!filter.getCP().equals("in")) {
								List<String> names = new ArrayList<>();
								getChildTaxauthorityByName(names, (String) filter.getValue());
								filter.__setCP("in");
								filter.__setValue(names);
							}
						}
						resultFilter.add(filter);
					} else {
		            	// A filter on the organization field means the user chose organizations,
		            	// so the permission-based organization filter below is skipped.
		            	if (filter.getProperty().startsWith(orgField)) {
			                isHasOrg = true;
		                } else if (filter.getProperty().equals(TYPE)) {
			                isHasType = true;
		                }
						resultFilter.add(filter);
		            }
                }
	        }
            //没有类型过滤时，默认按模板类型过滤
	        if (!isHasType) {
		        resultFilter.add(new QFilter(TYPE, "in", getTemplateTypeList()));
	        }
        } else {
        	//没有过滤条件时，默认按模板类型过滤
	        resultFilter.add(new QFilter(TYPE, "in", getTemplateTypeList()));
        }
        //按有权限的组织过滤
        List<Long> orgIds = getOrgListHasPermission();
        if (!CollectionUtils.isEmpty(resultFilter)) {
            // An organization filter the user chose takes precedence over the permission list; the
            // two are never applied together.
            if (!isHasOrg && !CollectionUtils.isEmpty(orgIds)) {
                resultFilter.add(new QFilter(orgField, "in", orgIds));
            }
        } else {
            if (!CollectionUtils.isEmpty(orgIds)) {
	            resultFilter.add(new QFilter(orgField, "in", orgIds));
            }
        }

	    // The event's filters are replaced wholesale by the rebuilt list, so conditions that were
	    // rewritten or added above take effect and no original copies remain.
	    e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);

        // Stores the very list the event now holds, so refreshStatus sees exactly what the list
        // query used.
        cacheQFilterMap.put(getPageCache().getPageId(), e.getQFilters());

    }

    /**
     * 查询面板初始值
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Fills the filter panel: the type combo lists this app's templates with captions from
        // nsrtypemap, and the tax authority combo lists top-level authorities with the default one
        // placed first.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
	    List<String> templates = getTemplateTypeList();
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for (String template : templates) {
            ComboItem item = new ComboItem();
            item.setValue(template);
            item.setCaption(new LocaleString(TemplateTypeConstant.getNsrtypemap().get(template)));
            combos.add(item);
        }
		List<ComboItem> taxOrganComboItem = getTaxOrganComboItem();
        for (FilterColumn column : filterColumnList) {
        	if (TYPE.equals(column.getFieldName())) {
		        CommonFilterColumn typeColumn = (CommonFilterColumn) column;
				// A "querytype" custom parameter from the opener makes the type filter mandatory
				// and preselects it; it is applied even if no combo items were built.
				String querytype = (String) customParams.get("querytype");
				if (!StringUtils.isEmpty(querytype)){
					typeColumn.setMustInput(true);
					typeColumn.setDefaultValue(querytype);
				}
		        if (!CollectionUtils.isEmpty(combos)) {
			        // Without querytype the preselected type is "zzsybnsr", the same type
			        // getChannel uses as its fallback.
			        if (StringUtils.isEmpty(querytype)) {
				        typeColumn.setDefaultValue("zzsybnsr");
			        }
			        typeColumn.setComboItems(combos);
		        }
	        } else if (column.getFieldName().startsWith("taxauthority.")) {
		        CommonFilterColumn taxOrganColumn = (CommonFilterColumn) column;
		        if (!CollectionUtils.isEmpty(taxOrganComboItem)) {
			        // Index 0 is the default tax authority, because getTaxOrganComboItem swaps it
			        // to the front.
			        taxOrganColumn.setDefaultValues(new Object[]{taxOrganComboItem.get(0).getValue()});
			        taxOrganColumn.setComboItems(taxOrganComboItem);
		        }
            }
        }
        // Scheme filter columns get the same combo items as the common ones but no default for the
        // type.
        for (FilterColumn column : schemeColumnList) {
            if (TYPE.equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
            } else if (column.getFieldName().startsWith("taxauthority.")) {
	            SchemeFilterColumn taxOrganColumn = (SchemeFilterColumn) column;
				if (!CollectionUtils.isEmpty(taxOrganComboItem)) {
		            taxOrganColumn.setDefaultValues(new Object[]{taxOrganComboItem.get(0).getValue()});
		            taxOrganColumn.setComboItems(taxOrganComboItem);
	            }
            }
        }
        //设置默认过滤
	    QFilter typeFilter = new QFilter(TYPE, "in", templates);
	    BillList billlist = this.getControl("billlistap");
	    billlist.getFilterParameter().setFilter(typeFilter);

    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // The tax authority picker offers only top-level authorities (parent null or 0); setFilter
        // later widens the choice to the whole subtree.
        if ("bastax_taxorgan".equals(args.getRefEntityId())) {
            QFilter q = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
            args.getCustomQFilters().add(q);
        }
    }

    /**
     * 过滤作废数据
     * @param args
     */
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
		// Wraps the list data provider so every query it builds also requires billstatus "C",
		// keeping records in other bill statuses out of the list.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public List<QFilter> getQFilters() {
				List<QFilter> qFilters = super.getQFilters();
				qFilters.add(new QFilter("billstatus", "=", "C"));
				super.setQFilters(qFilters);
				return qFilters;
			}
		});
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh resets the filter parameter, clears the selection and reloads, then
        // refreshStatus submits sync jobs for records whose direct declare or pay is still
        // running.
        if ("refresh".equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
            billlist.clearSelection();
            billlist.refresh();
            refreshStatus();
        } else if (VIEWFLOWCHART.equals(evt.getItemKey())) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // The flowchart viewer takes one bill id, so exactly one row must be selected.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录", "TaxTsateDeclareListPlugin_13", "taxc-tsate-formplugin"));
                return;
            } else if (list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作"
                        , "TaxTsateDeclareListPlugin_14", "taxc-tsate-formplugin"));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wf_viewflowchart");
            showParameter.setClientParam("billId", list.get(0).getPrimaryKeyValue().toString());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("sbpz".equals(evt.getItemKey())) {
			PageShowCommon.showBillList(ShowType.MainNewTabPage, "tsate_sbpz_admin", this.getView(), null);
		} else if ("refreshstatus".equals(evt.getItemKey())){
            cancelStatus();
            BillList billlist = this.getControl("billlistap");
            billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    /**
     * 操作成功后按操作处理
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

    	OperationResult result = args.getOperationResult();
    	// Follow-up work runs only when the platform operation returned a successful result;
    	// otherwise nothing here runs.
    	if (null != result){
    		if (result.isSuccess()) {
			    if (APPLY.equals(args.getOperateKey())) {
				    manualDeclare();
			    } else if (CANCELAPPLY.equals(args.getOperateKey())) {
				    cancelDeclare();
			    } else if (PAY.equals(args.getOperateKey())) {
				    manualPay();
			    } else if (CANCELPAY.equals(args.getOperateKey())) {
				    cancelPay();
			    } else if (DIRECT_DECLARE.equals(args.getOperateKey()) || SUBMITDATA.equals(args.getOperateKey())) {
				    directDeclare();
			    } else if (DIRECT_PAY.equals(args.getOperateKey())) {
				    directPay(args);
			    } else if (UNDO.equals(args.getOperateKey())) {
				    undo(args);
			    } else if (SZYHPLATFORM.equals(args.getOperateKey())) {
				    redirectSzyhPlatform();
			    } else if ("sjfk".equals(args.getOperateKey())) {
				    dealSjfkxx();
			    } else if (YYJK.equals(args.getOperateKey())) {
				    confirmPayDate();
			    } else if (CANCELYYJK.equals(args.getOperateKey())) {
				    // Cancelling a prepay needs a selection: every selected row must have pay type
				    // "2" (prepay) and declare status editing or declarefailed, or nothing is
				    // saved.
				    BillList billlist = this.getControl("billlistap");
				    ListSelectedRowCollection list = billlist.getSelectedRows();
				    if (list == null || list.isEmpty()) {
					    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
					    return;
				    }
				    StringBuilder message = new StringBuilder();
				    List<Map<String, String>> changeData = new ArrayList<>();
				    // Loads every field, so that copyData has a full before-image for the
				    // status-change event.
				    DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
				    for (DynamicObject declare : declares){
					    DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
					    DynamicObject org = declare.getDynamicObject("org");
					    String type = declare.getString("type");
					    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
					    String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
							    skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
					    //申报表的缴款方式为预约缴款才能操作取消预约
					    if (!"2".equals(declare.getString("paytype"))) {
						    message.append(String.format(ResManager.loadKDString("只有缴款方式为预约缴款的才能取消预约: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_80", "taxc-tsate-formplugin"),
								    org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
						    //申报表的申报状态等于未申报或申报失败才能操作取消预约缴款设置。
					    } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
						    message.append(String.format(ResManager.loadKDString("只有申报状态等于未申报、申报失败，才能取消预约缴款设置: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_81", "taxc-tsate-formplugin"),
								    org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
					    } else {
						    // Clears pay type, date and payer and resets pay status to unpaid;
						    // buildEventData compares this state with the copy made above.
						    declare.set("paystatus", "unpaid");
						    declare.set("modifytime", new Date());
						    declare.set("modifier", RequestContext.get().getUserId());
						    declare.set("paytype", "");
						    declare.set("paydate", null);
						    declare.set("payer", 0L);
						    changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
					    }
				    }
				    if (StringUtils.isNotBlank(message.toString())) {
					    dealMessage(message);
				    }else{
					    // Saves every loaded record; reaching this branch means all of them passed
					    // and were changed above.
					    SaveServiceHelper.save(declares);
					    DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
					    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaxTsateDeclareListPlugin_63", "taxc-tsate-formplugin"));
					    billlist.refresh();
				    }
			    } else if (NOTICEFLAG.equals(args.getOperateKey())) {
				    BillList billlist = this.getControl("billlistap");
				    // The notice column acts on the current row, and the cast assumes its primary
				    // key is a Long.
				    ListSelectedRow listSelectedRow = billlist.getCurrentSelectedRowInfo();
				    Object primaryKey = listSelectedRow.getPrimaryKeyValue();
				    Long sbbid = (Long) primaryKey;
				    openNotice(sbbid);
			    }
		    }
    	}


    }




	private void confirmPayDate() {
		// Checks the selection and then opens the pay-date dialog; the chosen date is applied
		// later in closedCallBack under action id "payDateConfirm".
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
		for (DynamicObject declare : declares){
			DynamicObject org = declare.getDynamicObject("org");
			String type = declare.getString("type");
			String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			// Only records that are not declared yet, or whose declare failed, may take a prepay
			// date.
			if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
				message.append(String.format(ResManager.loadKDString("只有未申报、申报失败的数据才能预约缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_82", "taxc-tsate-formplugin"),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else {
				BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
				// ZERO.compareTo(x) >= 0 means x <= 0, so a tax due of 0 or a refund is rejected
				// and 0.01 passes.
				if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
					message.append(String.format(ResManager.loadKDString("本期应补（退）税额大于0才能预约缴款: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_99", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				}
			}
		}
		if (StringUtils.isNotBlank(message.toString())) {
			dealMessage(message);
		} else {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("tsate_paydate_confirm");
			param.getOpenStyle().setShowType(ShowType.NonModal);
			// The action id ties the dialog's return value to the "payDateConfirm" branch of
			// closedCallBack.
			CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
			param.setCloseCallBack(closeCallBack);
			this.getView().showForm(param);
		}
	}

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Loads the clicked record once and branches on the clicked field; each branch cancels the
        // default link action before opening its own form.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_nsrxx");
        DynamicObject org = object.getDynamicObject("org");
        if ("skssqq".equals(args.getHyperLinkClickEvent().getFieldName())) {
	        args.setCancel(true);
			String type = object.getString("type");
	        Map<String, Object> customParams = new HashMap<>(4);
	        // Property-and-behavior tax rows open their own page, types in TCVVT_FORMS open the
	        // financial-report page, and every other type opens a declaration page looked up
	        // through TemplateEnum.
	        if ("ccxws".equals(type)) {
		        args.setCancel(true);
		        dealCcxwsDeclarePage(currentSelectedRowInfo, object, customParams);
	        } else if (Arrays.asList(TCVVT_FORMS).contains(type)) {
		        args.setCancel(true);
		        dealTcvvtDeclarePage(currentSelectedRowInfo, customParams);
	        } else {
	            dealDeclarePage(object, type, customParams);
			}
        } else if ("org_name".equals(args.getHyperLinkClickEvent().getFieldName())) {
        	//是否存在组织配置的权限
			args.setCancel(true);
			// When the user lacks permission on all organizations, the row's organization must be
			// in the permitted list for the config menu; the permission item id is passed through
			// as is.
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(),
					"tsate_declare_config", "47150e89000000ac");
			if (!EmptyCheckUtils.isEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
				List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
				if (!orgList.contains(org.getLong("id"))) {
					this.getView().showTipNotification(ResManager.loadKDString("所选条目组织无目标菜单的权限，请联系管理员。", "TaxTsateDeclareListPlugin_62", "taxc-tsate-formplugin"));
					return;
				}
			}
			// Opens the declare config of the row's organization read-only, and does nothing when
			// that organization has no config.
			DynamicObject obj = QueryServiceHelper.queryOne("tsate_declare_config", "id", new QFilter[]{new QFilter("org", "=", org.getLong("id"))});
        	if (obj != null) {
		        showTargetForm(obj.getLong("id"), "tsate_declare_config", null, null);
	        }
        } else if ("declarestatus".equals(args.getHyperLinkClickEvent().getFieldName())){
			//点击申报状态时打开最近一条失败记录的任务提醒
	        args.setCancel(true);
	        Object primaryKeyValue = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
	        DynamicObject obs = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcvat_nsrxx");
			if (null != obs) {
				// Execute status "3" records, newest first by createtime; only the most recent one
				// is opened.
				DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id",
								new QFilter[]{new QFilter("sbbid", "=", obs.getString("id")).and("executestatus", "=", "3")},
								"createtime desc");
				if (!CollectionUtils.isEmpty(objs)) {
					Map<String, Object> customParams = new HashMap<>();
					// The popup form receives the channel cached by afterBindData plus the
					// taxpayer id.
					customParams.put("channel", this.getPageCache().get("current_channel"));
					customParams.put("nsrsbh", obs.getString("nsrsbh"));
					showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息", "TaxTsateDeclareListPlugin_112", "taxc-tsate-formplugin"));
				}

			}



        } else if ("attachmentcount".equals(args.getHyperLinkClickEvent().getFieldName())){
			//校验查看附件权限后打开附件管理
	        args.setCancel(true);
			long userId = Long.parseLong(RequestContext.get().getUserId());
	        Long orgId = org.getLong("id");
		    String appId = AppMetadataCache.getAppInfo("tsate").getId();
			// The check returns 1 when the user may view attachments for that organization; any
			// other value stops here with an error notification.
			int i = PermissionServiceHelper.checkPermission(userId, orgId, appId, "tsate_declare_query_list", "1ZN3QJWK9QBE");
			if (i != 1) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("您没有组织“%s”的查看附件的功能权限，请联系管理员。", 
						"TaxTsateDeclareListPlugin_65", "taxc-tsate-formplugin"), org.getString("name")));
				return;
			}
		    String caption = ResManager.loadKDString("附件管理", "TaxTsateDeclareListPlugin_47", "taxc-tsate-formplugin");
			// Opens the attachment manager on the declaration query list bill with the row's
			// primary key and a localized caption.
			showTargetForm((Long)currentSelectedRowInfo.getPrimaryKeyValue(), "tsate_declare_query_list", caption, null);
        } else if ("paystatus".equals(args.getHyperLinkClickEvent().getFieldName())){
			//缴款失败或预约失败时点击打开最近一条失败记录的任务提醒
			args.setCancel(true);
			Object primaryKeyValue = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
			DynamicObject obs = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcvat_nsrxx");
			// The pay status link acts only on payfailed or yypayfailed; packageData removes the
			// link for other statuses, and this check repeats that rule.
			if (null != obs && ("payfailed".equals(obs.get("paystatus")) || "yypayfailed".equals(obs.get("paystatus")))) {
				DynamicObjectCollection objs = QueryServiceHelper.query("tsate_declare_record", "id",
						new QFilter[]{new QFilter("sbbid", "=", obs.getString("id")).and("executestatus", "=", "3")},
						"createtime desc");
				if (!CollectionUtils.isEmpty(objs)) {
					Map<String, Object> customParams = new HashMap<>();
					customParams.put("channel", this.getPageCache().get("current_channel"));
					customParams.put("nsrsbh", obs.getString("nsrsbh"));
					showTargetForm(objs.get(0).getLong("id"), "tsate_msg_yjbs", null, customParams);
				}

			}
		} else if ("riskstatus".equals(args.getFieldName())) {
			// Risk status opens the shared risk dialog for the row; packageData already removed
			// the link when risk status is "0".
			args.setCancel(true);
			DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
		}
	}

	private void dealCcxwsDeclarePage(ListSelectedRow currentSelectedRowInfo, DynamicObject object, Map<String, Object> customParams) {
		//以查看模式打开财产和行为税申报表
		DynamicObject ccxwsObj = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcret_query_report");
		DynamicObject object2 = QueryServiceHelper.queryOne("tcret_declare_main", "id,declaredate,billno,taxauthority", new QFilter[]{new QFilter("sbbid", "=", currentSelectedRowInfo.getPrimaryKeyValue())});
		FormShowParameter param = new FormShowParameter();
		customParams.put("sbbid", object.getString("id"));
		customParams.put("orgid", ccxwsObj.getDynamicObject("org").getString("id"));
		customParams.put("orgname", ccxwsObj.getDynamicObject("org").getString("name"));
		customParams.put("declaredate", object2.getDate("declaredate"));
		customParams.put("billno", object2.get("billno"));
		customParams.put("taxauthority", object2.getLong("taxauthority"));
		customParams.put("maindataid", object2.getLong("id"));
		customParams.put("type", "ccxws");
		customParams.put("templatetype", "ccxws");
		// Both period start and period end are set from the declare date, so this page receives a
		// single-day period.
		customParams.put("skssqq", DateUtils.format(object2.getDate("declaredate"), "yyyy-MM-dd"));
		customParams.put("skssqz", DateUtils.format(object2.getDate("declaredate"), "yyyy-MM-dd"));
		//查看模式
		customParams.put("readonly", Boolean.TRUE);
		//判断是否从申报列表点击跳转过去的
		customParams.put("from", "history");
		customParams.put("modifytime",object.getDate("modifytime"));
		String billstatus = object.getString("billstatus");
		String declarestatus = object.getString("declarestatus");
		String dataType = object.getString("datatype");
		customParams.put("datatype", dataType);
		// The caller's new FormShowParameter is passed in, and showCcxwsDeclarePage fills its form
		// id.
		showCcxwsDeclarePage("ccxws", param, customParams, billstatus, declarestatus, dataType, object);
	}

	private void dealDeclarePage(DynamicObject object, String type, Map<String, Object> customParams) {
		customParams.put("sbbid", object.getString("id"));
		customParams.put("billno",object.getString("billno"));
		customParams.put("orgid", object.getDynamicObject("org").getString("id"));
		customParams.put("taxorg", object.getDynamicObject("org").getString("id"));
		customParams.put("orgname", object.getDynamicObject("org").getString("name"));
		Date skssqq = object.getDate("skssqq");
		Date skssqz = object.getDate("skssqz");
		customParams.put("type", type);
		customParams.put("templatetype", type);
		customParams.put("taxPayerType", type);
		// A "month" tax limit maps to "aysb" and any other value to "ajsb".
		customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
		customParams.put("tcrettype",object.getString( "tcrettype"));
		customParams.put("apanage",object.getString("apanage"));
		String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
		customParams.put("skssqq", startDate);
		customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
		customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
		// The first seven characters of the "yyyy-MM-dd" start date, that is the year and month
		// part.
		customParams.put("taxperiod", startDate.substring(0, 7));
		customParams.put("readonly", Boolean.TRUE);
		//判断是否从申报列表点击跳转过去的
		customParams.put("from", "history");
		customParams.put("modifytime",object.getDate("modifytime"));
		String declarestatus = object.getString("declarestatus");
		String dataType = object.getString("datatype");
		customParams.put("datatype", dataType);
		showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, object);
	}

	private void dealTcvvtDeclarePage(ListSelectedRow currentSelectedRowInfo, Map<String, Object> customParams) {
    	//判断是否拥有“编制财务报表”的功能权限
		DynamicObject clickedDynamicObject = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_nsrxx");
		customParams.put("orgid", clickedDynamicObject.getDynamicObject("org").getString("id"));
		customParams.put("skssqq", DateUtils.format(clickedDynamicObject.getDate("skssqq"), "yyyy-MM-dd"));
		customParams.put("skssqz", DateUtils.format(clickedDynamicObject.getDate("skssqz"), "yyyy-MM-dd"));
		String taxLimit = clickedDynamicObject.getString("taxlimit");
		// getReportType maps season, year or month to a report code; any other limit gives a
		// single space.
		String reportType = getReportType(taxLimit);
		customParams.put("reporttype", reportType);
		customParams.put("isHyperLinkClick", "Y");
		FormShowParameter param = new FormShowParameter();
		param.setFormId("tcvvt_mainpage");
		param.setParentPageId(this.getView().getPageId());
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The app id comes from the current form's show parameter, so the permission check runs
		// against the app this list was opened from.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		long orgId = clickedDynamicObject.getDynamicObject("org").getLong("id");
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appid = AppMetadataCache.getAppInfo(appNumber).getId();
        int checkPermission = PermissionServiceHelper.checkPermission(userId, orgId, appid, "tcvvt_mainpage", "47150e89000000ac");
		// Only a result of 0 blocks the page; any other value opens it.
		if (checkPermission == 0){
			this.getView().showErrorNotification(ResManager.loadKDString("该组织无\"编制财务报表\"的查询权限，请联系管理员。", "TaxTsateDeclareListPlugin_67", "taxc-tcvvt-formplugin"));
			return;
		}
		this.getView().showForm(param);
	}


    /**
     * 构建数据
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
	    // Runs per cell: the first part sets which columns of this row are non-links, and the
	    // column-key branches then format the cell being packaged.
	    DynamicObject data = (DynamicObject) e.getRowData();
	    String declarestatus = data.getString("declarestatus");
	    String paystatus = data.getString("paystatus");
	    //无链接按钮
	    List<String> nolinks = new ArrayList<>(12);
	    // Declare status is a link only when it is declarefailed, which is the case
	    // billListHyperLinkClick handles.
	    if (!StringUtils.equals("declarefailed", declarestatus)) {
	        nolinks.add("declarestatus");
        }

	    // Pay status is a link only for payfailed or yypayfailed.
	    if (!StringUtils.equals("payfailed", paystatus) && !StringUtils.equals("yypayfailed", paystatus)) {
		    nolinks.add("paystatus");
	    }
	    if (nolinks.size() > 0) {
		    e.setNoLinkKey(nolinks);
	    }

        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String type = data.getString("type");
        if ("taxtype".equals(columnDesc.getKey())) {
            if (type != null) {
	            // Types starting with "zzs" show the VAT label and those starting with "qysds" the
	            // corporate income tax label; other types fall back to their template name, or
	            // empty when unknown.
	            if (type.startsWith("zzs")) {
                    e.setFormatValue(ResManager.loadKDString("增值税", "TaxTsateDeclareListPlugin_21", "taxc-tsate-formplugin"));
                } else if (type.startsWith("qysds")) {
                    e.setFormatValue(ResManager.loadKDString("企业所得税", "TaxTsateDeclareListPlugin_22", "taxc-tsate-formplugin"));
                } else {
                    e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
                }
            }
        } else if ("type".equals(columnDesc.getKey())) {
            e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
        } else if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            // The period column shows start and end joined by a hyphen, both formatted with the
            // Chinese date pattern.
            e.setFormatValue(skssqq + "-" + skssqz);
        }else if ("attachmentcount".equals(columnDesc.getKey())){
	        //附件数量
			String id = data.getString("id");
	    	// Counts bos_attachment rows for the declaration query list bill with this row's id in
	    	// the "attachmentpanel" panel; it runs one count query per row shown.
	    	QFilter[] filters = new QFilter[]{
	    			new QFilter("FBillType", "=", "tsate_declare_query_list"),
	    			new QFilter("FInterID", "=", id),
				    new QFilter("fattachmentpanel", "=", "attachmentpanel")
		    };
		    int count = ORM.create().count(this.getClass().getName(), "bos_attachment", "id", filters);
		    e.setFormatValue(count);
        } else if ("sjfk".equals(columnDesc.getKey())){
	    	//有税局反馈信息时显示操作列
    		String sbbId = data.getString("id");
    		QFilter[] filters = new QFilter[] {
    				new QFilter("sbbid","=", sbbId)
		    };
    		// Sign info rows are sorted by modifytime descending, so index 0 is the latest
    		// feedback for this declaration.
    		DynamicObject[] signInfoData = BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), filters, "modifytime desc");
		    List<OperationColItem> operationColItems = (List) e.getFormatValue();
    		if (null != signInfoData && signInfoData.length >0) {
			    // The operation column is hidden when there is no sign info or its "sjfkxx_tag" is
			    // empty; otherwise it is coloured as a link and reads "view" for declared rows and
			    // "handle" for the rest.
			    if(EmptyCheckUtils.isEmpty(signInfoData[0].getString("sjfkxx_tag"))){
				    operationColItems.get(0).setVisible(false);
			    } else {
				    operationColItems.get(0).setForeColor("#2b87f3");
				    if ("declared".equals(declarestatus)) {
					    operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("查看","TaxTsateDeclareListPlugin_75","taxc-tsate-formplugin",new Object[0])));
				    } else {
					    operationColItems.get(0).setOperationName(new LocaleString(ResManager.loadKDString("处理","TaxTsateDeclareListPlugin_73","taxc-tsate-formplugin",new Object[0])));
				    }
			    }
		    } else {
			    operationColItems.get(0).setVisible(false);
		    }


	    } else if ("riskstatus".equals(columnDesc.getKey())) {
		    // A risk status of "0" is shown as plain text, with no risk dialog link.
		    if ("0".equals(e.getFormatValue())) {
			    e.getNoLinkKey().add("riskstatus");
		    }
	    } else if ("noticeflag".equals(columnDesc.getKey())){
		    boolean showflag=false;
		    DeclareStatusEnum declareStatusEnum = DeclareStatusEnum.valueOfCode(declarestatus);
		    // The notice column is shown only for declared, declaring, importing or declarefailed
		    // rows that also have a log entry for that status.
		    if((DeclareStatusEnum.DECLARED == declareStatusEnum||DeclareStatusEnum.DECLARING == declareStatusEnum||DeclareStatusEnum.IMPORTING == declareStatusEnum|| DeclareStatusEnum.DECLAREFAILED == declareStatusEnum == true)
				    && TsateDeclareRecordBusiness.existLogInfo(data.getLong("id"),declareStatusEnum)){
                showflag = true;
		    }
		    List<OperationColItem> operationColItems = (List) e.getFormatValue();
		    operationColItems.get(0).setVisible(showflag);
	    }
    }


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		BillList billList = (BillList)this.getView().getControl("billlistap");
		// After import, the list's filter parameter is reset before the final refresh.
		if (closedCallBackEvent.getActionId().equals(IMPORT)) {
			//设置默认过滤
			billList.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
		} else if (closedCallBackEvent.getActionId().equals("payDateConfirm")) {
			Date payDate = (Date)closedCallBackEvent.getReturnData();
			// A null return means the pay-date dialog was closed without a date; the method
			// returns at once, so the list is not refreshed in that case.
			if (payDate == null) {
				return;
			} else {
				ListSelectedRowCollection list = billList.getSelectedRows();
				Object[] pkIds = list.getPrimaryKeyValues();
				// The selection is read again at callback time, and the entry field deferpayapply1
				// is loaded as well as the main fields.
				DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx") + ",entryentity.deferpayapply1", new QFilter[]{new QFilter("id", "in", pkIds)});
				confirmPay(billList, declares, payDate);
			}
		}
		// Runs for every other callback as well, including "commonclose" from forms opened by
		// showTargetForm.
		billList.refresh();
	}

	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
		FilterContainer fc = this.getControl("filtercontainerap");
		// Registers this plugin on the filter container each time the event fires.
		fc.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		// The "sjfk" feedback column exists only for the ZWY channel; for any other channel it is
		// removed before the list is built.
		String channel = getChannel();
		List<IListColumn> list = args.getListColumns();
		Iterator<IListColumn> columnIterator = list.iterator();
		while (columnIterator.hasNext()) {
			IListColumn column = columnIterator.next();
			if("sjfk".equals(column.getListFieldKey())) {
				if (!StringUtils.equals(channel, SupplierEnum.ZWY.getCode())) {
					columnIterator.remove();
				}
			}
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		// The custom value is the JSON written by directDeclareConfirmTips or undoConfirmTips; it
		// carries the selected ids and, for declare and pay, the total tax due as a string.
		String callBackId = event.getCallBackId();
		String customVaule = event.getCustomVaule();

		JSONObject jsonObject = JSONObject.parseObject(customVaule);
		List<Long> ids = (List<Long>) jsonObject.get("declarePkIds");
		String ybtse = jsonObject.getString("ybtse");
		// The records are reloaded after the dialog, so the checks made before it are not repeated
		// here.
		DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", ids)});
		// Only the Yes button triggers work; Cancel leaves every record unchanged.
		if (event.getResult() == MessageBoxResult.Yes) {
			if (DIRECT_DECLARE.equals(callBackId) || DIRECT_PAY.equals(callBackId)) {
				dealDirectDeclareConfirm(event, declares);
				//发送申报后的提醒和发送缴款的提醒不同
				if (DIRECT_DECLARE.equals(event.getCallBackId())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("申报中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度", "TaxTsateDeclareListPlugin_43", "taxc-tsate-formplugin"));
				} else if (DIRECT_PAY.equals(event.getCallBackId())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("缴款中，请稍后刷新界面查看缴款结果或前往任务监控中心查看进度", "TaxTsateDeclareListPlugin_48", "taxc-tsate-formplugin"));
				}
				BillList billlist = this.getControl("billlistap");
				billlist.refresh();
			}else if ("check".equals(callBackId)) {
				directDeclareConfirmTips(ids, DIRECT_DECLARE, new BigDecimal(ybtse), null);
			} else if (UNDO.equals(callBackId)) {
				dealUndoConfirm(event, declares);
				this.getView().showSuccessNotification(ResManager.loadKDString("已提交作废，请稍后刷新界面查看作废结果或前往报税任务监控查看进度", "TaxTsateDeclareListPlugin_105", "taxc-tsate-formplugin"));
				BillList billlist = this.getControl("billlistap");
				billlist.refresh();
			}
		}
	}

	/**
	 * Voiding submits one job per record: each gets a fresh message id, an SBZF task record and a
	 * save of the record before its job is submitted; a failure is logged and the loop moves on.
	 */
	private void dealUndoConfirm(MessageBoxClosedEvent event, DynamicObject[] declares) {

		for(DynamicObject declare : declares){
			String sbbid = String.valueOf(declare.get("id"));
			Map<String, Object> paramMap = new HashMap<>();
			// A UUID without hyphens gives each job its own 32-character message id.
			paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
			paramMap.put("transrc", DIRECT_DECLARE);
			paramMap.put("businessId", sbbid);
			paramMap.put("isQuery", false);
			paramMap.put("operationType", event.getCallBackId());

			try {
				paramMap.put("recordtype", "SBZF");
				DynamicObject recordLog = assembleDeclareRecord(declare, "SBZF");
				paramMap.put("recordid", recordLog.getLong("id"));
				paramMap.put("key", event.getCallBackId());
				SaveServiceHelper.save(new DynamicObject[]{declare});
				JobUtils.submitJob(paramMap);
			} catch (Exception e) {
				LOGGER.error("invokeBizSerivce error:" + e);
			}
		}
	}

	/**
	 * Marks each record as submitted (declare, or pay for the fastpay callback), writes a matching
	 * in-progress task record, and builds one job map per record; saves, status events and jobs
	 * follow only after the loop.
	 */
	private void dealDirectDeclareConfirm(MessageBoxClosedEvent event, DynamicObject[] declares) {
		List<Map<String, Object>> params = new ArrayList<>();
		List<DynamicObject> tysbObjs = new ArrayList<>();
		String channel = this.getPageCache().get("current_channel");
		List<Map<String, String>> changeData = new ArrayList<>();
		for(DynamicObject declare : declares){
			String sbbid = String.valueOf(declare.get("id"));
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
			paramMap.put("transrc", DIRECT_DECLARE);
			paramMap.put("businessId", sbbid);
			paramMap.put("isQuery", false);
			paramMap.put("operationType", event.getCallBackId());
			try {
				//更新申报记录和申报主表为发送申报状态
				//合并的申报表在直连申报时也需要把合并的申报表的状态也修改
				DynamicObject recordLog;
				DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
				// The callback id chooses the kind of task: declare sets declare fields and task
				// ZLSB, and the other branch (fastpay) sets pay fields and task ZLJK.
				if (DIRECT_DECLARE.equals(event.getCallBackId())) {
					declare.set("declarestatus", "submitted");
					declare.set("declaretype", "1");
					declare.set("declarer", RequestContext.get().getUserId());
					declare.set("declaretype", "1");
					declare.set("sbrq", new Date());
					paramMap.put("recordtype", "ZLSB");
					// For the SZYH channel a merged-return record also marks its counterpart from
					// dealTysbb as submitted, and passes the counterpart id as "relationid" so the
					// job handles both.
					if (("qtsf_tysbb".equals(declare.getString("type")) || "qtsf_fsstysbb".equals(declare.getString("type")))
							&& SupplierEnum.SZYH.getCode().equals(channel)) {
						DynamicObject tysbbDeclare = dealTysbb(declare);
						DynamicObject tysOldData = DeclareMainStatusChangedEventBusiness.copyData(tysbbDeclare);
						if (tysbbDeclare != null) {
							tysbbDeclare.set("declarestatus", "submitted");
							tysbbDeclare.set("declaretype", "1");
							tysbbDeclare.set("declarer", RequestContext.get().getUserId());
							tysbbDeclare.set("declaretype", "1");
							tysbbDeclare.set("sbrq", new Date());
							tysbObjs.add(tysbbDeclare);
							assembleDeclareRecord(tysbbDeclare, "ZLSB");
							paramMap.put("relationid", tysbbDeclare.getLong("id"));
							changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(tysOldData, tysbbDeclare));
						}
					}
					recordLog = assembleDeclareRecord(declare, "ZLSB");
				} else {
					declare.set("paystatus", "submitted");
					declare.set("paytype", "1");
					declare.set("payer", RequestContext.get().getUserId());
					declare.set("paytype", "1");
					declare.set("paydate", new Date());
					paramMap.put("recordtype", "ZLJK");
					recordLog = assembleDeclareRecord(declare, "ZLJK");
				}
				//收集状态变更数据用于发送事件
				changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
				paramMap.put("recordid", recordLog.getLong("id"));
				paramMap.put("key", event.getCallBackId());
				params.add(paramMap);
			} catch (Exception e) {
				LOGGER.error("invokeBizSerivce error:" + e);
				throw new RuntimeException(e);
			}
		}
		// Declarations are saved before the status events and jobs, so that both see the submitted
		// state.
		SaveServiceHelper.save(declares);
		if (!CollectionUtils.isEmpty(tysbObjs)) {
			SaveServiceHelper.save(tysbObjs.toArray(new DynamicObject[0]));
		}
		DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
		JobUtils.submitJobs(params);
	}

	private void directDeclareConfirmTips(List<Long> pkIds, String key, BigDecimal ybtse, String msg) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxTsateDeclareListPlugin_23", "taxc-tsate-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxTsateDeclareListPlugin_24", "taxc-tsate-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		if (StringUtils.isBlank(msg)) {
			// Without a custom message, the text comes from the template for the key, formatted
			// with the row count and the total rounded half-up to 2 places; for example a total of
			// 100.005 shows as 100.01.
			msg = String.format(DeclareMsgEnums.getMsgByKey(key), pkIds.size(), ybtse.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		Map<String,Object> customValueMap = new HashMap<>();
		customValueMap.put("declarePkIds",pkIds);
		customValueMap.put("ybtse",ybtse.toString());
		// The ids and the unrounded total travel in the dialog's custom value and come back in
		// confirmCallBack under the same key.
		this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps,SerializationUtils.toJsonString(customValueMap));
	}
	private void undoConfirmTips(String key, String details, List<Long> pkIds) {
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxTsateDeclareListPlugin_23", "taxc-tsate-formplugin"));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxTsateDeclareListPlugin_24", "taxc-tsate-formplugin"));
		MessageBoxOptions options = MessageBoxOptions.OKCancel;
		// The void message takes only the row count; the per-row "declared" lines go into the
		// dialog's detail text.
		String msg = String.format(DeclareMsgEnums.getMsgByKey(key), pkIds.size());
		Map<String,Object> customValueMap = new HashMap<>();
		customValueMap.put("declarePkIds",pkIds);
		this.getView().showConfirm(msg, details, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps,SerializationUtils.toJsonString(customValueMap));

	}

    /**
     * 同步申报
     */
    private void refreshStatus() {
        List<QFilter> qFilters = new ArrayList<>();
	    // Starts from the filters the list used last, so only records matching the current view
	    // are synced.
	    if (cacheQFilterMap.get(getPageCache().getPageId()) != null) {
	    	qFilters.addAll((List<QFilter>) cacheQFilterMap.get(getPageCache().getPageId()));
	    }
	    qFilters.add(new QFilter("billstatus", "=", "C"));
	    // Only audited records with a direct declare (declaretype "1") or with direct or scheduled
	    // pay (paytype "1" or "2") can have a running task.
	    qFilters.add(new QFilter("declaretype", "=", "1")
	            .or(new QFilter("paytype", "=", "1"))
                .or(new QFilter("paytype", "=", "2")));
        //查询处理中申报表数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), qFilters.toArray(new QFilter[qFilters.size()]));
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<String> pkIds = Arrays.asList(dynamicObjects).stream().map(o -> o.getString("id")).collect(Collectors.toList());
            // Only running tasks (executestatus "1") of types ZLSB, ZLJK or YYJK count.
            DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"),
                    new QFilter[]{new QFilter("sbbid", "in", pkIds).and(new QFilter("tasktype.number", "in", Arrays.asList("ZLSB", "ZLJK", "YYJK")))
                            .and(new QFilter("executestatus", "=", "1"))});
            //每个申报表取一条处理中的申报记录
            if (!CollectionUtils.isEmpty(records)) {
                // One task per declaration: when several match, the later one in query order
                // replaces the earlier, as the merge function keeps key2.
                Map<String, DynamicObject> recordMap = records.stream().filter(o -> StringUtils.isNotBlank(o.getString("sbbid")))
                        .collect(Collectors.toMap(a -> a.getString("sbbid"), Function.identity(), (key1, key2) -> key2));
                for (DynamicObject mainObj : dynamicObjects) {
                    DynamicObject recordObj = recordMap.get(mainObj.getString("id"));
                    if (recordObj != null ) {
                        Map<String,Object> customMap = new JSONObject();
                        customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                        customMap.put("transrc", DIRECT_DECLARE);
                        customMap.put("isQuery", true);
                        customMap.put("businessId", mainObj.getString("id"));
                        // Records without a configured channel are skipped, since the channel
                        // decides both the merged-return handling and the pay branch.
                        DynamicObject channelObj = CommonInfoUtil.getChannel(mainObj.getLong("id"));
                            if (channelObj != null) {
                                String channel = channelObj.getDynamicObject("declarechannel").getString("number");
	                            String sbStatus = mainObj.getString("declarestatus");
	                            String kkStatus = mainObj.getString("paystatus");
                                //合并申报同步时也同步关联的申报表
                                if (("qtsf_tysbb".equals(mainObj.getString("type")) || "qtsf_fsstysbb".equals(mainObj.getString("type")))
                                        && SupplierEnum.SZYH.getCode().equals(channel)) {
                                    DynamicObject tysbbDeclare = dealTysbb(mainObj);
                                    if (tysbbDeclare != null) {
                                        customMap.put("relationid", tysbbDeclare.getLong("id"));
                                    }
                                }
	                            try {
		                            //深圳云或云市场申报成功并且没有缴款的发起缴款
		                            if (StringUtils.equals(sbStatus, "declared") && StringUtils.equals(kkStatus, "unpaid") && (StringUtils.equals(channel, SupplierEnum.CLOUDCC.getCode()) || StringUtils.equals(channel, SupplierEnum.SZYH.getCode()))) {
			                            customMap.put("key", "fastpay");
			                            sendMessage(customMap);
		                            } else {
			                            // Otherwise the task's execute type is mapped back to an
			                            // operation key, and the running task's id is passed so
			                            // the handler can update it.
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
	 * Routes a message map: a "flag" starting with syn_user or syn_sh goes to the matching sync
	 * plugin; keys for direct declare, pay, prepay, void or "qzsb" go to DirectDeclarePlugin;
	 * anything else goes to MessageSendPlugin.
	 */
	private void sendMessage(Map<String, Object> map) {
		if(map != null && map.containsKey("flag")) {
			if(map.get("flag").toString().startsWith("syn_user")) {
				DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{map});
			} else if(map.get("flag").toString().startsWith("syn_sh")) {
				DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{map});
			}
		} else if (map != null && (DIRECT_DECLARE.equals(String.valueOf(map.get("key")))
				|| DIRECT_PAY.equals(String.valueOf(map.get("key"))) || YYJK.equals(String.valueOf(map.get("key")))
				|| UNDO.equals(String.valueOf(map.get("key")))
				|| "qzsb".equals(String.valueOf(map.get("key"))))) {
			DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{map});
		} else {
			DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{map});
		}
	}

	/**
     * 获取税局作废状态
     */
    private void cancelStatus() {
        // Submits one tax-bureau status sync (TBZT) job per selected record, reusing that record's
        // running TBZT task if one exists or creating a new one.
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
            return;
        }
        Map<String,String> recordMap = new HashMap<>();
        List<String> pkIds = Arrays.stream(list.getPrimaryKeyValues()).map(o->String.valueOf(o)).collect(Collectors.toList());

	    //先查询处理中的同步状态申报记录，根据申报表的id去查询，没有就新建，有就取
	    QFilter[] filters = new QFilter[]{new QFilter("sbbid", "in", pkIds).and(new QFilter("executestatus", "=", "1")).and(new QFilter("executetype", "=", "TBZT"))};
	    DynamicObjectCollection records = QueryServiceHelper.query("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"), filters);
	    if (!CollectionUtils.isEmpty(records)) {
		    // Maps declaration id to running TBZT task id; with duplicates the later task wins.
		    recordMap = records.stream().filter(o -> StringUtils.isNotBlank(o.getString("sbbid"))).collect(Collectors.toMap(a -> a.getString("sbbid"), a -> a.getString("id"), (key1, key2) -> key2));
	    }
        //查询申报表数据
	    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject mainObj : dynamicObjects) {
	            //仅申报状态为成功且申报方式为直连申报的申报表，可获取税局作废状态；
                if (!"1".equals(mainObj.getString("declaretype"))
                        || !"declared".equals(mainObj.getString("declarestatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("仅申报状态为成功且申报方式为直连申报的，可获取税局作废状态，请重新选择","TaxTsateDeclareListPlugin_71","taxc-tsate-formplugin",new Object[0]));
	                return;
                } else if ("paid".equals(mainObj.getString("paystatus"))) {
	                this.getView().showErrorNotification(ResManager.loadKDString("缴款状态为成功的不能获取税局作废状态，请重新选择","TaxTsateDeclareListPlugin_72","taxc-tsate-formplugin",new Object[0]));
				    return;
                }

	            String type = mainObj.getString("type");
	            String recordId = recordMap.get(mainObj.getString("id"));
	            // No running TBZT task for this record, so a new one is saved now to give the job
	            // a record id.
	            if (StringUtils.isEmpty(recordId)) {
		            DynamicObject recordLog = assembleDeclareRecord(mainObj, "TBZT");
		            recordId = recordLog.getString("id");
	            }
	            Map<String, Object> customMap = new JSONObject();
	            customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
	            customMap.put("orgname", mainObj.getDynamicObject("org").getString("name"));
	            customMap.put("transrc", DIRECT_DECLARE);
	            customMap.put("isQuery", true);
	            customMap.put("businessId", mainObj.getString("id"));
	            customMap.put("type", type);
	            customMap.put("nsrsbh", mainObj.getString("nsrsbh"));
	            Date skssqqDate = mainObj.getDate("skssqq");
	            customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
	            Date skssqzDate = mainObj.getDate("skssqz");
	            customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
	            customMap.put("ybtse", mainObj.getBigDecimal("bqybtse"));
	            customMap.put("recordid", recordId);
	            customMap.put("key", "tbzt");
	            // The region code is added only when area info exists for the record.
	            DynamicObject dqdmObj = CommonInfoUtil.getAreaInfo(mainObj.getLong("id"));
	            if(dqdmObj != null ){
		            customMap.put("sbdq",dqdmObj.getString("xzqh"));
	            }
                JobUtils.submitJob(customMap);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("提交同步税局状态中，请稍后刷新数据或前往报税任务监控查看进度","TaxTsateDeclareListPlugin_76","taxc-tsate-formplugin",new Object[0]));
            billlist.refresh();
        }
    }

    /**
     * 组装申报记录
     * @param declare
     * @param executeType
     * @return
     */
    private static DynamicObject assembleDeclareRecord(DynamicObject declare, String executeType){
	    //根据执行状态为1和申报表的id查询已有的申报记录
	    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tsate_declare_record", MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[]{new QFilter("executestatus", "=", "1")
			    .and("sbbid", "=", declare.getString("id")).and("tasktype.number", "=", executeType)});

	    // Reuses the running task of the same declaration and task type, refreshing its times and
	    // creator; otherwise it builds a new task record. Either way the record is saved, and the
	    // saved copy is returned.
	    if (dynamicObject != null) {
		    dynamicObject.set("modifytime", new Date());
		    dynamicObject.set("createtime", new Date());
		    dynamicObject.set("creator", RequestContext.get().getUserId());
	    } else {
		    //没有则新建申报记录
		    dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
		    DynamicObject org = declare.getDynamicObject("org");
		    dynamicObject.set("org", org.getLong("id"));
		    dynamicObject.set("skssqq", declare.getDate("skssqq"));
		    dynamicObject.set("createtime", new Date());
		    dynamicObject.set("creator", RequestContext.get().getUserId());
		    dynamicObject.set("executestatus", "1");
		    dynamicObject.set("skssqz", declare.getDate("skssqz"));
		    dynamicObject.set("type", declare.getString("type"));
		    dynamicObject.set("billstatus", "C");
		    dynamicObject.set("sbbid", declare.getString("id"));

		    // The task type comes from the cached type table; if no type has that number,
		    // executetype and tasktype stay empty.
		    DynamicObject taskObj = BusinessDataServiceHelper.loadSingleFromCache("tsate_tasktype", MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[]{new QFilter("number", "=", executeType)});
		    if (taskObj != null) {
			    dynamicObject.set("executetype", executeType);
			    dynamicObject.set("tasktype", taskObj.getLong("id"));
		    }

		    DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
		    if (channelObj != null) {
			    dynamicObject.set("channel",channelObj.getDynamicObject("declarechannel").getString("number"));
			    dynamicObject.set("declarechannel", channelObj.getDynamicObject("declarechannel").getLong("id"));
		    }

	    	//保存单据,调用生成单据编码规则
	        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
		    dynamicObject = objs[0];
		    ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		    String number1 = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
		    dynamicObject.set("billno",number1);
	    }
	    // Both paths end here, so the caller always gets a persisted record with an id.
	    return SaveServiceHelper.save(new DynamicObject[]{dynamicObject})[0];
    }

    /**
     * 申报页面跳转
     * @param customParams
     * @param declarestatus
     * @param object
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
	    // Declared records open the template's read-only show page with a request model built from
	    // the record; other statuses open the normal declare page.
	    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
	    if ("declared".equals(declarestatus)) {
	        param.setFormId(templateEnum.getDeclareShowPage());
	        param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
	        //已申报的数据按请求模型只读查看
		    if (object != null) {
			    DeclareRequestModel requestModel = new DeclareRequestModel();
			    // customParams must already hold the organization id as a numeric string under
			    // ORGID_KEY, which dealDeclarePage sets.
			    requestModel.setOrgId(Long.parseLong((String)customParams.get(ORGID_KEY)));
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
	 * 申报页面跳转
	 * @param customParams
	 * @param declarestatus
	 * @param object
	 */
	private void showCcxwsDeclarePage(String type, FormShowParameter param, Map<String, Object> customParams, String billstatus, String declarestatus, String dataType, DynamicObject object) {
		TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
		// Imported data (datatype "2") also takes the read-only branch, except that an import
		// still in bill status "A" opens the import edit form instead.
		if ("declared".equals(declarestatus) || "2".equals(dataType)) {
			//导入的数据且处于编辑态，再次点击跳转到编辑态，而不是正申报状态的查看功能
			if ("2".equals(dataType) && "A".equals(billstatus)) {
				param.setFormId("tcret_declare_import_edit");
			} else {
				param.setFormId(templateEnum.getDeclareShowPage());
			}
			param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
			DeclareRequestModel requestModel = new DeclareRequestModel();
			requestModel.setOrgId(Long.parseLong((String)customParams.get(ORGID_KEY)));
			requestModel.setTemplateType("ccxws");
			requestModel.setId(object.getLong("id"));
			requestModel.setSkssqq(DateUtils.format(object.getDate("skssqq")));
			requestModel.setSkssqz(DateUtils.format(object.getDate("skssqz")));
			requestModel.setOperation("read");
			requestModel.setRefresh(false);
			requestModel.addBusinessValue("declaremonth", (String)customParams.get("skssqq"));
			// maindataid must be present in customParams; dealCcxwsDeclarePage sets it from
			// tcret_declare_main.
			requestModel.addBusinessValue("maindataid", customParams.get("maindataid").toString());
			customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
		} else {
			param.setFormId(templateEnum.getDeclarePage());
		}
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}

    /**
     * 跳转指定表单
     * @param pkId
     * @param formId
     */
    private void showTargetForm(Long pkId, String formId, String caption, Map<String, Object> customParams) {
        // Opens the form modally in view status, with this list as parent; the "commonclose"
        // callback makes closedCallBack refresh the list when it closes.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setFormId(formId);
        if (StringUtils.isNotBlank(caption)) {
	        showParameter.setCaption(caption);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "commonclose");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(pkId);
        if (customParams != null) {
	        showParameter.setCustomParams(customParams);
        }
        this.getView().showForm(showParameter);
    }

    private String getOrgField() {
        // Takes the first base-data property that references bos_org on the query list entity; the
        // result is kept in the field, so the metadata scan runs once per plugin instance.
        if (orgField == null) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_query_list");
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            for (final IDataEntityProperty property : mainPros) {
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

	private List<ComboItem> getTaxOrganComboItem() {
		String defaultTaxOrgan = getDefaultTaxorgan();
		// Same top-level condition as the tax authority picker, so combo and picker offer the same
		// authorities.
		QFilter qFilter = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
		DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
		List<ComboItem> combos = new ArrayList<>(objs.length);
		int index = -1;
		int orgIndex = -1;
		for (DynamicObject obj : objs) {
			index++;
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(obj.getString("name")));
			item.setValue(obj.getString("id"));
			combos.add(item);
			//记录默认税务机关的位置，之后排到第一位
			if (defaultTaxOrgan != null && EmptyCheckUtils.isNotEmpty(defaultTaxOrgan) && defaultTaxOrgan.equals(item.getValue())) {
				orgIndex = index;
			}
		}
		// Index 0 needs no move; otherwise the default changes places with the first item. For
		// example [A, B, C] with default C becomes [C, B, A].
		if (orgIndex > 0) {
			Collections.swap(combos, 0, orgIndex);
		}
		return combos;
	}

	//处理错误信息，有一条直接弹出，多条弹出处理结果页面
    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            // Every line ends with a separator, and split drops the trailing empty part, so a
            // single failing row gives length 1 and is shown as one error notification.
            String[] messages = message.toString().split(System.getProperty("line.separator"));
            if (messages.length == 1) {
	            this.getView().showErrorNotification(message.toString());
            } else {
	            // Two or more lines are shown through an operation result marked as failed, which
	            // lists each message.
	            this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
	            final OperationResult operationResult = new OperationResult();
	            operationResult.setSuccess(false);
	            operationResult.setMessage(message.toString());
	            this.getView().showOperationResult(operationResult);
            }
        }
    }

    private List<Long> getOrgListHasPermission() {
		//获取当前用户有权限的组织，拥有全部组织权限时返回空集合
		List<Long> orgIds = new ArrayList<>();
		// A null result or full permission both return an empty list, which setFilter reads as "no
		// organization restriction".
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		if (hasPermOrgs != null && !hasPermOrgs.hasAllOrgPerm()){
			DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
			if (!CollectionUtils.isEmpty(col)){
				for (DynamicObject obj : col) {
					orgIds.add(obj.getLong("id"));
				}
			}
		}
		return orgIds;
	}

    private String getDefaultTaxorgan() {
        //根据当前组织的编码找到组织对应的税务机关
	    String defaultTaxorgan = this.getPageCache().get(CACHE_DEFAULT_TAX_ORGAN);
	    if (StringUtils.isBlank(defaultTaxorgan)) {
	    	String orgListCache = "orgListCache";
	    	String orgListCacheString = this.getPageCache().get(orgListCache);
	    	List<Map<String, String>> orgList = new ArrayList<>();
	    	// The permitted organization list is queried once and kept in the page cache as JSON
	    	// for later calls.
	    	if (orgListCacheString == null) {
			    orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"tsate_declare_query_list"},
					    null, null);
			    this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
		    } else {
	    		orgList = (List<Map<String, String>>) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
		    }
		    //获取当前组织
		    String orgId = String.valueOf(RequestContext.get().getOrgId());
		    if (!CollectionUtils.isEmpty(orgList)) {
			    //判断当前组织是否在组织集合中，不在时取第一个组织
			    boolean isPresent = orgList.stream().filter(o -> orgId.equals(o.get("id"))).findFirst().isPresent();
			    String orgNumber;
			    if(isPresent){
				    DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number", new QFilter[]{new QFilter("id", "=", RequestContext.get().getOrgId())});
				    //获取当前组织的编码
				    orgNumber = org.getString("number");
			    } else {
				    orgNumber = orgList.get(0).get("number");
			    }
			    // The tax subject with the same number supplies a tax office, and the parent
			    // authority of that office is the default.
			    DynamicObject taxOrg = QueryServiceHelper.queryOne("tctb_tax_main", "id,taxoffice", new QFilter[]{new QFilter("number", "=", orgNumber)});
			    if (null != taxOrg) {
				    //获取上级税务机关
				    Long taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOrg.getLong("taxoffice"));
				    this.getPageCache().put(CACHE_DEFAULT_TAX_ORGAN, String.valueOf(taxOfficeId));
				    return String.valueOf(taxOfficeId);
			    }
		    }
		    // Null when there are no permitted organizations or no tax subject with that number,
		    // and nothing is cached, so the next call tries again.
		    return null;
	    } else {
	    	return defaultTaxorgan;
	    }
    }

    private List<String> getTemplateTypeList(){
	    // Templates declared for the "tsate" app; if that enum entry is missing, every key of
	    // nsrtypemap is used.
	    TaxTypeEnum taxTypeEnum = TaxTypeEnum.valueOfAppId("tsate");
	    if (taxTypeEnum != null) {
		    return Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
	    }
	    return new ArrayList<>(TemplateTypeConstant.getNsrtypemap().keySet());
    }

	private List<Long> getChildTaxauthorityById(List<Long> ids, Long taxauthorityId) {
		// Depth-first: the node is added before its children, and each node costs one query for
		// its children.
		ids.add(taxauthorityId);
    	QFilter qFilter = new QFilter("parent", "=", taxauthorityId);
    	DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
	    if (objs != null && objs.length > 0) {
    		for (DynamicObject obj : objs) {
    			getChildTaxauthorityById(ids, obj.getLong("id"));
		    }
	    }
		return ids;
	}

	private List<String> getChildTaxauthorityByName(List<String> names, String taxauthorityName) {
		names.add(taxauthorityName);
		// Children are matched by the parent's name, so the result is a list of names for an "in"
		// filter on taxauthority.name.
		QFilter qFilter = new QFilter("parent.name", "=", taxauthorityName);
		DynamicObject[] objs = BusinessDataServiceHelper.load("bastax_taxorgan", "id,number,name", new QFilter[]{qFilter});
		if (objs != null && objs.length > 0) {
			for (DynamicObject obj : objs) {
				getChildTaxauthorityByName(names, obj.getString("name"));
			}
		}
		return names;
	}

	private static DynamicObject getChannel(String taxOrganId, String nsrType) {
		// Looks for an enabled channel config whose tax authority and tax type multi-selects both
		// contain the given values; returns its declarechannel base data, whose number and id
		// callers use.
		QFilter qFilter = new QFilter("enable", "=", "1").and(new QFilter("taxorgancopy.fbasedataid", "=", Long.valueOf(taxOrganId))).and(new QFilter("taxtypecopy.fbasedataid", "=", nsrType));
		DynamicObject obj = BusinessDataServiceHelper.loadSingle("tsate_declare_channel", "id,declarechannel", new QFilter[]{qFilter});
		if (obj != null) {
			return obj.getDynamicObject("declarechannel");
		}
		return null;
	}

	/**
	 * Builds "key=value" pairs joined by '&', skipping null values and applying no URL encoding;
	 * for example {visit_type=0, timestamp=5} gives "visit_type=0&timestamp=5" in the map's
	 * iteration order.
	 */
	public static String buildUrlParams(Map<String, Object> map) {
		StringBuilder stringBuilder = new StringBuilder();
		if (map != null) {
			Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> item = iterator.next();
				if (item.getValue() == null) {
					continue;
				}
				stringBuilder.append(item.getKey()).append('=').append(item.getValue());
				if (iterator.hasNext()) {
					stringBuilder.append('&');
				}
			}
		}
		return stringBuilder.toString();
	}

	private static void updateSignInfo(String sbbId) {
		// Deletes every sign info row for the declaration, so a cancelled declare shows no stale
		// feedback.
		QFilter qFilter = new QFilter("sbbid", "=", sbbId);
		DeleteServiceHelper.delete("tsate_sign_info", new QFilter[]{qFilter});
	}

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
	//线下确认申报
	private void manualDeclare() {
		// Offline declare: every selected record must be audited and in editing or declarefailed;
		// if all pass, they become declared with declare type "0", the deferral service is told,
		// the records are saved and status events are sent.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		Object[] pkIds = list.getPrimaryKeyValues();
		DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", pkIds)});
		if (declares == null || declares.length <= 0) {
			return;
		}
		List<Map<String,String>> changeData = new ArrayList<>();
		List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
		for (DynamicObject declare : declares){
			DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
			DynamicObject org = declare.getDynamicObject("org");
			String type = declare.getString("type");
			String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			//申报表的单据状态不是已审核时，不能提交申报。
			String billStatus =  declare.getString("billstatus");
			if(!"C".equals(billStatus)){
				message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_83","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else if (!"editing".equals(declare.getString("declarestatus"))
					&& !"declarefailed".equals(declare.getString("declarestatus"))) {
				//申报表的申报状态等于未申报或者申报失败才能操作确认申报。
				message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可确认申报: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_84","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else {
				//本期应补（退）税额为0时缴款状态改为无需缴款
				BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
				// A tax due of exactly zero also sets pay status to nopay; positive and negative
				// amounts keep their pay status.
				if (BigDecimal.ZERO.compareTo(bqybtse) == 0) {
					declare.set("paystatus", "nopay");
				}
				declare.set("declarestatus", "declared");
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("declaretype", "0");
				declare.set("sbrq", new Date());
				declare.set("declarer", RequestContext.get().getUserId());
				modifyDynamicObjects.add(declare);
				changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
			}
		}
		if (StringUtils.isBlank(message.toString())) {
			//线下申报后通知暂缓缴纳服务
			List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			// The deferral service is called with the ids before the records are saved.
			DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare",
					new Object[]{sbbIds});
			SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
			if (StringUtils.isBlank(message.toString())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","TaxTsateDeclareListPlugin_63","taxc-tsate-formplugin",new Object[0]));
			}
			billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
			billlist.refresh();
			DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
		} else {
			dealMessage(message);
		}
	}
	//线下取消申报
	private void cancelDeclare() {
		// Offline cancel: only audited, declared, manually declared (type "0") records with an
		// allowed pay status and no deferral request are reset to editing and unpaid.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		Object[] pkIds = list.getPrimaryKeyValues();
		// Loaded with the full entity type so the entryentity rows needed for the VAT deferral
		// check are present.
		DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds,EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
		if (declares == null || declares.length <= 0) {
			return;
		}
		List<Map<String,String>> changeData = new ArrayList<>();
		List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
		for (DynamicObject declare : declares) {
			DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
			DynamicObject org = declare.getDynamicObject("org");
			String type = declare.getString("type");
			String declareType = declare.getString("declaretype");
			String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			//申报表的单据状态不是已审核时，不能取消申报
			String billStatus = declare.getString("billstatus");
			if (!"C".equals(billStatus)) {
				message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_85", "taxc-tsate-formplugin"),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else {
				//增值税取分录上的缓缴申请标识
				boolean deferpayapply;
				// VAT types keep the deferral flag on entry rows, and any row with deferpayapply1
				// set counts; other types use the header flag.
				if (type.indexOf("zzs") != -1) {
					DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
					deferpayapply = entryentity.stream().anyMatch(e -> e.getBoolean("deferpayapply1"));
				} else {
					deferpayapply = declare.getBoolean("deferpayapply");
				}
				// Rejected when the pay status is non-blank and not one of payfailed, unpaid,
				// nopay or yypayfailed, or when deferral was requested, whatever the pay status.
				if (!"payfailed".equals(declare.getString("paystatus"))
						&& !"unpaid".equals(declare.getString("paystatus"))
						&& !"nopay".equals(declare.getString("paystatus"))
						&& !"yypayfailed".equals(declare.getString("paystatus"))
						&& !StringUtils.isBlank(declare.getString("paystatus")) || deferpayapply) {
					message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、无需缴款、预约失败或未申请缓缴的数据可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_103", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else if (!"declared".equals(declare.getString("declarestatus"))) {
					message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_87", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else if (!"0".equals(declareType)) {
					message.append(String.format(ResManager.loadKDString("只有申报方式为手工申报可取消申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_88", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else {
					declare.set("declarestatus", "editing");
					declare.set("paystatus", "unpaid");
					declare.set("modifytime", new Date());
					declare.set("modifier", RequestContext.get().getUserId());
					// Declare and pay type, dates and both users are cleared, so the record looks
					// never declared.
					declare.set("declaretype", "");
					declare.set("paytype", "");
					declare.set("sbrq", null);
					declare.set("paydate", null);
					declare.set("payer", 0L);
					declare.set("declarer", 0L);
					modifyDynamicObjects.add(declare);
					changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
				}
			}
		}
		if (StringUtils.isBlank(message.toString())) {
			List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelDeclare",
					new Object[]{sbbIds});
			// Sign info is deleted per record before the saves.
			for (DynamicObject modifyObj : modifyDynamicObjects) {
				updateSignInfo(modifyObj.getString("id"));
			}
			SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
			if (StringUtils.isBlank(message.toString())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","TaxTsateDeclareListPlugin_63","taxc-tsate-formplugin",new Object[0]));
			}
			billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
			billlist.refresh();
			DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
		} else {
			dealMessage(message);
		}
	}
	//线下确认缴款
	private void manualPay() {
		// Offline pay: only audited, declared records whose pay status is unpaid, payfailed,
		// yypayfailed or blank become paid with pay type "0".
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		Object[] pkIds = list.getPrimaryKeyValues();
		DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", pkIds)});
		if (declares == null || declares.length <= 0) {
			return;
		}
		List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
		List<Map<String,String>> changeData = new ArrayList<>();
		for (DynamicObject declare : declares){
			DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
			DynamicObject org = declare.getDynamicObject("org");
			String type = declare.getString("type");
			String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
			String payStatus = declare.getString("paystatus");
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			//申报表的单据状态不是已审核时，不能提交缴款
			String billStatus =  declare.getString("billstatus");
			if(!"C".equals(billStatus)){
				message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_89","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			}else if (!"declared".equals(declare.getString("declarestatus"))) {
				//申报表的申报状态为申报成功才能操作确认缴款。
				message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可确认缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_90","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else if (!"payfailed".equals(payStatus)
					&& !"unpaid".equals(payStatus)
					&& !"yypayfailed".equals(declare.getString("paystatus"))
					&& !StringUtils.isBlank(declare.getString("paystatus"))) {
				message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、预约失败的数据可确认缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_101","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else {
				declare.set("paystatus", "paid");
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("paytype", "0");
				declare.set("paydate", new Date());
				declare.set("payer", RequestContext.get().getUserId());
				modifyDynamicObjects.add(declare);
				changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
			}
		}
		if (StringUtils.isBlank(message.toString())) {
			//线下缴款后通知暂缓缴纳服务
			List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay",
					new Object[]{sbbIds});
			SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
			if (StringUtils.isBlank(message.toString())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","TaxTsateDeclareListPlugin_63","taxc-tsate-formplugin",new Object[0]));
			}
			billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
			billlist.refresh();
			DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
		} else {
			dealMessage(message);
		}
	}
	//线下取消缴款
	private void cancelPay() {
		// Offline pay cancel: only audited records that are paid with pay type "0" (manual) go
		// back to unpaid with the pay fields cleared.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		Object[] pkIds = list.getPrimaryKeyValues();
		DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", pkIds)});
		if (declares == null || declares.length <= 0) {
			return;
		}
		List<DynamicObject> modifyDynamicObjects = new ArrayList<>();
		List<Map<String,String>> changeData = new ArrayList<>();
		for (DynamicObject declare : declares){
			DynamicObject oldData = DeclareMainStatusChangedEventBusiness.copyData(declare);
			DynamicObject org = declare.getDynamicObject("org");
			String type = declare.getString("type");
			String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
			String payType = declare.getString("paytype");
			String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
					skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			//申报表的单据状态不是已审核时，不能取消缴款
			String billStatus =  declare.getString("billstatus");
			if(!"C".equals(billStatus)){
				message.append(String.format(ResManager.loadKDString("已审核的申报表才能取消缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_92","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			}else if (!"paid".equals(declare.getString("paystatus"))) {
				//缴款状态为缴款成功才能取消缴款。
				message.append(String.format(ResManager.loadKDString("只有缴款状态为缴款成功的数据可取消缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_93","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else if (!"0".equals(payType)){
				message.append(String.format(ResManager.loadKDString("只有缴款方式为手工缴款的数据可取消缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_94","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			} else {
				declare.set("paystatus", "unpaid");
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("paytype", "");
				declare.set("paydate", null);
				declare.set("payer", 0L);
				modifyDynamicObjects.add(declare);
				changeData.addAll(DeclareMainStatusChangedEventBusiness.buildEventData(oldData, declare));
			}
		}
		if (StringUtils.isBlank(message.toString())) {
			List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay",
					new Object[]{sbbIds});
			SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
			if (StringUtils.isBlank(message.toString())) {
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功","TaxTsateDeclareListPlugin_63","taxc-tsate-formplugin",new Object[0]));
			}
			billlist.getFilterParameter().setFilter(filterCache.get(QFILTER_CACHE_PREFIX + getTemplateTypeList()));
			billlist.refresh();
			DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(changeData);
		} else {
			dealMessage(message);
		}
	}

	//发送申报
	private void directDeclare() {
		// Checks the selection and opens a confirm dialog; the actual submit happens in
		// dealDirectDeclareConfirm once the user confirms.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		List<Long> declarePkIds = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		StringBuilder riskMessage = new StringBuilder();
		BigDecimal totalBqybtse = BigDecimal.valueOf(0.0);
		//查询申报基础配置
		DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_base", MetadataUtil.getAllFieldString("tsate_declare_base"), null);
		if (objs != null && objs.length > 0) {
			DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
			String channel = this.getPageCache().get("current_channel");
			ControlFilters controlFilters = this.getControlFilters();
			ControlFilter typeFilter = controlFilters.getFilters().get(TYPE);
			Map<Long, Boolean> statusMap = new HashMap<>(16);
			//税种
			Map<String, Set<String>> taxTypesMap = new HashMap<>(16);
			//是否明细申报
			Map<String, Boolean> isDetailMap = new HashMap<>(16);
			// Organization ids of the ccxws records only; their housing and land-use tax enable
			// flags feed TsateCcxwsBussiness.declareValidate.
			List<Long> orgIds = Arrays.stream(declares).filter(data -> EmptyCheckUtils.isNotEmpty(data.getLong(ORG_KEY))&& "ccxws".equals(data.getString("type"))).map(data -> data.getLong(ORG_KEY)).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(orgIds)) {
				//获取组织的房产税、城镇土地使用税是否启用
				statusMap = BastaxTaxorgBusiness.queryTaxTypesEnableStatus(orgIds, "fcs,cztdsys");
			}
			List<String> ids = Arrays.stream(declares).filter(data -> "ccxws".equals(data.getString(TYPE))).map(data -> data.getString("id")).collect(Collectors.toList());
			// The ccxws tax types and detail flags are fetched only when some ccxws record has an
			// organization; the id list and the org list come from the same ccxws rows.
			if (!CollectionUtils.isEmpty(orgIds)) {
				taxTypesMap = TsateCcxwsBussiness.queryCcxwsSbbTaxType(ids);
				isDetailMap = TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(ids);
			}
			for (DynamicObject declare : declares){
				//校验数据是否合格
				boolean isPass = validateDeclareData(message, riskMessage, declare);
				if (!isPass) {
					// A failing record adds to message and is skipped; since any message blocks
					// the dialog, skipping only keeps its amount out of the total.
					continue;
				}
				//合并的申报表在直连申报时把对应的关联申报表也一起校验
				if (("qtsf_tysbb".equals(declare.getString("type")) || "qtsf_fsstysbb".equals(declare.getString("type")))
						&& SupplierEnum.SZYH.getCode().equals(channel)) {
					DynamicObject tysbbDeclare = dealTysbb(declare);
					if (tysbbDeclare != null) {
						// The merged counterpart found by dealTysbb must also pass, and its risk
						// warning joins riskMessage.
						isPass = validateForRelationData(message, riskMessage, tysbbDeclare);
						if (!isPass) {
							continue;
						}
					}
				}
				//财产和行为税申报校验
				String type = declare.getString("type");
				if ("ccxws".equals(type)) {
					boolean flag = TsateCcxwsBussiness.declareValidate(message, declare
							, statusMap, taxTypesMap, isDetailMap, new HashMap<>(8));
					if (!flag) {
						continue;
					}
				}
				BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
				// Sums the tax due of passing records for the dialog. For example 100.00 and 50.50
				// give 150.50.
				totalBqybtse = totalBqybtse.add(bqybtse);
				declarePkIds.add(declare.getLong("id"));
			}
			if (StringUtils.isBlank(message.toString())) {
				// Any risk warning switches to the "check" dialog that shows the warnings;
				// confirming it then leads to the normal confirm.
				if (riskMessage.length() > 0) {
					directDeclareConfirmTips(declarePkIds, "check", totalBqybtse, riskMessage.toString());
				} else {
					directDeclareConfirmTips(declarePkIds, DIRECT_DECLARE, totalBqybtse, null);
				}
			} else {
				dealMessage(message);
			}
		}
	}

	/**
	 * Returns false after adding one message for the first rule broken; a risk status of "1" adds
	 * a warning but still returns true.
	 */
	private boolean validateDeclareData(StringBuilder message, StringBuilder riskMessage, DynamicObject declare) {
		DynamicObject org = declare.getDynamicObject("org");
		String type = declare.getString("type");
		String riskstatus = declare.getString("riskstatus");
		String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
		String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
				skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
		//申报表的单据状态不是已审核时，不能提交申报。
		String billStatus =  declare.getString("billstatus");
		String channel = this.getPageCache().get("current_channel");
		if(!"C".equals(billStatus)){
			message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_83","taxc-tsate-formplugin",new Object[0]),
					org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			return false;
		} else if (SupplierEnum.SZYH.getCode().equals(channel)) {
			//深圳渠道下已提交待申报的状态也可发送申报
			if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))
					&& !"submitted".equals(declare.getString("declarestatus"))) {
				message.append(String.format(ResManager.loadKDString("只有申报状态未申报、申报失败、已提交待申报可发送申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_109", "taxc-tsate-formplugin"),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				return false;
			}
		} else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
			//申报表的申报状态等于未申报或者申报失败才能操作直连申报。
			message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败可发送申报: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_110","taxc-tsate-formplugin",new Object[0]),
					org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			return false;
		}

		//缴款方式为预约缴款且预约缴款日期早于今天时不允许申报
		Date payDate = declare.getDate("paydate");
		if ("2".equals(declare.getString("paytype")) && payDate != null) {
			// Today is formatted and parsed back to midnight, so a prepay date earlier than today
			// is rejected and a date of today is allowed.
			boolean isbefore = payDate.compareTo(DateUtils.stringToDate(DateUtils.format(new Date()), "yyyy-MM-dd")) < 0;
			if (isbefore) {
				message.append(String.format(ResManager.loadKDString("直连申报日期不能大于预约缴款日期: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_96","taxc-tsate-formplugin",new Object[0]),
						org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				return false;
			}
		}
		//处理风险提示弹窗
		if ("1".equals(riskstatus)) {
			riskMessage.append(String.format(ResManager.loadKDString("%s %s 至 %s %s风险提示异常，确定继续申报吗?", "TaxTsateDeclareListPlugin_68", "taxc-tsate-formplugin"),
					org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
		}
		return true;
	}

	private boolean validateForRelationData(StringBuilder message, StringBuilder riskMessage, DynamicObject declare) {
		DynamicObject org = declare.getDynamicObject("org");
		String type = declare.getString("type");
		String riskstatus = declare.getString("riskstatus");
		String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
		String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
				skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
		// The counterpart is rejected only while it is importing or declaring; any other status
		// passes.
		if ("importing".equals(declare.getString("declarestatus")) || "declaring".equals(declare.getString("declarestatus"))) {
			message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可发送申报: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_95", "taxc-tsate-formplugin"),
					org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
			return false;
		}

		//处理风险提示弹窗
		if ("1".equals(riskstatus)) {
			riskMessage.append(String.format(ResManager.loadKDString("%s %s 至 %s %s风险提示异常，确定继续申报吗?", "TaxTsateDeclareListPlugin_68", "taxc-tsate-formplugin"),
					org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
		}
		return true;
	}

	//发送缴款
	private void directPay(AfterDoOperationEventArgs args) {
		// Checks audited, declared, pay status unpaid, payfailed or yypayfailed, and a tax due
		// above zero, then asks for confirmation under the fastpay operate key.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		StringBuilder message = new StringBuilder();
		List<Long> declarePkIds = new ArrayList<>();
		//查询申报基础配置
		DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_base", MetadataUtil.getAllFieldString("tsate_declare_base"), null);
		if (objs != null && objs.length > 0) {
			DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
			BigDecimal totalBqybtse = BigDecimal.valueOf(0.0);
			for (DynamicObject declare : declares){
				DynamicObject org = declare.getDynamicObject("org");
				String type = declare.getString("type");
				String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
				String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
						skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
				//申报表的单据状态不是已审核时，不能提交缴款
				String billStatus =  declare.getString("billstatus");
				BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
				if(!"C".equals(billStatus)){
					message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_89","taxc-tsate-formplugin",new Object[0]),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				}else if (!"declared".equals(declare.getString("declarestatus"))) {
					//申报表的申报状态为申报成功才能发送缴款。
					message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可发送缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_97","taxc-tsate-formplugin",new Object[0]),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else if (!"unpaid".equals(declare.getString("paystatus"))
						&& !"payfailed".equals(declare.getString("paystatus"))
						&& !"yypayfailed".equals(declare.getString("paystatus"))) {
					message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、预约失败可发送缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_102","taxc-tsate-formplugin",new Object[0]),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else if (BigDecimal.ZERO.compareTo(bqybtse) >= 0 ) {
					message.append(String.format(ResManager.loadKDString("本期应补（退）税额大于0才能提交缴款: %s %s 至 %s %s不符合条件。","TaxTsateDeclareListPlugin_104","taxc-tsate-formplugin",new Object[0]),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				} else {
					totalBqybtse = totalBqybtse.add(bqybtse);
					declarePkIds.add(declare.getLong("id"));
				}
			}
			if (StringUtils.isBlank(message.toString())) {
				// The operation's key becomes the callback id, which confirmCallBack matches
				// against DIRECT_PAY.
				directDeclareConfirmTips(declarePkIds, args.getOperateKey(), totalBqybtse, null);
			} else {
				dealMessage(message);
			}
		}
	}
	//作废
	private void undo(AfterDoOperationEventArgs args) {
		// Void requires a declared, direct (type "1") record whose pay status is unpaid, nopay,
		// payfailed, yypayfailed or yypaid; passing rows are listed in the dialog detail.
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		List<Long> declarePkIds = new ArrayList<>();
		StringBuilder message = new StringBuilder();
		StringBuilder detailMsg = new StringBuilder();
		//查询申报基础配置
		DynamicObject[] objs = BusinessDataServiceHelper.load("tsate_declare_base", MetadataUtil.getAllFieldString("tsate_declare_base"), null);
		if (objs != null && objs.length > 0) {
			DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
			for (DynamicObject declare : declares){
				DynamicObject org = declare.getDynamicObject("org");
				String type = declare.getString("type");
				String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
				String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE),
						skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
				// One combined condition, so a failing row gets the same message whichever part
				// failed.
				if (!"declared".equals(declare.getString("declarestatus"))
						|| !("unpaid".equals(declare.getString("paystatus"))
						|| "nopay".equals(declare.getString("paystatus"))
						|| "payfailed".equals(declare.getString("paystatus"))
						|| "yypayfailed".equals(declare.getString("paystatus"))
						|| "yypaid".equals(declare.getString("paystatus")))
						|| !"1".equals(declare.getString("declaretype"))) {

					message.append(String.format(ResManager.loadKDString("仅申报状态为申报成功且缴款状态为未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）且申报方式为直连申报的记录才可以操作申报作废: %s %s 至 %s %s不符合条件。", "TaxTsateDeclareListPlugin_111", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
				}else{
					detailMsg.append(String.format(ResManager.loadKDString("%s %s 至 %s %s 已申报成功", "TaxTsateDeclareListPlugin_107", "taxc-tsate-formplugin"),
							org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
					declarePkIds.add(declare.getLong("id"));
				}
			}

			if (StringUtils.isBlank(message.toString())) {
				undoConfirmTips(args.getOperateKey(), detailMsg.toString(), declarePkIds);
			} else {
				dealMessage(message);
			}
		}

	}

	private void redirectSzyhPlatform() {
		// A token from DeclareService is required first; on failure its message is shown and no
		// URL is opened.
		ApiResult result = (ApiResult)DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareService", "getToken", null);
		if (result.getSuccess()) {
			LOGGER.info("szyh getToken success");
			Long userId = RequestContext.get().getCurrUserId();
			QFilter[] filters = new QFilter[]{new QFilter("id", "=", userId)};
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String ssoUrl = configMap.get("cloudcc_sso_url");
			String redirectUrl = configMap.get("cloudcc_redirect_url");
			DynamicObject obj = QueryServiceHelper.queryOne("bos_user", "number", filters);
			Map<String, Object> paramMap = new HashMap<>();
			// The SSO request carries the user's number, the current time in milliseconds, visit
			// type "0", the redirect URL from common config and the token.
			paramMap.put("username", obj.getString("number"));
			paramMap.put("timestamp", System.currentTimeMillis());
			paramMap.put("visit_type", "0");
			paramMap.put("redirect_uri", redirectUrl);
			paramMap.put("security_token", result.getData());
			String url = new StringBuilder(ssoUrl).append("?").append(buildUrlParams(paramMap)).toString();
			// Only the base SSO URL is logged, not the full URL with the token.
			LOGGER.info(String.format("szyh redirect url: %s", ssoUrl));
			this.getView().openUrl(url);
		} else {
			this.getView().showErrorNotification(result.getMessage());
		}
	}

	private void dealSjfkxx() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录", "TaxTsateDeclareListPlugin_15", "taxc-tsate-formplugin"));
			return;
		}
		// Uses the current row, not the whole selection, and the first sign info row the load
		// returns.
		Object sbbId = billlist.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		DynamicObject[] fkxx =  BusinessDataServiceHelper.load("tsate_sign_info", MetadataUtil.getAllFieldString("tsate_sign_info"), new QFilter[]{new QFilter("sbbid", "=", String.valueOf(sbbId))});
		if (null != fkxx && fkxx.length > 0) {
			String sjfkxx = fkxx[0].getString("sjfkxx_tag");
			if (EmptyCheckUtils.isNotEmpty(sjfkxx)) {
				// The tag holds JSON; the URL is read from its "taxRefundRsp" object and opened as
				// text.
				Map<String, Object> returnMap =  JsonUtil.fromJson(sjfkxx, Map.class);
				if (returnMap != null) {
					Map<String, Object> taxRefundRsp = (Map<String, Object>) returnMap.get("taxRefundRsp");
					String taxRefundUrl =  String.valueOf(taxRefundRsp.get("taxRefundUrl"));
					this.getView().openUrl(taxRefundUrl);
				}
			}
		}
	}

	/**
	 * Applies the chosen date as a scheduled payment (pay type "2") without further checks;
	 * confirmPayDate checked the rows before the dialog opened.
	 */
	private void confirmPay(BillList billlist, DynamicObject[] declares, Date payDate) {
		if (declares != null && declares.length > 0) {
			for (DynamicObject declare : declares){
				declare.set("modifytime", new Date());
				declare.set("modifier", RequestContext.get().getUserId());
				declare.set("paytype", "2");
				declare.set("paydate", payDate);
				declare.set("payer", RequestContext.get().getUserId());
			}
			SaveServiceHelper.save(declares);
		}
	}

	/**
	 * Finds the other half of a merged return: the same organization, the opposite merged type, a
	 * period inside this one, audited, not manually declared and not yet declared; it is returned
	 * only if its own channel is SZYH, otherwise null.
	 */
	private DynamicObject dealTysbb(DynamicObject declare) {
		try {
			if (declare == null) {
				return null;
			}
			DynamicObject org = declare.getDynamicObject("org");
			Date skssqq = declare.getDate("skssqq");
			Date skssqz = declare.getDate("skssqz");
			QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
			QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
			QFilter declareTypeQfilter = new QFilter("declaretype", "!=", "0");
			QFilter typeFilter;
			// The two merged types point at each other: qtsf_fsstysbb looks for qtsf_tysbb and the
			// other way round.
			if ("qtsf_fsstysbb".equals(declare.getString("type"))) {
				typeFilter = new QFilter("type", "=", "qtsf_tysbb");
			} else {
				typeFilter = new QFilter("type", "=", "qtsf_fsstysbb");
			}
			QFilter skssqqzFilter = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
			QFilter delcareStatusQfilter = new QFilter("declarestatus", "!=", "declared");
			DynamicObject tysbDeclare = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"),
					new QFilter[]{qFilter, typeFilter, skssqqzFilter, declareTypeQfilter, billstatusFilter, delcareStatusQfilter});
			if (tysbDeclare == null) {
				return null;
			}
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
			LOGGER.error(ResManager.loadKDString("合并处理失败","TaxTsateDeclareListPlugin_108","taxc-tsate-formplugin",new Object[0]));
		}
		return null;
	}


	private void openNotice(Long sbbid) {
		DynamicObject declareMain = QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus", new QFilter[]{
				new QFilter("id", "=", sbbid)
		});
		// The task record shown depends on the record's current declare status, as looked up by
		// TsateDeclareRecordBusiness.
		DeclareStatusEnum declareStatus = DeclareStatusEnum.valueOfCode(declareMain.getString("declarestatus"));
		DynamicObject obj = TsateDeclareRecordBusiness.getRecordBySbbid(sbbid,declareStatus);

		if (obj != null) {
			String log = obj.getString("deallog");
			// The popup opens only when the task has a non-empty log; otherwise the tip asks the
			// user to refresh.
			if (kd.bos.util.StringUtils.isNotEmpty(log)) {
				Map<String, Object> customParams = new HashMap<>();
				customParams.put("channel", this.getPageCache().get("current_channel"));
				customParams.put("nsrsbh", "");
				showTargetForm(obj.getLong("id"), "tsate_msg_yjbs", null, customParams);
				return;
			}
		}
		this.getView().showTipNotification(ResManager.loadKDString("暂无任务提示信息，请刷新界面"
				, "TaxTsateDeclareListPlugin_113", "taxc-tsate-formplugin"));
	}
}
