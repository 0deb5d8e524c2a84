package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import standin.view.ViewState;

/**
 * 替身：苍穹平台字段编辑控件基类：控件标识即模型字段标识。
 */
public class FieldEdit extends Control {

    public FieldEdit() {
    }

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /**
     * Only records the flag; unlike the platform, it marks no field as required on the page.
     */
    public void setMustInput(boolean mustInput) {
        record("mustInput", String.valueOf(mustInput));
    }

    public String getFieldKey() {
        return getKey();
    }

    /**
     * 所绑定字段的属性（取自界面实体元数据）；实体没有该字段时为 null。
     */
    public IDataEntityProperty getProperty() {
        IDataModel model = getModel();
        return model == null ? null : model.getDataEntityType().getProperty(getKey());
    }

    /**
     * 把控件上的改动记到视图记录里。
     */
    protected void record(String kind, String text) {
        ViewState state = ViewState.of(getView());
        if (state != null) {
            state.record(kind, getKey() + " " + text);
        }
    }
}
