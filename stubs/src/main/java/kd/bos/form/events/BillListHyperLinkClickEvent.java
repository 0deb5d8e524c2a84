package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/**
 * 替身：苍穹平台单据列表超链接点击事件：另带被点的行。
 */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, ListSelectedRow currentRow) {
        super(source, fieldName);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
