/*
 * Records one option the user picked or typed in a popup. It holds the control key whose last
 * segment is the level, plus the option code, value and name.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

/**
 * 前置弹窗中已选择（或已录入）的选项；filedKey 为控件标识，末段为层级。
 */
public class SelectOptionVo {

    private String filedKey;
    private String optionCode;
    private String optionValue;
    private String optionName;

    /**
     * Leaves every field null so setters can fill them one by one.
     */
    public SelectOptionVo() {
    }

    /**
     * Arguments follow field order: key, code, value, name. The key is named filedKey throughout,
     * so lookups must use that spelling.
     */
    public SelectOptionVo(String filedKey, String optionCode, String optionValue, String optionName) {
        this.filedKey = filedKey;
        this.optionCode = optionCode;
        this.optionValue = optionValue;
        this.optionName = optionName;
    }

    public String getFiledKey() {
        return filedKey;
    }

    public void setFiledKey(String filedKey) {
        this.filedKey = filedKey;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getOptionValue() {
        return optionValue;
    }

    public void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }
}
