package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 替身：苍穹平台列表操作列中的一个操作：操作代码与显示名。
 */
public class OperationColItem {

    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;
    private String foreColor;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey, LocaleString operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return operationKey + "=" + (operationName == null ? "" : operationName.getLocaleValue())
                + (visible ? "" : "(隐藏)") + (foreColor == null ? "" : "(" + foreColor + ")");
    }
}
