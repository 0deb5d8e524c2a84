/*
 * Maps each tax-source entity to its relief attachment entity, the fields to select from that
 * attachment, and the field used to match attachment rows to sources. getEnumBySourceNumber scans
 * for an exact entity number and returns null for an entity with no relief mapping.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 财行税税源与减免附表的对应：按申报表id查询减免附表，以 mappingKey 与税源编号匹配后汇总减免税额（jmse）
 */
public enum CcxwsSouceJmInfoMappingEnums {

    /** 房产税从价 */
    FCS_CJ("tcret_pbt_fcs_price_sum", "tcret_ccxws_jmfb_fcscj", "number,jmse", "number"),
    /** 房产税从租 */
    FCS_CZ("tcret_pbt_fcs_hire_sum", "tcret_ccxws_jmfb_fcscz", "number,jmse", "number"),
    /** 城镇土地使用税 */
    CZTDSYS("tcret_pbt_tds_sum", "tcret_ccxws_jmfb_cztdsys", "number,jmse", "number");

    private String sourceNumber;

    private String jmEntityNumber;

    /**
     * Comma-separated select list: the match field first, then the relief amount field that gets
     * summed.
     */
    private String selectFields;

    private String mappingKey;

    CcxwsSouceJmInfoMappingEnums(String sourceNumber, String jmEntityNumber, String selectFields, String mappingKey) {
        this.sourceNumber = sourceNumber;
        this.jmEntityNumber = jmEntityNumber;
        this.selectFields = selectFields;
        this.mappingKey = mappingKey;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public String getJmEntityNumber() {
        return jmEntityNumber;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getMappingKey() {
        return mappingKey;
    }

    public static CcxwsSouceJmInfoMappingEnums getEnumBySourceNumber(String sourceNumber) {
        for (CcxwsSouceJmInfoMappingEnums value : values()) {
            // equals is called on the constant's value, so a null argument finds nothing and
            // returns null rather than throwing.
            if (value.sourceNumber.equals(sourceNumber)) {
                return value;
            }
        }
        return null;
    }
}
