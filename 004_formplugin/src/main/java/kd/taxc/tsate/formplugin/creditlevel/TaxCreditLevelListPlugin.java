/*
 * Drives a list page of tax credit level records, with an organisation filter built from the
 * organisations the user may see. It renders each row: status columns are links only on failure,
 * and the taxpayer ID and organisation status are looked up per row from bastax_taxorg. Hyperlinks
 * open either the tax information home page or the stored failure message. Successful toolbar
 * operations open the download form, or validate and then compare or update the selected rows.
 * State is shared through the page cache: filterContainerInit stores "orgIds", which
 * afterDoOperation later passes to the download form, and getOrgComboItem caches the organisation
 * list under "orgListCache".
 */
package kd.taxc.tsate.formplugin.creditlevel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.creditlevel.TaxCreditLevelBusiness;
import kd.taxc.tsate.common.util.OrgUtils;

public class TaxCreditLevelListPlugin extends AbstractListPlugin {

    private static final String ENTITY_NAME = "tsate_credit_level_list";
    private static final String FORM_ID = "tsate_download_level";
    /**
     * Separates per-row error messages; dealMessage splits on the same system property, so the
     * number of pieces decides how the errors are shown.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void registerListener(EventObject e) {
        // Item-click events of the "toolbarap" toolbar are routed to this plugin.
        addItemClickListeners("toolbarap");
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the common filter columns are searched, so an organisation field that appears only
        // in scheme filters is not converted.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();

        CommonFilterColumn orgColumn = getOrgFilterColumn(filterColumnList);
        if (orgColumn == null) {
            return;
        }
        List<ComboItem> combos = getOrgComboItem();
        // The default organisation is picked once per page. Once "defaultOrg" is cached, later
        // calls only refresh the combo items and leave the default alone.
        if (StringUtils.isEmpty(this.getPageCache().get("defaultOrg"))) {
            String defaultOrg = this.getPageCache().get("CACHE_DEFAULT_ORG");

            // With no cached default and no combo items, defaultOrg stays null and that null is
            // both set and cached.
            if (defaultOrg == null && !combos.isEmpty()) {
                defaultOrg = combos.get(0).getValue();
            }

            orgColumn.setDefaultValue(defaultOrg);
            this.getPageCache().put("defaultOrg", defaultOrg);
        }
        // Turns the organisation column into a drop-down limited to the permitted organisations,
        // rather than a free base-data lookup.
        orgColumn.setType("enum");
        orgColumn.setComboItems(combos);

        String orgs = (String) this.getPageCache().get("orgIds");
        if (StringUtils.isEmpty(orgs) || StringUtils.equals("[]", orgs)) {
            // Combo values are parsed as longs, so a non-numeric value throws
            // NumberFormatException. For example, items "100" and "200" are cached as the JSON
            // list [100,200].
            List<Long> orgList = combos.stream().map(comboItem -> Long.parseLong(comboItem.getValue())).collect(Collectors.toList());
            getPageCache().put("orgIds", SerializationUtils.toJsonString(orgList));
        }
    }


    //修改单元格样式
    public void packageData(PackageDataEvent e) {
        // A status cell stays a hyperlink only when its value is "fail". For example,
        // comparestatus "diff" with updatestatus "fail" gives nolinks ["comparestatus"], so only
        // the update status can be clicked.
        List<String> nolinks = new ArrayList<>(10);
        DynamicObject data = e.getRowData();
        String comparestatus = data.getString("comparestatus");
        String updatestatus = data.getString("updatestatus");
        if (!"fail".equals(comparestatus)) {
            nolinks.add("comparestatus");
        }
        if (!"fail".equals(updatestatus)) {
            nolinks.add("updatestatus");
        }
        if (nolinks.size() > 0) {
            e.setNoLinkKey(nolinks);
        }

        // packageData runs per cell, and the event source is that cell's column, so the key
        // decides which formatting applies.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        //查询并设置纳税人识别号(同ORG.ENABLE)
        if ("nsrsbh".equals(key) || "org.enable".equals(key)) {
            dealNsrxx(e, columnDesc);
        }
        if ("taxmaininfo".equals(key)) {
            // The tax main info column always shows a fixed localized "details" label that acts as
            // the link text.
            e.setFormatValue(ResManager.loadKDString("详情", "TaxCreditLevelListPlugin_0", "taxc-tsate-formplugin"));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        // The full record is loaded for every hyperlink field, though only the taxmaininfo branch
        // uses it. Fields not matched below are not cancelled and keep their default link
        // behaviour.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), ENTITY_NAME);
        if ("taxmaininfo".equals(args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            this.showTaxOrgInfo(object.getDynamicObject("org").getLong("id"));
        } else if ("comparestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            showMsgWindow(args, "comparestatus");
        } else if ("updatestatus".equals(args.getHyperLinkClickEvent().getFieldName())) {
            showMsgWindow(args, "updatestatus");
        }
    }

    public void showMsgWindow(HyperLinkClickArgs args, String actionName) {
        // Cancelling stops the platform's default link handling, so only the message dialog
        // appears.
        args.setCancel(true);
        String msgField = "";
        if ("comparestatus".equals(actionName)) {
            msgField = "comparemsg";
        } else if ("updatestatus".equals(actionName)) {
            msgField = "updatemsg";
        }
        Object primaryKeyValue = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        // Loads just the id and the matching message field. When actionName is neither status,
        // only the id is loaded and the fallback text is shown.
        DynamicObject creditData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, ENTITY_NAME, "id" + (StringUtils.isEmpty(msgField) ? "" : "," + msgField));
        if (StringUtils.isNotEmpty(msgField)) {
            String msg = creditData.getString(msgField);
            // A message that is only whitespace counts as missing and gets the same "no failure
            // message" text.
            if (StringUtils.isNotEmpty(msg) && StringUtils.isNotEmpty(msg.trim())) {
                this.getView().showMessage(msg);
            } else {
                this.getView().showMessage(ResManager.loadKDString("暂无失败提示信息", "TaxCreditLevelListPlugin_1", "taxc-tsate-formplugin"));
            }
        } else {
            this.getView().showMessage(ResManager.loadKDString("暂无失败提示信息", "TaxCreditLevelListPlugin_1", "taxc-tsate-formplugin"));
        }

    }

    /**
     * 展示纳税组织信息
     *
     * @param id 纳税组织ID
     */
    private void showTaxOrgInfo(Long id) {
        QFilter qFilter = new QFilter("org", "=", id);
        // Only the tax organisation's status is read. A missing record and status "0" are both
        // treated as not enabled.
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "status", qFilter.toArray());
        if (dyo == null || "0".equals(dyo.getString("status"))) {
            this.getView().showTipNotification(ResManager.loadKDString("税务组织编码 税务组织信息未启用，请先启用。", "TaxCreditLevelListPlugin_2", "taxc-tsate-formplugin"));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tctb_tax_info_home");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setShowTitle(true);
            // The organisation id is passed as a string parameter named listOrgId, and the close
            // callback is tagged "taxOrgInfo".
            showParameter.setCustomParam("listOrgId", id.toString());
            CloseCallBack closeCallBack = new CloseCallBack(this, "taxOrgInfo");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Nothing happens unless the operation returned a result that reports success. The
        // follow-up action is chosen by operate key.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("download".equals(args.getOperateKey())) {
                // The organisations currently selected in the filter become the download form's
                // defaults. The permitted list is the JSON string cached by filterContainerInit.
                List<Object> orgs = this.getControlFilters().getFilter("org.id");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("defaultOrgs", orgs);
                customParams.put("hasPermOrgs", getPageCache().get("orgIds"));
                FormShowParameter param = new FormShowParameter();
                param.setCustomParams(customParams);
                param.setFormId(FORM_ID);
                param.getOpenStyle().setShowType(ShowType.NonModal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "download");
                param.setCloseCallBack(closeCallBack);
                this.getView().showForm(param);
            } else if ("comparedata".equals(args.getOperateKey())) {
                compareData();
            } else if ("updatetaxmaininfo".equals(args.getOperateKey())) {
                updateTaxMainInfo();
            }
        }
    }

    public void compareData() {
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Without a selection the user is told to pick rows, and no data is loaded.
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaxCreditLevelListPlugin_3", "taxc-tsate-formplugin"));
            return;
        }

        // Rows are reloaded from the database by their primary keys, so the checks use stored
        // statuses rather than the values shown in the list.
        DynamicObject[] creditLevelObjects = BusinessDataServiceHelper.load(ENTITY_NAME, "id,comparestatus,comparemsg,updatestatus,updatemsg,evaluationyear,evaluationlevel,evaluationscore,org.id,org.name", new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
        StringBuilder errorSb = checkCanCompareData(creditLevelObjects);
        // One invalid row blocks the whole batch, and no row is compared.
        if (errorSb.length() > 0) {
            dealMessage(errorSb);
            return;
        }

        doCompareData(creditLevelObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("差异比对完成。", "TaxCreditLevelListPlugin_7", "taxc-tsate-formplugin"));
        // The refresh shows the statuses that the comparison wrote.
        billlist.refresh();
    }

    /**
     * A row may be compared only when its comparison is "undo" or "fail" and its update is "undo".
     * For example, comparestatus "diff" with updatestatus "undo" is rejected. Each rejected row
     * adds organisation name, year, a colon and the message, followed by SEPARATOR.
     */
    public StringBuilder checkCanCompareData(DynamicObject[] creditLevelObjects) {
        StringBuilder errorSb = new StringBuilder();
        for (DynamicObject dynObject : creditLevelObjects) {
            if (!("undo".equals(dynObject.getString("comparestatus")) || "fail".equals(dynObject.getString("comparestatus")))
                    || !"undo".equals(dynObject.getString("updatestatus"))) {
                errorSb.append(dynObject.getDynamicObject("org").getString("name")).append(dynObject.getString("evaluationyear")).append(":").
                        append(ResManager.loadKDString("只有勾选差异比对结果为未比对或比对失败，且更新状态为未更新的记录才可以操作数据差异比对。", "TaxCreditLevelListPlugin_4", "taxc-tsate-formplugin")).append(SEPARATOR);
            }
        }
        return errorSb;
    }


    public void doCompareData(DynamicObject[] creditLevelObjects) {
        // Delegates the whole selected batch to the business layer in one call.
        TaxCreditLevelBusiness.compareCredit(creditLevelObjects);
    }


    public void updateTaxMainInfo() {
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TaxCreditLevelListPlugin_3", "taxc-tsate-formplugin"));
            return;
        }

        // Loads the same field set as compareData so the check and the update work from current
        // stored values.
        DynamicObject[] creditLevelObjects = BusinessDataServiceHelper.load(ENTITY_NAME, "id,comparestatus,comparemsg,updatestatus,updatemsg,evaluationyear,evaluationlevel,evaluationscore,org.id,org.name", new QFilter[]{new QFilter("id", "in", list.getPrimaryKeyValues())});
        StringBuilder errorSb = checkCanUpdateTaxMainInfo(creditLevelObjects);
        if (errorSb.length() > 0) {
            dealMessage(errorSb);
            return;
        }

        // Runs only when every selected row passed the check. The refresh afterwards shows the new
        // update statuses.
        TaxCreditLevelBusiness.updateTaxMainInfo(creditLevelObjects);
        this.getView().showSuccessNotification(ResManager.loadKDString("数据更新完成。", "TaxCreditLevelListPlugin_5", "taxc-tsate-formplugin"));
        billlist.refresh();
    }

    /**
     * A row may update the tax main info only when its comparison is "diff" and its update is
     * "undo" or "fail". For example, diff/fail is allowed, while same/undo or diff/success are
     * rejected.
     */
    public StringBuilder checkCanUpdateTaxMainInfo(DynamicObject[] creditLevelObjects) {
        StringBuilder errorSb = new StringBuilder();
        for (DynamicObject dynObject : creditLevelObjects) {
            if (!"diff".equals(dynObject.getString("comparestatus"))
                    || !("undo".equals(dynObject.getString("updatestatus")) || "fail".equals(dynObject.getString("updatestatus")))) {
                errorSb.append(dynObject.getDynamicObject("org").getString("name")).append(dynObject.getString("evaluationyear")).append(":").
                        append(ResManager.loadKDString("只有勾选差异比对结果为有差异，更新状态为未更新或更新失败的记录才可以操作更新纳税主体信息。", "TaxCreditLevelListPlugin_6", "taxc-tsate-formplugin")).append(SEPARATOR);
            }
        }
        return errorSb;
    }



    private void dealMessage(StringBuilder message) {
        if (StringUtils.isNotBlank(message.toString())) {
            // String.split drops trailing empty strings, so one rejected row, ending in a single
            // separator, yields one piece.
            String[] messages = message.toString().split(System.getProperty("line.separator"));
            // A single error goes to a plain error notification. Two or more are shown together in
            // an operation-result dialog.
            if (messages.length == 1) {
                this.getView().showErrorNotification(message.toString());
            } else {
                // The open style of this list view's own show parameter is set to Modal before the
                // result dialog is shown.
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                this.getView().showOperationResult(operationResult);
            }
        }
    }

    private void dealNsrxx(PackageDataEvent e, AbstractColumnDesc columnDesc) {
        DynamicObject data = e.getRowData();
        // Queries bastax_taxorg once for each rendered cell of the nsrsbh and org.enable columns,
        // so every row costs up to two lookups.
        QFilter qFilter = new QFilter("org", "=", data.getDynamicObject("org").getLong("id"));
        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "unifiedsocialcode,status", new QFilter[]{qFilter});
        // When the organisation has no tax organisation record, the cell keeps its original value.
        if (temp != null) {
            if ("nsrsbh".equals(columnDesc.getKey())) {
                e.setFormatValue(temp.getString("unifiedsocialcode"));
            }
            if ("org.enable".equals(columnDesc.getKey())) {
                // The org.enable column shows the raw status code from the tax organisation, not
                // the organisation's own enable flag.
                e.setFormatValue(temp.getString("status"));
            }
        }
    }


    private CommonFilterColumn getOrgFilterColumn(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // Returns the first common filter column on an "org." field, so only one organisation
            // column is converted.
            if (filterColumn.getFieldName().startsWith("org.") && filterColumn instanceof CommonFilterColumn) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }

    private List<ComboItem> getOrgComboItem() {
        String orgListCache = "orgListCache";
        String orgListCacheString = this.getPageCache().get(orgListCache);
        List<Map<String, String>> orgList = new ArrayList<>();
        // An absent or empty cached list triggers a fresh query, so an empty result is queried
        // again on every call instead of being cached for good.
        if (orgListCacheString == null || StringUtils.equals(orgListCacheString, "[]")) {
            orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{ENTITY_NAME}, null, null, Boolean.FALSE);
            this.getPageCache().put(orgListCache, SerializationUtils.toJsonString(orgList));
        } else {
            // Cached JSON is read back as the raw class of the empty ArrayList created above, so
            // element types come from the JSON deserializer.
            orgList = (List)SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        return OrgUtils.getComboItems(orgList);
    }
}
