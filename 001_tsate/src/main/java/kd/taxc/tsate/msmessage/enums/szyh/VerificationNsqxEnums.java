/*
 * Resolves a verified tax-period entry, given either as a period code or as a Chinese name, to a
 * TaxPeriodType code. getValueByName returns null for null or any unlisted text.
 */
package kd.taxc.tsate.msmessage.enums.szyh;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 核定纳税期限（名称或纳税期限代码）与系统纳税期限（TaxPeriodType）的对应
 */
public enum VerificationNsqxEnums {

    MONTH("06", new String[]{"月", "月度", "按月"}, TaxPeriodType.MONTH),
    SEASON("08", new String[]{"季", "季度", "按季"}, TaxPeriodType.SEASON),
    HALFYEAR("09", new String[]{"半年", "半年度", "按半年"}, TaxPeriodType.HALFYEAR),
    YEAR("10", new String[]{"年", "年度", "按年"}, TaxPeriodType.YEAR),
    SINGLE("11", new String[]{"次", "按次"}, TaxPeriodType.SINGLE);

    private String code;

    /**
     * Accepted name aliases, compared exactly after the input is trimmed.
     */
    private String[] names;

    private TaxPeriodType periodType;

    VerificationNsqxEnums(String code, String[] names, TaxPeriodType periodType) {
        this.code = code;
        this.names = names;
        this.periodType = periodType;
    }

    public String getCode() {
        return code;
    }

    public TaxPeriodType getPeriodType() {
        return periodType;
    }

    /**
     * @param name 纳税期限名称或代码
     * @return 系统纳税期限编码，未登记时为 null
     */
    public static String getValueByName(String name) {
        // Null is handled before trim, which would otherwise throw.
        if (name == null) {
            return null;
        }
        // Input is trimmed, so " 按季 " matches SEASON; apart from that, matching is exact and
        // case-sensitive.
        String text = name.trim();
        for (VerificationNsqxEnums value : values()) {
            // For each constant the code is checked before its aliases; for example, both "08" and
            // "季度" resolve to TaxPeriodType.SEASON's code.
            if (value.code.equals(text)) {
                return value.periodType.getCode();
            }
            for (String item : value.names) {
                if (item.equals(text)) {
                    return value.periodType.getCode();
                }
            }
        }
        return null;
    }
}
