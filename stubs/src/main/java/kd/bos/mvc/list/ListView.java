package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;

/**
 * 替身：苍穹平台列表视图：列出单据实体的行；选中行、当前行、过滤面板的过滤值由启动器设置（行取自库）。
 */
public class ListView extends FormView implements IListView {

    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(ListShowParameter showParameter) {
        super(showParameter, new ListViewPluginProxy());
        setListEntityId(showParameter.getBillFormId());
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }

    @Override
    public ListViewPluginProxy getPluginProxy() {
        return (ListViewPluginProxy) super.getPluginProxy();
    }

    @Override
    public String getBillFormId() {
        return getFormShowParameter().getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
