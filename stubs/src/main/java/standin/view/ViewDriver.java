/*
 * The driver fires plugin events directly, with no client or server round trip. An operation runs
 * no real operation logic. An F7 click returns its lookup parameter instead of opening the list. A
 * list loads every matching row at once. Confirm boxes and child forms close only when the caller
 * invokes confirm or closedCallBack.
 */
package standin.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身机制：启动器用的界面驱动。建一个装好插件的界面（表单或列表），替平台触发插件事件
 * （打开、点击、工具栏、操作、超链接、字段改变、F7、确认框与关闭回调、过滤面板、取数打包），
 * 再读出插件在界面上做过的事（{@link #summary()}）。列表的选中行与数据取自库。
 */
public class ViewDriver {

    private final FormView view;
    private final Map<String, List<String>> operationColumns = new LinkedHashMap<>();

    public ViewDriver(FormView view) {
        this.view = view;
    }

    /**
     * 表单界面：界面标识即实体标识；只建界面、装插件，不触发事件。
     */
    public static ViewDriver form(String formId, Map<String, Object> customParams, Class<?>... pluginClasses) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return create(parameter, pluginClasses);
    }

    /**
     * 单据列表界面：列出 entityId 的行。
     */
    public static ViewDriver list(String entityId, Map<String, Object> customParams, Class<?>... pluginClasses) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entityId);
        parameter.setBillFormId(entityId);
        parameter.setCustomParams(customParams);
        return create(parameter, pluginClasses);
    }

    /**
     * 按打开参数建界面：列表参数建列表视图，其余建表单视图。
     */
    public static ViewDriver create(FormShowParameter parameter, Class<?>... pluginClasses) {
        FormView view = parameter instanceof ListShowParameter ? new ListView((ListShowParameter) parameter)
                : new FormView(parameter);
        for (Class<?> pluginClass : pluginClasses) {
            try {
                view.addPlugin((AbstractFormPlugin) pluginClass.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("插件创建失败：" + pluginClass.getName(), e);
            }
        }
        return new ViewDriver(view);
    }

    /**
     * 打开本界面用 showForm 打开过的界面（第 index 个），作为子界面：关闭时回调本界面。
     */
    public ViewDriver child(int index, Class<?>... pluginClasses) {
        FormShowParameter shown = view.getState().getShownForms().get(index);
        // 平台把打开参数序列化后交给子界面：自定义参数里的集合与映射到子界面成为 JSONArray / JSONObject
        for (Map.Entry<String, Object> param : shown.getCustomParams().entrySet()) {
            if (param.getValue() instanceof java.util.Collection || param.getValue() instanceof Map) {
                param.setValue(com.alibaba.fastjson.JSON.toJSON(param.getValue()));
            }
        }
        ViewDriver child = create(shown, pluginClasses);
        child.view.setParentView(view);
        return child;
    }

    public FormView getView() {
        return view;
    }

    public ViewState getState() {
        return view.getState();
    }

    public <T extends AbstractFormPlugin> T getPlugin(Class<T> pluginClass) {
        for (AbstractFormPlugin plugin : view.getPluginProxy().getPlugins()) {
            if (pluginClass.isInstance(plugin)) {
                return pluginClass.cast(plugin);
            }
        }
        return null;
    }

    /**
     * 指定控件类型（界面实体元数据看不出来时，如无元数据界面上的大文本）。
     */
    public ViewDriver controlType(String key, Class<? extends Control> type) {
        view.setControlType(key, type);
        return this;
    }

    /**
     * 界面上单据列表控件所列的实体（表单里嵌的列表用）。
     */
    public ViewDriver listEntity(String entityId) {
        view.setListEntityId(entityId);
        return this;
    }

    /**
     * 选中列表实体的这些行（按主键，取自库；库里没有的不选），首行为当前行。
     */
    public ViewDriver select(Object... pkIds) {
        String entity = view.getListEntityId();
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id",
                new QFilter("id", "in", ids(pkIds)).toArray());
        for (Object pk : ids(pkIds)) {
            for (DynamicObject row : rows) {
                if (String.valueOf(row.get("id")).equals(String.valueOf(pk))) {
                    view.getSelectedRows().add(new ListSelectedRow(row.get("id")));
                }
            }
        }
        view.getState().record("select", entity + " " + view.getSelectedRows());
        return this;
    }

    /**
     * 选中列表实体某分录的这些行（按分录主键，单据主键取自库）。
     */
    public ViewDriver selectEntries(String entryKey, Object... entryIds) {
        String entity = view.getListEntityId();
        String entryId = entryKey + ".id";
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + entryId,
                new QFilter(entryId, "in", ids(entryIds)).toArray());
        for (DynamicObject row : rows) {
            view.getSelectedRows().add(new ListSelectedRow(row.get("id"), row.get(entryId)));
        }
        view.getState().record("select", entity + " " + view.getSelectedRows());
        return this;
    }

    /**
     * 设过滤面板上某字段的过滤值。
     */
    public ViewDriver controlFilter(String fieldName, Object... values) {
        controlFilters().setFilter(fieldName, values);
        return this;
    }

    /**
     * 平台打开界面的事件顺序：initialize、registerListener、（新增状态）afterCreateNewData、beforeBindData、afterBindData。
     */
    public ViewDriver open() {
        initialize();
        registerListener();
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW && !(view instanceof ListView)) {
            afterCreateNewData();
        }
        beforeBindData();
        return afterBindData();
    }

    public ViewDriver initialize() {
        view.getPluginProxy().fireInitialize();
        return this;
    }

    public ViewDriver registerListener() {
        view.getPluginProxy().fireRegisterListener(new EventObject(view));
        return this;
    }

    public ViewDriver afterCreateNewData() {
        view.getPluginProxy().fireAfterCreateNewData(new EventObject(view.getModel()));
        return this;
    }

    public ViewDriver beforeBindData() {
        view.getPluginProxy().fireBeforeBindData(new EventObject(view));
        return this;
    }

    public ViewDriver afterBindData() {
        view.getPluginProxy().fireAfterBindData(new EventObject(view));
        return this;
    }

    /**
     * 点击控件（按钮等）：交给登记了该控件点击监听的插件。
     */
    public ViewDriver click(String key) {
        List<AbstractFormPlugin> targets = view.getClickListeners().get(key);
        if (targets == null) {
            view.getState().record("click", key + "（无插件监听）");
            return this;
        }
        view.getState().record("click", key);
        view.getPluginProxy().fireClick(new EventObject(view.getControl(key)), targets);
        return this;
    }

    /**
     * 点击工具栏按钮：交给登记了工具栏（或该按钮）点击监听的插件，来源为其登记的工具栏控件。
     */
    public ViewDriver itemClick(String itemKey) {
        List<AbstractFormPlugin> targets = new ArrayList<>();
        String toolbar = null;
        for (Map.Entry<String, List<AbstractFormPlugin>> entry : view.getItemClickListeners().entrySet()) {
            toolbar = toolbar == null || entry.getKey().equals(itemKey) ? entry.getKey() : toolbar;
            for (AbstractFormPlugin plugin : entry.getValue()) {
                if (!targets.contains(plugin)) {
                    targets.add(plugin);
                }
            }
        }
        if (view instanceof ListView) {
            // 列表界面的工具栏（toolbarap）由平台把点击交给全部列表插件，插件不必登记监听
            toolbar = toolbar == null ? "toolbarap" : toolbar;
            for (AbstractFormPlugin plugin : view.getPluginProxy().getPlugins()) {
                if (!targets.contains(plugin)) {
                    targets.add(plugin);
                }
            }
        }
        if (targets.isEmpty()) {
            view.getState().record("itemClick", itemKey + "（无插件监听）");
            return this;
        }
        view.getState().record("itemClick", itemKey);
        view.getPluginProxy().fireItemClick(new ItemClickEvent(view.getControl(toolbar), itemKey), targets);
        return this;
    }

    public OperationResult operation(String operateKey) {
        return operation(operateKey, null, true);
    }

    /**
     * 执行操作：操作前事件（带操作变量；"refresh" 为刷新操作，其余为空操作），未被取消时以给定的成败
     * 触发操作后事件。返回操作结果。
     */
    public OperationResult operation(String operateKey, Map<String, String> varMap, boolean success) {
        // On the platform, an operation key runs the operation configured for the form, such as
        // save or submit, and the after-event reports that operation's real outcome. Here any key
        // except "refresh" gets a Donothing operation, so no data is saved or validated. The
        // after-event result carries only the success flag passed in by the caller, or true
        // through the one-argument overload.
        AbstractOperate operate = "refresh".equals(operateKey) ? new Refresh() : new Donothing();
        operate.setOperateKey(operateKey);
        operate.setEntityId(view.getEntityId());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (varMap != null) {
            before.getVarMap().putAll(varMap);
        }
        OperationResult result = new OperationResult();
        view.getState().record("operation", operateKey);
        view.getPluginProxy().fireBeforeDoOperation(before);
        if (before.isCancel()) {
            view.getState().record("operation", operateKey + " 被插件取消");
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(success);
        view.getPluginProxy().fireAfterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    /**
     * 点击单据列表某行某字段的超链接；插件未取消时平台以查看状态打开该单据。
     */
    public ViewDriver hyperLinkClick(String fieldName, Object pkId) {
        ListSelectedRow row = null;
        for (ListSelectedRow selected : view.getSelectedRows()) {
            if (String.valueOf(selected.getPrimaryKeyValue()).equals(String.valueOf(pkId))) {
                row = selected;
            }
        }
        if (row == null) {
            row = new ListSelectedRow(ids(pkId)[0]);
        }
        view.setFocusRow(row);
        BillList list = view.getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, fieldName, row));
        view.getState().record("hyperLinkClick", fieldName + " @" + row);
        listProxy().fireBillListHyperLinkClick(args);
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(view.getListEntityId());
            bill.setPkId(row.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.VIEW);
            view.showForm(bill);
        }
        return this;
    }

    /**
     * 用户在界面上改字段值（触发 propertyChanged）。
     */
    public ViewDriver setValue(String key, Object value) {
        view.getModel().setValue(key, value);
        return this;
    }

    /**
     * 只触发某字段的 propertyChanged（值不变）。
     */
    public ViewDriver propertyChanged(String key) {
        IDataEntityProperty property = view.getModel().getDataEntityType().getProperty(key);
        view.getPluginProxy().firePropertyChanged(new PropertyChangedArgs(view.getModel(), property));
        return this;
    }

    /**
     * 点开基础资料字段的 F7：交给该控件的选择前监听，返回将要打开的选择列表参数（被取消时为 null）。
     */
    public ListShowParameter beforeF7Select(String key) {
        BasedataEdit edit = view.getControl(key);
        IDataEntityProperty property = edit.getProperty();
        String baseEntity = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(baseEntity);
        parameter.setBillFormId(baseEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(edit instanceof MulBasedataEdit);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, parameter);
        // The platform opens the lookup list after the listeners pass. Here the listeners are
        // called in registration order and the prepared parameter is only recorded and returned,
        // so no selection list opens and no value comes back into the field.
        for (BeforeF7SelectListener listener : edit.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            view.getState().record("f7", key + " 被插件取消");
            return null;
        }
        view.getState().record("f7", key + " " + parameter);
        return parameter;
    }

    /**
     * 点开过滤面板某字段的 F7：先交给列表插件，再交给过滤面板登记的监听；返回事件（含插件加的条件）。
     */
    public BeforeFilterF7SelectEvent filterBeforeF7Select(String fieldName, String refEntityId) {
        FilterContainer container = view.getControl("filtercontainerap");
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(container, fieldName, refEntityId);
        listProxy().fireFilterContainerBeforeF7Select(event);
        for (BeforeFilterF7SelectListener listener : new ArrayList<>(container.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        view.getState().record("filterF7", fieldName + " qfilters=" + event.getQfilters() + " custom="
                + event.getCustomQFilters() + (event.getCustomParams().isEmpty() ? "" : " params=" + event.getCustomParams()));
        return event;
    }

    /**
     * 回答确认框：取该回调标识最近一次确认框的自定义值，回调登记的插件（未登记时全部插件）。
     */
    public ViewDriver confirm(String callBackId, MessageBoxResult result) {
        ViewState.Confirm confirm = view.getState().lastConfirm(callBackId);
        Object target = confirm == null || confirm.getListener() == null ? null : confirm.getListener().getPlugin();
        view.getState().record("confirmCallBack", callBackId + " " + result);
        view.getPluginProxy().fireConfirmCallBack(new MessageBoxClosedEvent(view, callBackId, result,
                confirm == null ? null : confirm.getCustomValue()), target);
        return this;
    }

    /**
     * 子界面带回数据关闭：回调打开它时登记关闭回调（该动作标识）的插件。
     */
    public ViewDriver closedCallBack(String actionId, Object returnData) {
        Object target = null;
        for (FormShowParameter shown : view.getState().getShownForms()) {
            CloseCallBack callBack = shown.getCloseCallBack();
            if (callBack != null && actionId.equals(callBack.getActionId())) {
                target = callBack.getPlugin();
            }
        }
        view.getState().record("closedCallBack", actionId + " returnData=" + returnData);
        view.getPluginProxy().fireClosedCallBack(new ClosedCallBackEvent(view, actionId, returnData), target);
        return this;
    }

    /**
     * 过滤面板初始化：给出常用过滤与方案过滤的字段，下拉选项取自列表实体元数据（下拉字段）
     * 或库（基础资料 “x.name / x.number / x.id”）。插件改完后，带缺省值的列成为过滤面板的过滤值。
     */
    public FilterContainerInitArgs filterContainerInit(String[] commonFields, String[] schemeFields) {
        FilterContainerInitEvent event = new FilterContainerInitEvent(view.getControl("filtercontainerap"));
        for (String field : commonFields) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            column.setComboItems(comboItemsOf(field));
            event.getCommonFilterColumns().add(column);
        }
        for (String field : schemeFields == null ? new String[0] : schemeFields) {
            SchemeFilterColumn column = new SchemeFilterColumn(field);
            column.setComboItems(comboItemsOf(field));
            event.getSchemeFilterColumns().add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        listProxy().fireFilterContainerInit(args);
        List<FilterColumn> columns = new ArrayList<>(event.getCommonFilterColumns());
        columns.addAll(event.getSchemeFilterColumns());
        for (FilterColumn column : columns) {
            view.getState().record("filterColumn", column.toString());
            if (!column.getDefaultValues().isEmpty() && !controlFilters().getFilters().containsKey(column.getFieldName())) {
                putControlFilter(column.getFieldName(), column.getDefaultValues());
            }
        }
        return args;
    }

    /**
     * 一项过滤值 {"FieldName": [字段], "Value": [值…]}，供 {@link #search} 用。
     */
    public static Map<String, List<Object>> filterValue(String fieldName, Object... values) {
        Map<String, List<Object>> filter = new LinkedHashMap<>();
        filter.put("FieldName", new ArrayList<>(Arrays.asList((Object) fieldName)));
        filter.put("Value", new ArrayList<>(Arrays.asList(values)));
        return filter;
    }

    /**
     * 过滤面板点“搜索”（常用过滤值）：触发搜索事件，过滤值成为过滤面板的过滤值，再触发搜索后事件。
     */
    @SafeVarargs
    public final ViewDriver search(Map<String, List<Object>>... customFilters) {
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", new ArrayList<>(Arrays.asList(customFilters)));
        filterValues.put("schemefilter", new ArrayList<>());
        filterValues.put("fastfilter", new ArrayList<>());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(
                new SearchClickEvent(view.getControl("filtercontainerap"), filterValues));
        view.getState().record("search", String.valueOf(filterValues.get("customfilter")));
        listProxy().fireFilterContainerSearchClick(args);
        for (Map<String, List<Object>> filter : customFilters) {
            putControlFilter(String.valueOf(filter.get("FieldName").get(0)), filter.get("Value"));
        }
        listProxy().fireFilterContainerAfterSearchClick(args);
        return this;
    }

    /**
     * 列表取数前设过滤：由过滤面板的过滤值（“.id” 字段与非基础资料字段，值在列中）加上给定条件，
     * 交插件修改后返回。
     */
    public List<QFilter> setFilter(QFilter... extra) {
        List<QFilter> filters = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(view.getListEntityId());
        for (Map.Entry<String, kd.bos.entity.filter.ControlFilter> entry : controlFilters().getFilters().entrySet()) {
            String field = entry.getKey();
            List<Object> values = entry.getValue().getValue();
            int dot = field.indexOf('.');
            boolean basedata = dot > 0 && type.getProperty(field.substring(0, dot)) instanceof BasedataProp;
            if (values.isEmpty() || (basedata && !field.endsWith(".id")) || (dot < 0 && type.getProperty(field) == null)) {
                continue;
            }
            filters.add(new QFilter(field, "in", field.endsWith(".id") ? Arrays.asList(ids(values.toArray())) : values));
        }
        filters.addAll(Arrays.asList(extra));
        SetFilterEvent event = new SetFilterEvent(view, filters);
        listProxy().fireSetFilter(event);
        view.getState().record("setFilter", String.valueOf(event.getQFilters()));
        return event.getQFilters();
    }

    /**
     * 列表里的操作列及其操作（打包时的显示值是操作项列表）。
     */
    public ViewDriver operationColumn(String key, String... operationKeys) {
        operationColumns.put(key, Arrays.asList(operationKeys));
        return this;
    }

    /**
     * 列表取数与打包：建列（未给列时为实体单据头字段）、设过滤、建取数器、取数，逐行逐列触发打包事件；
     * 每行的显示值记到界面并返回。
     */
    public List<String> loadList(String... columnKeys) {
        String entity = view.getListEntityId();
        List<IListColumn> columns = new ArrayList<>();
        if (columnKeys.length == 0) {
            for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                if (!(property instanceof EntryProp)) {
                    columns.add(new ListColumn(property.getName()));
                }
            }
        } else {
            for (String key : columnKeys) {
                columns.add(new ListColumn(key));
            }
        }
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(view, columns);
        listProxy().fireBeforeCreateListColumns(columnsArgs);
        view.getState().record("columns", String.valueOf(columnsArgs.getListColumns()));
        List<QFilter> filters = setFilter();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        listProxy().fireBeforeCreateListDataProvider(providerArgs);
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        provider.setEntityId(entity);
        BillList list = view.getControl("billlistap");
        List<QFilter> all = new ArrayList<>(filters);
        all.addAll(list.getFilterParameter().allFilters());
        provider.setQFilters(all);
        // A platform list fetches one page at a time. This call asks for rows 0 through
        // Integer.MAX_VALUE in a single request. Every row matching the filters is therefore
        // packaged and recorded, with no page size applied.
        DynamicObjectCollection data = provider.getData(0, Integer.MAX_VALUE);
        listProxy().fireBeforePackageData(new BeforePackageDataEvent(view, data));
        List<String> shownRows = new ArrayList<>();
        for (DynamicObject row : data) {
            StringBuilder shown = new StringBuilder();
            for (IListColumn column : columnsArgs.getListColumns()) {
                String key = column.getListFieldKey();
                Object value = operationColumns.containsKey(key) ? operationItems(key) : row.get(key);
                PackageDataEvent event = new PackageDataEvent(new ColumnDesc(key), row, value);
                listProxy().firePackageData(event);
                shown.append(shown.length() == 0 ? "" : ", ").append(key).append('=')
                        .append(FormModel.display(event.getFormatValue()))
                        .append(event.getNoLinkKey().contains(key) ? "(无链接)" : "");
            }
            shownRows.add(shown.toString());
            view.getState().record("row", row.getPkValue() + ": " + shown);
        }
        return shownRows;
    }

    /**
     * 摘要：界面与插件、插件动作、模型值、页面缓存；父界面上有动作时一并列出。
     */
    public String summary() {
        StringBuilder sb = new StringBuilder();
        sb.append(view.getClass().getSimpleName()).append(' ').append(view.getEntityId()).append(" (page ")
                .append(view.getPageId()).append(") plugins=");
        List<String> names = new ArrayList<>();
        for (AbstractFormPlugin plugin : view.getPluginProxy().getPlugins()) {
            names.add(plugin.getClass().getSimpleName());
        }
        sb.append(names).append('\n').append(view.getState().summary());
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : view.getModel().getDataEntity().standinValues().entrySet()) {
            values.put(entry.getKey(), FormModel.display(entry.getValue()));
        }
        if (!values.isEmpty()) {
            sb.append("  model: ").append(values).append('\n');
        }
        Map<String, String> cache = ((MemoryPageCache) view.getPageCache()).getAll();
        if (!cache.isEmpty()) {
            sb.append("  pageCache: ").append(cache).append('\n');
        }
        if (view instanceof ListView && !controlFilters().getFilters().isEmpty()) {
            sb.append("  controlFilters: ").append(controlFilters()).append('\n');
        }
        FormView parent = view.getParentViewIfAny() instanceof FormView ? (FormView) view.getParentViewIfAny() : null;
        if (parent != null && !parent.getState().summary().isEmpty()) {
            sb.append("parent ").append(parent.getEntityId()).append(":\n").append(parent.getState().summary());
        }
        return sb.toString();
    }

    private ListViewPluginProxy listProxy() {
        if (!(view.getPluginProxy() instanceof ListViewPluginProxy)) {
            throw new IllegalStateException("不是列表界面：" + view.getEntityId());
        }
        return (ListViewPluginProxy) view.getPluginProxy();
    }

    private ControlFilters controlFilters() {
        if (!(view instanceof ListView)) {
            throw new IllegalStateException("不是列表界面：" + view.getEntityId());
        }
        return ((ListView) view).getControlFilters();
    }

    /**
     * 记过滤值；基础资料 “x.name / x.number” 列的值是主键时，也记作 “x.id”。
     */
    private void putControlFilter(String field, List<Object> values) {
        controlFilters().setFilter(field, values.toArray());
        int dot = field.indexOf('.');
        if (dot > 0 && !field.endsWith(".id") && !values.isEmpty()) {
            boolean allIds = true;
            for (Object value : values) {
                allIds &= value != null && String.valueOf(value).matches("-?\\d+");
            }
            IDataEntityProperty head = EntityMetadataCache.getDataEntityType(view.getListEntityId())
                    .getProperty(field.substring(0, dot));
            if (allIds && head instanceof BasedataProp) {
                controlFilters().setFilter(field.substring(0, dot) + ".id", values.toArray());
            }
        }
    }

    private List<ComboItem> comboItemsOf(String field) {
        String entity = view.getListEntityId();
        if (entity == null || !EntityMetadataCache.exists(entity)) {
            return null;
        }
        int dot = field.indexOf('.');
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(entity)
                .getProperty(dot > 0 ? field.substring(0, dot) : field);
        List<ComboItem> items = new ArrayList<>();
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                items.add(new ComboItem(item.getName(), item.getValue()));
            }
            return items;
        }
        if (property instanceof BasedataProp && dot > 0) {
            String baseEntity = ((BasedataProp) property).getBaseEntityId();
            String rest = field.substring(dot + 1);
            String caption = "number".equals(rest) ? "number" : "name";
            if (!EntityMetadataCache.exists(baseEntity)
                    || EntityMetadataCache.getDataEntityType(baseEntity).getProperty(caption) == null) {
                return null;
            }
            for (DynamicObject row : QueryServiceHelper.query(baseEntity, "id," + caption, null)) {
                items.add(new ComboItem(new LocaleString(row.getString(caption)), row.getString("id")));
            }
            return items;
        }
        return null;
    }

    private List<OperationColItem> operationItems(String key) {
        List<OperationColItem> items = new ArrayList<>();
        for (String operationKey : operationColumns.get(key)) {
            items.add(new OperationColItem(operationKey, new LocaleString(operationKey)));
        }
        return items;
    }

    private static Object[] ids(Object... values) {
        Object[] ids = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            ids[i] = value instanceof String && ((String) value).matches("-?\\d+") ? Long.valueOf((String) value) : value;
        }
        return ids;
    }
}
