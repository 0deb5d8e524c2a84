/*
 * Maps a property-and-behaviour tax business type to the comma-separated list of tax source info
 * entities collected for it. The fcjtdsys list is the union of the fcs and cztdsys lists.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 财行税各业务类型采集的税源信息表（逗号分隔）
 */
public enum CcxwsSourceInfoEnums {

    /** 印花税 */
    YHS("yhs", "tcret_yhs_tax_source_info"),
    /** 房产税和城镇土地使用税 */
    FCJTDSYS("fcjtdsys", "tcret_pbt_tds_sum,tcret_pbt_fcs_price_sum,tcret_pbt_fcs_hire_sum"),
    /** 房产税 */
    FCS("fcs", "tcret_pbt_fcs_price_sum,tcret_pbt_fcs_hire_sum"),
    /** 城镇土地使用税 */
    CZTDSYS("cztdsys", "tcret_pbt_tds_sum");

    private String type;

    private String formIds;

    CcxwsSourceInfoEnums(String type, String formIds) {
        this.type = type;
        this.formIds = formIds;
    }

    public String getType() {
        return type;
    }

    public String getFormIds() {
        return formIds;
    }

    /**
     * @param businesstype 业务类型
     * @return 税源信息表，未登记时为 null
     */
    public static String getFormIdByType(String businesstype) {
        for (CcxwsSourceInfoEnums value : values()) {
            // A null or unknown business type falls through to null here, unlike
            // BaseDataFieldEnums, which returns an empty string, so a caller that splits the
            // result needs a null check.
            if (value.type.equals(businesstype)) {
                return value.formIds;
            }
        }
        return null;
    }
}
