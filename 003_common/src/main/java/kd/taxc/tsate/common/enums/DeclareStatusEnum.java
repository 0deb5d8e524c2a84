/*
 * Lists the declaration states of a tax return, each pairing a description with a stored code.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报主表（tcvat_nsrxx.declarestatus）的申报状态。
 */
public enum DeclareStatusEnum {

    EDITING("编辑中", "editing"),
    SUBMITTED("已提交", "submitted"),
    DECLARING("申报中", "declaring"),
    DECLARED("已申报", "declared"),
    DECLAREFAILED("申报失败", "declarefailed"),
    IMPORTING("导入中", "importing");

    private String descr;
    private String code;

    /**
     * Takes the description first and the code second, the reverse of most enums here.
     */
    DeclareStatusEnum(String descr, String code) {
        this.descr = descr;
        this.code = code;
    }

    public String getDescr() {
        return descr;
    }

    public String getCode() {
        return code;
    }

    public static DeclareStatusEnum valueOfCode(String code) {
        // Matches the English code, not the description: "declared" gives DECLARED, "已申报" gives
        // null.
        for (DeclareStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item;
            }
        }
        return null;
    }
}
