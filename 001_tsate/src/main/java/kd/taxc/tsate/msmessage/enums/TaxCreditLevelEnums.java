/*
 * Converts a provincial tax-credit field value to the stored value: credit levels pass through as
 * they are, and the Y/N flags become "1"/"0".
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 省局纳税信用评价字段值与系统存储值的对应：评价级别照录，是否标志 Y/N 存为 1/0
 */
public enum TaxCreditLevelEnums {

    A("A", "A"),
    B("B", "B"),
    M("M", "M"),
    C("C", "C"),
    D("D", "D"),
    YES("Y", "1"),
    NO("N", "0");

    private String sjType;

    private String value;

    TaxCreditLevelEnums(String sjType, String value) {
        this.sjType = sjType;
        this.value = value;
    }

    public String getSjType() {
        return sjType;
    }

    public String getValue() {
        return value;
    }

    /**
     * @param sjType 省局字段值
     * @return 存储值，未登记的值原样返回
     */
    public static String getTaxCreditLevelEnumsBySjType(String sjType) {
        for (TaxCreditLevelEnums item : values()) {
            if (item.sjType.equals(sjType)) {
                return item.value;
            }
        }
        // A value with no entry passes through unchanged instead of becoming null, so "Z" returns
        // "Z" and null returns null.
        return sjType;
    }
}
