package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * 替身：苍穹平台过滤面板中的一列：字段名、缺省值、下拉选项。
 */
public class FilterColumn {

    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();
    private List<ComboItem> comboItems;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(values));
    }

    /**
     * 按列表设缺省值（列表的各项即各缺省值）。
     */
    public void setDefaultValues(List<?> values) {
        defaultValues = values == null ? new ArrayList<>() : new ArrayList<Object>(values);
    }

    /**
     * 设单个缺省值；null 清空缺省值。
     */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null) {
            defaultValues.add(value);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(fieldName).append(" default=").append(defaultValues);
        if (comboItems != null) {
            sb.append(" items=").append(comboItems);
        }
        return sb.toString();
    }
}
