/*
 * Pairs each field path read from a declaration record with the key it gets in status-change event
 * rows. DeclareMainStatusChangedEventBusiness.buildCommData copies every pair into each row.
 */
package kd.taxc.tsate.business.enums;

public enum StatusChangedEventEnum {
    SBB_ID("id", "sbbId"),
    /**
     * Reads the id of the org reference and publishes it under "orgId".
     */
    ORG_ID("org.id", "orgId"),
    SKSSQQ("skssqq", "skssqq"),
    SKSSQZ("skssqz", "skssqz"),
    DECLARE_TYPE("type", "declareType"),
    TEMPLATE_ID("templateid","templateId")
    ;

    private String mainDataFiled;
    private String eventField;

    StatusChangedEventEnum(String mainDataFiled, String eventField) {
        this.eventField = eventField;
        this.mainDataFiled = mainDataFiled;
    }

    public String getEventField() {
        return eventField;
    }

    public String getMainDataFiled() {
        return mainDataFiled;
    }
}
