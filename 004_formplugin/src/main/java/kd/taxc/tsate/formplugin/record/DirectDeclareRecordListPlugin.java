/*
 * Runs the list of tax declaration records (tsate_declare_record): it sets the filter defaults,
 * limits rows by org permission and task type, hides columns and shows the revocation button
 * according to the chosen task type, and opens a record with its assembled log. The page cache key
 * "ishidden" holds the current task type number. filterContainerInit seeds it from the form's
 * custom parameters, and filterContainerSearchClick resets it from the task type filter.
 * btnSetting and beforeCreateListColumns then read it. Revocation works in two steps:
 * afterDoOperation asks for confirmation and carries the selected ids, then confirmCallBack marks
 * the matching records as failed.
 */
package kd.taxc.tsate.formplugin.record;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.BaseDataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.PermissionUtils;
import kd.taxc.tsate.common.util.TreeUtils;
import kd.taxc.tsate.formplugin.enums.DeclareRecordHiddenEnums;

import org.apache.commons.collections.CollectionUtils;

public class DirectDeclareRecordListPlugin extends AbstractListPlugin {
	private final static String CONFIRMKEY_REV = "rev_confirm";
	private static Log logger = LogFactory.getLog(DirectDeclareRecordListPlugin.class);
	private final static String SEPARATOR = System.getProperty("line.separator");
	private final static String REVOCATION = "revocation";
	/**
	 * Holds the arguments of the last beforeCreateListColumns event, so a search click can fire
	 * that event again and rebuild the columns for a new task type.
	 */
	private BeforeCreateListColumnsArgs beforeCreateListColumnsArgs;
	/**
	 * Task type numbers allowed in this list: 23 codes. setFilter uses them to restrict rows, and
	 * getTasktype uses them to build the task type drop-down.
	 */
	private static String[] TASKTYPES = new String[] { "ZLSB",
			"ZLJK", "SBJT", "KKJT",
			"WSPZ", "TBZT", "YYJK",
			"LSXZ", "QCXZ", "SBZF",
			"SBSXXZ", "XYDJXZ", "SFZHDXX",
						"YQXX",
						"SBJGXX", "JKJGXX",
						"SBBFILE", "WDTX",
						"WDDB",
						"DJKXX", "SJYZ",
						"JKPZFX",
						"CKBGDXZ"
	};

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		btnSetting();
	}

	private void btnSetting() {
		String ishidden = getPageCache().get("ishidden");
		// The revocation button shows only when the cached task type number is exactly "CKBGDXZ";
		// a missing cache entry (null) hides it.
		if(!"CKBGDXZ".equals(ishidden)) {
			getView().setVisible(false,REVOCATION);
			return;
		}else {
			getView().setVisible(true,REVOCATION);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// 从外部传入的参数，获取外部组织及任务类型编码
		Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();

		// Stays empty unless the caller passed an "org" parameter; dealFilterColum then falls back
		// to the default org.
		List<Object> orgs = new ArrayList<>();
		if (null != customParams.get("org")) {
			orgs = Collections.singletonList(customParams.get("org"));
		}

		String tasktypeNumber = (String) customParams.get("tasktype.number");
		// Caches the incoming task type number before the columns are built, so
		// beforeCreateListColumns and btnSetting can already see it on first load.
		getPageCache().put("ishidden", tasktypeNumber);
		List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
		List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
		for (FilterColumn filterColumn : commonFilters) {
			dealFilterColum(orgs, filterColumn, tasktypeNumber);
		}
		for (FilterColumn filterColumn : schemeColumnList) {
			dealFilterColum(orgs, filterColumn, tasktypeNumber);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs ) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Only the revocation operation opens the confirmation; any other operation key passes
		// through untouched.
		if(afterDoOperationEventArgs.getOperateKey().equals(REVOCATION)) {
			BillList billlist = (BillList)this.getControl("billlistap");
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMKEY_REV, this);
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","DirectDeclarePlugin_0", "taxc-bdtaxr-base", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确认","DirectDeclarePlugin_1", "taxc-bdtaxr-base", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			Map<String,Object> customValueMap = new HashMap<>();
			// The selected primary keys are serialized into the confirm box's custom value under
			// "recordPkIds", because confirmCallBack runs in a later request and reads them back
			// from there.
			List<Long> pkIds = billlist.getSelectedRows().stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());
			customValueMap.put("recordPkIds", pkIds);
			String msg = String.format("您已选中%1$s条任务，撤销后需要重新发起，确定撤销吗？",pkIds.size());
			// The callback id CONFIRMKEY_REV sends the user's answer to confirmCallBack; the
			// OK/Cancel box shows the localized cancel and confirm captions set above.
			getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(customValueMap));
		}

	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		// 如果点击的不是点击确认的按钮，不执行下面的逻辑
		if (!CONFIRMKEY_REV.equals(callBackId)) {
			return;
		}
		// Any answer other than Yes, including Cancel, leaves the records unchanged.
		if (event.getResult() != MessageBoxResult.Yes) {
			return;
		}
		// 获取响应确认框的值
		String customValue = event.getCustomVaule();
		JSONObject jsonObject = JSONObject.parseObject(customValue);
		List<Long> ids = (List<Long>) jsonObject.get("recordPkIds");

		if (CONFIRMKEY_REV.equals(callBackId)) {
			// Only the records returned for these ids are looked at, so the later count can be
			// smaller than the number selected.
			DynamicObject[] recordByIds  = TsateDeclareRecordBusiness.getRunningRecordByIds(ids);
			List<DynamicObject> needUpdateRecords = new ArrayList<>(16);
			for (int i = 0; i < recordByIds.length; i++) {
				DynamicObject recordById = recordByIds[i];
				// A record is revoked only when its execute type is the CKBGDXZ type and its
				// declare channel id equals the CMS supplier id; other records are skipped
				// silently.
				if (ExecuteTypeEnums.CKBGDXZ.getExecuteType().equals(recordById.getString("executetype"))
						&& SupplierEnum.CMS.getId().longValue() == recordById.getLong("declarechannel.id")) {
					String deallogMessageSource = recordById.getString("deallog");
					String message = TsateDeclareRecordBusiness.getDeallogMessage(recordById);
					StringBuilder builder = new StringBuilder();
					// The manual-revocation reason goes after the existing log message on a new
					// line, and the combined text is stored through uploadLogByLength.
					builder.append(message).append(SEPARATOR).append("失败原因：手工撤销。");
					TsateDeclareRecordBusiness.uploadLogByLength(builder.toString(), recordById);
					recordById.set("executestatus", ExecuteStatusEnum.FAIL.getCode());
					needUpdateRecords.add(recordById);
				}
			}
			// All changed records are saved in one call; the success message reports how many were
			// updated, not how many were selected, for example 5 selected with 3 matching gives 3.
			TsateDeclareRecordBusiness.updateRecords(needUpdateRecords);
			this.getView().showSuccessNotification(String.format("成功撤销%1$s条任务，请关注。", needUpdateRecords.size()));//成功撤销XX条任务，请关注。
			BillList billlist = (BillList)this.getControl("billlistap");
			// Refreshes the list so the new failed status shows at once.
			billlist.refresh();
		}
	}

	private void dealFilterColum(List<Object> orgs, FilterColumn filterColumn, String tasktypeNumber) {
		String fieldName = filterColumn.getFieldName();
		// An org filter column defaults to the passed-in org (as a string) when there is one,
		// otherwise to the view's default org.
		if (fieldName.startsWith("org.")) {
			if (org.apache.commons.collections.CollectionUtils.isNotEmpty(orgs)) {
				filterColumn.setDefaultValues(orgs.stream().map(Object::toString).collect(Collectors.toList()));
			} else {
				filterColumn.setDefaultValues(new Object[]{BaseDataUtil.getDefaultOrg(this.getView())});
			}
		}
		if (fieldName.startsWith("tasktype.")) {
			List<ComboItem> tasktypes = getTasktype();
			if (org.apache.commons.collections.CollectionUtils.isNotEmpty(tasktypes)) {
				// The default task type is the first drop-down item, which is ZLSB when
				// getTasktype found it; a known execute type for the passed number replaces it
				// with that type's id.
				String defaultTask = tasktypes.get(0).getValue();
				ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfExecuteType(tasktypeNumber);
				if (executeType != null) {
					defaultTask = String.valueOf(executeType.getId());
				}
				filterColumn.setDefaultValues(new Object[]{defaultTask});
				if (filterColumn instanceof CommonFilterColumn) {
					((CommonFilterColumn)filterColumn).setComboItems(tasktypes);
				} else if (filterColumn instanceof SchemeFilterColumn) {
					((SchemeFilterColumn)filterColumn).setComboItems(tasktypes);
				}
			} else {
				// With no enabled task types, the drop-down items are cleared for either kind of
				// filter column.
				if (filterColumn instanceof CommonFilterColumn) {
					((CommonFilterColumn)filterColumn).setComboItems(null);
				} else if (filterColumn instanceof SchemeFilterColumn) {
					((SchemeFilterColumn)filterColumn).setComboItems(null);
				}
			}
		}

	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillList billlist = (BillList)this.getControl("billlistap");
		ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tsate_declare_record");
		// The record behind the current row is loaded before the clicked field is checked, even
		// when the click is not on billno.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), mainEntityType);
		// 点击单据编号连接
		if ("billno".equals(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancels the default link handling so the record opens in the modal built by
			// showEntityForm, with the log text passed along.
			args.setCancel(true);
			String log = dealShowMessage(dynamicObject);
			this.showEntityForm(dynamicObject,log);
		}
	}
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
	}

	public void packageData(PackageDataEvent e) {
		DynamicObject data = e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
		 //判断：执行状态
		String executeStatus = data.getString("executestatus");
		// The billno link stays active only when the execute status is the string "3"; on every
		// other row the link is removed.
		if(!StringUtils.equals("3",executeStatus)){
			e.setNoLinkKey(Collections.singletonList("billno"));
		}
		// The skssqq column shows the whole period, start and end dates both formatted and joined
		// by "-".
		if ("skssqq".equals(columnDesc.getKey())) {
			String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
			String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
			e.setFormatValue(skssqq + "-" + skssqz);
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and closes both streams in finally. A read
	 * error is only logged, so the caller gets whatever was read before it. The text is decoded
	 * with the platform default charset.
	 */
	private static String getStringByInputStream(InputStream inputStream) {
		// 转成String字符串
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[1024];
			int n;
			while ((n = inputStream.read(b)) != -1) {
				outputStream.write(b, 0, n);
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			try {
				inputStream.close();
				outputStream.close();
			} catch (Exception e1) {
				logger.error(e1);
			}
		}
		return outputStream.toString();
	}

	/***
	 * 获取默认值设置过滤条件
	 *
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 只显示有权限的组织数据
		List<Long> orgIds = getOrgListHasPermission();
		List<QFilter> qFilters = e.getQFilters();
		// Adds no org filter when the existing filters already include an org.* property, so a
		// user's org selection is kept. An empty orgIds means either all-org permission or no orgs
		// found, and in both cases no org restriction is added.
		if (!CollectionUtils.isEmpty(qFilters)) {
			boolean isHasOrg = qFilters.stream().filter(o -> o.getProperty().startsWith("org.")).findFirst().isPresent();
			if (!isHasOrg && !CollectionUtils.isEmpty(orgIds)) {
				e.getQFilters().add(new QFilter("org", "in", orgIds));
			}
			// Both branches always limit rows to enabled task types whose number is in TASKTYPES.
			e.getQFilters().add(new QFilter("tasktype.number", "in", TASKTYPES).and("tasktype.enable", "=", "1"));
		} else {
			if (!CollectionUtils.isEmpty(orgIds)) {
				e.getQFilters().add(new QFilter("org", "in", orgIds));
			}
			e.getQFilters().add(new QFilter("tasktype.number", "in", TASKTYPES).and("tasktype.enable", "=", "1"));
		}

	}

	/**
	 * 打开执行记录表单，查看详情
	 *
	 * @param dynamicObject
	 */
	private void showEntityForm(DynamicObject dynamicObject,String log) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the record read-only in a modal, passing its primary key as "recordid" and the
		// prepared text as "log" for the opened form to read.
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setFormId("tsate_declare_record");
		showParameter.setParentPageId(this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("recordid", dynamicObject.getPkValue());
		showParameter.setCustomParam("log", log);
		this.getView().showForm(showParameter);

	}

	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Clears the cached task type first; if no task type filter is found below, the entry
		// stays absent, which hides the revocation button.
		getPageCache().remove("ishidden");
		Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
		List<Map<String, List<Object>>> schemeFilterList = filterMap.get("schemefilter");
		List<Map<String, List<Object>>> filterList = new ArrayList<>();
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(customList)) {
			filterList.addAll(customList);
		}
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(schemeFilterList)) {
			filterList.addAll(schemeFilterList);
		}
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(filterList)) {
			for (Map<String, List<Object>> map : filterList) {
				List<Object> fileName = map.get("FieldName");
				int tasktypeIndex = fileName.indexOf("tasktype.id");
				// For a task type id filter, only the first selected value is used: the type is
				// loaded by id and its number is cached. When several filter entries match, the
				// last one wins.
				if (fileName.indexOf("tasktype.id") != -1) {
					getPageCache().remove("ishidden");
					List<Object> valueList = map.get("Value");
					DynamicObject taskTypeObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
							"number", new QFilter[]{new QFilter("id", "=", Long.valueOf(valueList.get(0).toString()))});
					getPageCache().put("ishidden", taskTypeObj.getString("number"));
					continue;
				}
				tasktypeIndex = fileName.indexOf("tasktype.name");
				if(tasktypeIndex != -1) {
					getPageCache().remove("ishidden");
					List<Object> valueList = map.get("Value");
					DynamicObject taskTypeObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype",
							"number", new QFilter[]{new QFilter("name", "=", valueList.get(0).toString())});
					// A lookup by name may find no task type, and in that case the cache stays
					// cleared.
					if(taskTypeObj!=null){
						getPageCache().put("ishidden", taskTypeObj.getString("number"));
					}
				}
			}
		}
		// Fires the column event again only if it has already run once, so the columns are rebuilt
		// for the newly cached task type; without this the hidden set would stay as it was on
		// first load.
		if(beforeCreateListColumnsArgs!=null) {
			//重建列并触发beforeCreateListColumns事件
			ListViewPluginProxy formViewPluginProxy = (ListViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
			formViewPluginProxy.fireBeforeCreateListColumns(beforeCreateListColumnsArgs);
		}
		// Runs after the cache update so the button visibility matches the task type just
		// searched.
		btnSetting();
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);
	}

	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		beforeCreateListColumnsArgs = args;
		String isHidden = getPageCache().get("ishidden");
		// The hidden columns come back as one comma-separated string of list field keys chosen by
		// the cached task type number, which may be null.
		String hiddenColumns = DeclareRecordHiddenEnums.getHiddenColumnsByTaskType(isHidden);
		if (EmptyCheckUtils.isNotEmpty(hiddenColumns)) {
			List<IListColumn> list = args.getListColumns();
			Iterator<IListColumn> columnIterator = list.iterator();
			// Removes columns through the iterator, which is required when deleting from the list
			// while walking it.
			while (columnIterator.hasNext()) {
				IListColumn iListColumn = columnIterator.next();
				if (Arrays.asList(hiddenColumns.split(",")).contains(iListColumn.getListFieldKey())) {
					columnIterator.remove();
				}
			}
		}
	}

	private List<Long> getOrgListHasPermission() {
		List<Long> orgIds = new ArrayList<>();
		// 获取此用户在此操作权限的组织
		HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
		// Returns an empty list both when no permission result exists and when the user has
		// all-org permission; setFilter reads either case as no org restriction.
		if (hasPermOrgs == null || hasPermOrgs.hasAllOrgPerm()) {
			return orgIds;
		}
		DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, false);
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(col)) {
			for (DynamicObject obj : col) {
				orgIds.add(obj.getLong("id"));
			}
		}
		return orgIds;
	}

	private String dealShowMessage(DynamicObject dyn) {
		String data = dyn.getString("deallog");
		StringBuilder message = new StringBuilder();
		if(StringUtils.isNotBlank(data)) {
			String log = null;
			// A deallog value starting with "FILE:" is an attachment path after the prefix, for
			// example "FILE:a/b.txt" reads "a/b.txt"; any other value is the log text itself.
			if (data.startsWith("FILE:")) {
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				InputStream in = fileService.getInputStream(data.substring(5));
				log = getStringByInputStream(in);
			}else {
				log = data;
			}
			message.append(log).append(SEPARATOR);
		}
		//处理piclog信息
		String picData = dyn.getString("piclog");
		// piclog is read as an attachment path whose content is JSON; only a non-empty
		// "forceCodeList" adds output, as a localized heading followed by each entry's forceDesc
		// on its own line.
		if (EmptyCheckUtils.isNotEmpty(picData)) {
			String piclog = dyn.getString("piclog");
			if (StringUtils.isNotBlank(piclog)) {
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				InputStream in = fileService.getInputStream(piclog);
				String log = getStringByInputStream(in);
				Map<String, Object> dataMap = JsonUtil.fromJson(log, Map.class);
				if(dataMap!=null&&dataMap.containsKey("forceCodeList")) {
					Object forceCodeData = dataMap.get("forceCodeList");
					if (EmptyCheckUtils.isNotEmpty(forceCodeData)) {
						List<Map<String, Object>> forceCodeList = (List<Map<String, Object>>) forceCodeData;
						if (org.apache.commons.collections.CollectionUtils.isNotEmpty(forceCodeList)) {
							message.append(ResManager.loadKDString("系统提示:", "DirectDeclareRecordListPlugin_1", "taxc-tsate-formplugin", new Object[0])).append(SEPARATOR);
							for(Map<String, Object> forceCode : forceCodeList) {
								message.append(forceCode.get("forceDesc")).append(SEPARATOR);
							}
						}
					}
				}
			}
		}
		return message.toString();
	}

	private List<ComboItem> getTasktype() {
		// Loads every enabled task type whose number is in TASKTYPES, turning each into a combo
		// item captioned with its name and valued with its id.
		DynamicObject[] taskObj = BusinessDataServiceHelper.load("tsate_tasktype",
				MetadataUtil.getAllFieldString("tsate_tasktype"),
				new QFilter[]{new QFilter("number", "in", TASKTYPES).and("enable", "=", "1")});
		List<ComboItem> combos = new ArrayList<>(taskObj.length);
		int index = -1;
		int taskIndex = -1;
		for (DynamicObject obj : taskObj) {
			index++;
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(obj.getString("name")));
			item.setValue(obj.getString("id"));
			combos.add(item);
			if("ZLSB".equals(obj.getString("number"))) {
				taskIndex = index;
			}
		}
		// 把ZLSB任务类型放第一个
		if (taskIndex > 0) {
			Collections.swap(combos, 0, taskIndex);

		}
		return combos;
	}

}
