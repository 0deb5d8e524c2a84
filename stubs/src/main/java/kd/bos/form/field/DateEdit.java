package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import standin.view.FormModel;

/**
 * 替身：苍穹平台日期字段控件：可选的最大日期记到视图。
 */
public class DateEdit extends FieldEdit {

    public DateEdit() {
    }

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMaxDate(Date maxDate) {
        // This stub only records the date; the platform control also limits which dates can be
        // picked.
        record("maxDate", FormModel.display(maxDate));
    }
}
