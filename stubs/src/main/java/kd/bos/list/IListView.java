package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

/**
 * 替身：苍穹平台列表视图接口：选中行、当前行、列表的单据实体、过滤面板的过滤值。
 */
public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRow getCurrentSelectedRowInfo();

    Object getFocusRowPkId();

    String getBillFormId();

    ControlFilters getControlFilters();
}
