/*
 * Lists fixed declaration-result texts as constants, and valueOfName finds a constant by its text.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报结果枚举
 */

public enum SbjgEnum {
    /**
     * 申报结果
     */
    WSBWDR("未申报未导入"),
    SWSB("尚未申报"),
    WTX("未填写"),
    WSB("未申报"),
    TXSBB("填写申报表"),
    WBS("未报送"),
    YSBWDR("已申报未导入"),
    YSB("已申报"),
    YSBYDR("已申报已导入"),
    SBCG("申报成功"),
    YSBYJK("已申报已缴款"),
    YSBWJK("已申报未缴款"),
    YBS("已报送"),
    DSB("待申报")
    ;

    SbjgEnum(String name) {
        this.name = name;
    }

    /**
     * 申报结果名
     */
    private String name;

    public String getName() {
        return this.name;
    }

    /**
     * This changes the shared constant for the whole JVM, so later valueOfName lookups match the
     * new text.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does an exact, case-sensitive scan in declaration order and returns the first constant whose
     * name equals the argument. An unknown or null name gives null.
     */
    public static SbjgEnum valueOfName(String name) {
        for (SbjgEnum i : values()) {
            if (i.getName().equals(name)) {
                return i;
            }
        }
        return null;
    }
}
