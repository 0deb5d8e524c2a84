/*
 * Describes tax-source entities that carry an entry collection: the entry name, the entry fields
 * to copy, and which of those fields are amounts. getSourceEntrieInfo returns null for any entity
 * without entries.
 */
package kd.taxc.tsate.msmessage.enums;

/**
 * 带分录的税源信息表：采集时把分录字段（逗号分隔）转为 entryInfos，金额字段以纯数字文本输出
 */
public enum CcxwsSourceEntrieEnums {

    /** 房产税从租税源的出租分录 */
    FCS_HIRE_SUM("tcret_pbt_fcs_hire_sum", "rententryentity", "hirearea", "hirearea");

    private String entityId;

    private String entriesNumber;

    /**
     * Comma-separated entry field names; with a single field, the text is just that name.
     */
    private String fields;

    /**
     * The subset of fields whose values are written out as plain numeric text.
     */
    private String decimalFields;

    CcxwsSourceEntrieEnums(String entityId, String entriesNumber, String fields, String decimalFields) {
        this.entityId = entityId;
        this.entriesNumber = entriesNumber;
        this.fields = fields;
        this.decimalFields = decimalFields;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntriesNumber() {
        return entriesNumber;
    }

    public String getFields() {
        return fields;
    }

    public String getDecimalFields() {
        return decimalFields;
    }

    public static CcxwsSourceEntrieEnums getSourceEntrieInfo(String entityId) {
        for (CcxwsSourceEntrieEnums value : values()) {
            // Exact match on the entity id; a null id returns null.
            if (value.entityId.equals(entityId)) {
                return value;
            }
        }
        return null;
    }
}
