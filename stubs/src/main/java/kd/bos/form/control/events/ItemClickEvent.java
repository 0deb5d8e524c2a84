package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * 替身：苍穹平台工具栏按钮点击事件：来源为工具栏控件，带按钮标识。
 */
public class ItemClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
