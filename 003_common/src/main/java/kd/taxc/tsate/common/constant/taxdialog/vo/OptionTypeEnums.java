/*
 * Lists the two kinds of popup option controls, each tied to the prefix of its dynamic control
 * keys.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * 前置弹窗选项类型：输入框与下拉框。fieldKey 是弹窗动态控件标识的前缀。
 */
public enum OptionTypeEnums {

    TEXT("text"),
    DROPDOWN("dropdown");

    private String fieldKey;

    OptionTypeEnums(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * 根据控件标识前缀取选项类型
     */
    public static OptionTypeEnums getByOptionTyp(String fieldKey) {
        // The prefix must match exactly, so "text" gives TEXT. Any other prefix, or null, returns
        // null.
        for (OptionTypeEnums item : values()) {
            if (item.fieldKey.equals(fieldKey)) {
                return item;
            }
        }
        return null;
    }
}
