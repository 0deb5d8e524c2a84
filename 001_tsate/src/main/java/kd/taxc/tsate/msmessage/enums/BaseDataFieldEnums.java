/*
 * Maps a tax source info entity to the comma-separated base data fields queried along with it.
 * Each of the three registered entities adds only taxauthority.name.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 税源信息表采集时追加查询的基础资料字段（逗号分隔），字段名即模板数据的键
 */
public enum BaseDataFieldEnums {

    /** 城镇土地使用税税源 */
    TDS_SUM("tcret_pbt_tds_sum", "taxauthority.name"),
    /** 房产税从价税源 */
    FCS_PRICE_SUM("tcret_pbt_fcs_price_sum", "taxauthority.name"),
    /** 房产税从租税源 */
    FCS_HIRE_SUM("tcret_pbt_fcs_hire_sum", "taxauthority.name");

    private String entityId;

    private String fields;

    BaseDataFieldEnums(String entityId, String fields) {
        this.entityId = entityId;
        this.fields = fields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFields() {
        return fields;
    }

    /**
     * @param entityId 实体编码
     * @return 追加的字段，未登记时为空串
     */
    public static String getFiledsByEntityId(String entityId) {
        for (BaseDataFieldEnums value : values()) {
            // The comparison calls equals on the constant's own entityId, so a null argument
            // simply matches nothing.
            if (value.entityId.equals(entityId)) {
                return value.fields;
            }
        }
        // An unregistered entity, e.g. tcret_yhs_tax_source_info, gets the empty string rather
        // than null, so it adds no extra fields.
        return "";
    }
}
