package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import standin.view.FormModel;
import standin.view.MemoryPageCache;
import standin.view.ViewState;

/**
 * 替身：苍穹平台表单视图。不渲染界面，只把插件做的事记到 {@link ViewState}：消息、提示、确认框、
 * 打开的界面、可见性、锁定性、返回数据、关闭等；模型值存在界面实体的 DynamicObject 里。
 * 控件按界面实体的字段类型给出（基础资料、多选基础资料、下拉、日期、带 “_tag” 字段的大文本），
 * “billlistap” 是单据列表，“filtercontainerap” 是过滤面板，其余为普通控件；也可预先指定控件类型。
 * 子界面关闭时，按打开它时的关闭回调回调父界面的插件。
 */
public class FormView implements IFormView {

    private final FormShowParameter showParameter;
    private final FormViewPluginProxy pluginProxy;
    private final ViewState state = new ViewState();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new LinkedHashMap<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private String listEntityId;
    private IFormView parentView;
    private IDataModel model;
    private IPageCache pageCache;
    private ClientViewProxy clientViewProxy;

    public FormView(FormShowParameter showParameter) {
        this(showParameter, new FormViewPluginProxy());
    }

    protected FormView(FormShowParameter showParameter, FormViewPluginProxy pluginProxy) {
        this.showParameter = showParameter;
        this.pluginProxy = pluginProxy;
    }

    public ViewState getState() {
        return state;
    }

    public FormViewPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    /**
     * 把插件装到界面上。
     */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        pluginProxy.registerPlugin(plugin);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * 预先指定某控件的类型（界面实体元数据看不出来时）。
     */
    public void setControlType(String key, Class<? extends Control> type) {
        controlTypes.put(key, type);
        controls.remove(key);
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    public Map<String, List<AbstractFormPlugin>> getClickListeners() {
        return clickListeners;
    }

    public Map<String, List<AbstractFormPlugin>> getItemClickListeners() {
        return itemClickListeners;
    }

    /**
     * 界面上单据列表控件所列的实体（列表界面即单据实体）。
     */
    public String getListEntityId() {
        return listEntityId;
    }

    public void setListEntityId(String listEntityId) {
        this.listEntityId = listEntityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /**
     * 当前行（焦点行）；未指定时为首个选中行。
     */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focusRow != null) {
            return focusRow;
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void setFocusRow(ListSelectedRow focusRow) {
        this.focusRow = focusRow;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        if (model == null) {
            model = new FormModel(this, getEntityId());
        }
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        Class<? extends Control> type = controlTypes.get(key);
        if (type == null) {
            type = controlTypeOf(key);
        }
        try {
            return type.getConstructor(String.class, IFormView.class).newInstance(key, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("控件创建失败：" + key, e);
        }
    }

    private Class<? extends Control> controlTypeOf(String key) {
        if ("billlistap".equals(key)) {
            return BillList.class;
        }
        if ("filtercontainerap".equals(key)) {
            return FilterContainer.class;
        }
        IDataEntityProperty property = getModel().getDataEntityType().getProperty(key);
        if (property == null) {
            return Control.class;
        }
        if (property instanceof MulBasedataProp) {
            return MulBasedataEdit.class;
        }
        if (property instanceof BasedataProp) {
            return BasedataEdit.class;
        }
        if (property instanceof ComboProp) {
            return ComboEdit.class;
        }
        if (property instanceof DateTimeProp) {
            return DateEdit.class;
        }
        if (getModel().getDataEntityType().getProperty(key + "_tag") != null) {
            return LargeTextEdit.class;
        }
        return FieldEdit.class;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return showParameter.getFormId();
    }

    /**
     * 父界面；独立打开的界面给一个空的父界面（门户），其上的动作同样记录。
     */
    @Override
    public IFormView getParentView() {
        if (parentView == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("parent");
            parentView = new FormView(parameter);
        }
        return parentView;
    }

    /**
     * 已有的父界面（未取用过时为 null）。
     */
    public IFormView getParentViewIfAny() {
        return parentView;
    }

    @Override
    public IPageCache getPageCache() {
        if (pageCache == null) {
            pageCache = new MemoryPageCache(getPageId());
        }
        return pageCache;
    }

    @Override
    public void showMessage(String message) {
        state.record("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        // The message type is ignored, and no dialog is shown as on the platform; the text is only
        // recorded.
        state.record("message", message + (detail == null || detail.isEmpty() ? "" : " | " + detail.trim()));
    }

    @Override
    public void showTipNotification(String message) {
        state.record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        state.record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        state.record("success", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, type, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, type, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        // No dialog is shown, unlike the platform, and the options, confirm type and button names
        // are dropped; only the message, detail, listener and custom value are kept in the
        // recorded confirm.
        state.addConfirm(new ViewState.Confirm(message, detail, listener, customValue));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        state.record("operationResult", "success=" + result.isSuccess() + ", " + result.getMessage(), result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        // No child page is opened as the platform would; the parameter is only recorded, after the
        // parent page id is filled in when it was missing.
        state.addShownForm(parameter);
    }

    @Override
    public void showPictureView(String[] urls, int index) {
        state.record("pictureView", Arrays.toString(urls) + " @" + index);
    }

    @Override
    public void openUrl(String url) {
        // The URL is only recorded; nothing is opened in a browser.
        state.record("openUrl", url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            state.setVisible(key, Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            state.setEnabled(key, Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        state.record("formTitle", title == null ? null : title.getLocaleValue());
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            Object value = entry.getValue();
            shown.put(entry.getKey(), value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
        }
        state.record("controlMetadata", key + " " + shown);
    }

    @Override
    public void updateView() {
        // Nothing is pushed to a client here; only the refresh request is recorded, keyed by the
        // page id.
        state.record("updateView", getPageId());
    }

    @Override
    public void updateView(String key) {
        state.record("updateView", key);
    }

    @Override
    public void setReturnData(Object returnData) {
        state.setReturnData(returnData);
    }

    @Override
    public Object getReturnData() {
        return state.getReturnData();
    }

    @Override
    public void returnDataToParent(Object returnData) {
        state.setReturnData(returnData);
        state.record("returnDataToParent", String.valueOf(returnData));
    }

    /**
     * 关闭界面；打开时带了关闭回调的，回调父界面的插件（带返回数据）；最后通知本界面的插件页面释放。
     */
    @Override
    public void close() {
        if (state.isClosed()) {
            return;
        }
        state.setClosed(true);
        state.record("close", getPageId());
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parentView instanceof FormView) {
            FormView parent = (FormView) parentView;
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), state.getReturnData());
            parent.getState().record("closedCallBack", callBack.getActionId() + " returnData=" + state.getReturnData());
            parent.getPluginProxy().fireClosedCallBack(event, callBack.getPlugin());
        }
        getPluginProxy().firePageRelease(new EventObject(this));
    }

    @Override
    public void sendFormAction(IFormView view) {
        state.record("sendFormAction", view == null ? null : view.getPageId());
    }

    /**
     * 执行界面操作：触发插件的操作前事件；未被取消时操作成功，再触发操作后事件。
     * "refresh" 是刷新操作，其余按空操作执行。
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        state.record("invokeOperation", operateKey);
        // No operation configured for the key runs, unlike the platform: "refresh" becomes Refresh
        // and every other key Donothing, and the result succeeds unless a before-operation plugin
        // cancels it.
        AbstractOperate operate = "refresh".equals(operateKey) ? new Refresh() : new Donothing();
        operate.setOperateKey(operateKey);
        operate.setEntityId(getEntityId());
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        pluginProxy.fireBeforeDoOperation(before);
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        result.setSuccess(true);
        pluginProxy.fireAfterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(pluginProxy)) {
            return (T) pluginProxy;
        }
        if (serviceClass == IClientViewProxy.class || serviceClass == ClientViewProxy.class) {
            if (clientViewProxy == null) {
                clientViewProxy = new ClientViewProxy(state);
            }
            return (T) clientViewProxy;
        }
        // Only the plugin proxy and the client view proxy are offered; any other service class
        // throws here, while the platform view serves more.
        throw new IllegalArgumentException("界面未提供该服务：" + serviceClass.getName());
    }
}
