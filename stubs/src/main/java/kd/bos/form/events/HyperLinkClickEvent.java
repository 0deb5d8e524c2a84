package kd.bos.form.events;

import java.util.EventObject;

/**
 * 替身：苍穹平台超链接点击事件：来源为控件，带字段标识。
 */
public class HyperLinkClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
