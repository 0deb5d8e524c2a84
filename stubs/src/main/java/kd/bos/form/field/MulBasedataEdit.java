package kd.bos.form.field;

import kd.bos.form.IFormView;

/**
 * 替身：苍穹平台多选基础资料字段控件。
 */
public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
