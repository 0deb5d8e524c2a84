package kd.bos.form.field;

import kd.bos.form.IFormView;

/**
 * 替身：苍穹平台大文本字段控件：全文存于标签字段“字段标识_tag”。
 */
public class LargeTextEdit extends FieldEdit {

    public LargeTextEdit() {
    }

    public LargeTextEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
