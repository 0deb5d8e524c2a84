/*
 * Lists the two declaration states of a checklist, each pairing a stored code with a display name.
 */
package kd.taxc.tsate.business.checklist;

/**
 * 申报清册申报状态枚举（checklist.sbzt）
 */
public enum SbztEnum {
    /**
     * 申报状态
     */
    NONEDECLARE("0", "未申报"),
    DECLARED("1", "已申报");

    private final String code;
    private final String name;

    SbztEnum(String code, String name) {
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
     * Matches on the exact code string, so "1" gives DECLARED. Any other value, including null,
     * returns null.
     */
    public static SbztEnum valueOfCode(String code) {
        for (SbztEnum i : values()) {
            if (i.code.equals(code)) {
                return i;
            }
        }
        return null;
    }
}
