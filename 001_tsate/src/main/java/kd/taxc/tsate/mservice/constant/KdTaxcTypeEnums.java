/*
 * Maps report frequency flags (monthly, per-occurrence, quarterly) to tax type codes; monthly and
 * quarterly share one code.
 */
package kd.taxc.tsate.mservice.constant;

public enum KdTaxcTypeEnums {

    /**
     * 月报
     */
    YHS_MOUNTH("yhs_month","yhsyb"),

    /**
     * 次报
     */
    YHS_SINGLE("yhs_single","yhscb"),
    /**
     * 季报
     */
    YHS_SEASON("yhs_season","yhsyb");


    private String flag;

    private String taxType;

    KdTaxcTypeEnums(String flag, String taxType) {
        this.flag = flag;
        this.taxType = taxType;
    }

    public String getFlag() {
        return flag;
    }

    public String getTaxType() {
        return taxType;
    }

    /**
     * Returns the tax type of the first constant whose flag equals the argument ignoring case, so
     * "YHS_SEASON" gives "yhsyb"; an unmatched or null flag gives "".
     */
    public static String getTaxTypeByFlag (String flag) {
        for (KdTaxcTypeEnums value : KdTaxcTypeEnums.values()) {
            if (value.getFlag().equalsIgnoreCase(flag)) {
                return value.getTaxType();
            }
        }
        return "";
    }
}
