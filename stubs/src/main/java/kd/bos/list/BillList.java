package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import standin.view.ViewState;

/**
 * 替身：苍穹平台单据列表控件：选中行与当前行取自所在视图，刷新记到视图，带列表过滤参数。
 */
public class BillList extends Control {

    private final ListFilterParameter filterParameter = new ListFilterParameter();

    public BillList() {
    }

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof FormView ? ((FormView) getView()).getSelectedRows()
                : new ListSelectedRowCollection();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getView() instanceof FormView ? ((FormView) getView()).getCurrentSelectedRowInfo() : null;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /**
     * 清除列表的选中行。
     */
    public void clearSelection() {
        if (getView() instanceof FormView) {
            ((FormView) getView()).getSelectedRows().clear();
            ((FormView) getView()).setFocusRow(null);
        }
        ViewState state = ViewState.of(getView());
        if (state != null) {
            state.record("clearSelection", getKey());
        }
    }

    /**
     * Only records the refresh and any filter; unlike the platform list, no rows are reloaded.
     */
    public void refresh() {
        ViewState state = ViewState.of(getView());
        if (state != null) {
            state.record("refresh", getKey() + (filterParameter.allFilters().isEmpty() ? ""
                    : " filter=" + filterParameter));
        }
    }
}
