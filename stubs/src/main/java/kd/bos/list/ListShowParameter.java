package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * 替身：苍穹平台列表界面打开参数：列表对应的单据实体、是否查找（F7）、多选、过滤参数。
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private int f7Style;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    /**
     * 过滤方案；替身不带方案，为 null。
     */
    public String getFilterSchemeId() {
        return null;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /**
     * 列表界面本身的打开参数（即本参数）。
     */
    public FormShowParameter getShowParameter() {
        return this;
    }

    @Override
    public String toString() {
        return super.toString() + ", billFormId=" + billFormId + (lookUp ? ", lookUp" : "")
                + (multiSelect ? ", multiSelect" : "") + (f7Style == 0 ? "" : ", f7Style=" + f7Style)
                + (listFilterParameter.allFilters().isEmpty() ? "" : ", filter=" + listFilterParameter);
    }
}
