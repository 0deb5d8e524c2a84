/*
 * Lists the comparison results a declaration checklist can hold. Each constant pairs a stored code
 * with a display name, and valueOfCode maps a stored code back to its constant.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报清册比对结果枚举（checklist.compareresult；新下载的清册为 "0" 未比对）
 */
public enum CompareResultEnum {
    /**
     * 比对结果
     */
    COMPARING("1", "比对中"),
    NONE_COMPARE_DATA("2", "无比对数据"),
    DIFF("3", "有差异"),
    NO_DIFF("4", "无差异");

    private final String code;
    private final String name;

    CompareResultEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in order and matches on the exact code string. Any code with no
     * constant, such as "0" or null, returns null, so callers must check for null.
     */
    public static CompareResultEnum valueOfCode(String code) {
        for (CompareResultEnum i : values()) {
            if (i.code.equals(code)) {
                return i;
            }
        }
        return null;
    }
}
