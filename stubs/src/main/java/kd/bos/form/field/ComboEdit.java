package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * 替身：苍穹平台下拉字段控件：插件设置的选项记到视图。
 */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public ComboEdit() {
    }

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? null : new ArrayList<>(items);
        // This stub only records the options; the platform control also shows them in the
        // dropdown.
        record("comboItems", String.valueOf(comboItems));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
