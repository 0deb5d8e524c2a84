/*
 * Lists the lifecycle states of one popup data record for one channel, each tied to the code
 * stored in its status field.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo.qxy;

/**
 * 企享云前置弹窗数据状态（tsate_pupupdata_declare.pupupstatus）。
 */
public enum PoppupStatusEnum {

    INIT("0"),
    SELECTED("1"),
    USED("2"),
    VOID("3");

    private String code;

    PoppupStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the exact stored code. An unknown code or null returns null.
     */
    public static PoppupStatusEnum valueOfCode(String code) {
        for (PoppupStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
