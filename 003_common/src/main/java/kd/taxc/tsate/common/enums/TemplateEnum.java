/*
 * Chooses the edit page and the read-only page for a template type. Only ccxws has its own pair,
 * and every other type falls back to DEFAULT.
 */
package kd.taxc.tsate.common.enums;

/**
 * 申报模板类型对应的申报页面：编辑页面与已申报（只读）查看页面。
 * 财产行为税（ccxws）使用财行税应用的页面，其余模板类型使用通用申报页面。
 */
public enum TemplateEnum {

    CCXWS("ccxws", "tcret_declare_edit", "tcret_declare_show"),
    /**
     * DEFAULT holds a null type so that the lookup never matches it directly and can return it as
     * the fallback.
     */
    DEFAULT(null, "bdtaxr_declare_edit", "bdtaxr_declare_show");

    private String declareType;
    private String declarePage;
    private String declareShowPage;

    TemplateEnum(String declareType, String declarePage, String declareShowPage) {
        this.declareType = declareType;
        this.declarePage = declarePage;
        this.declareShowPage = declareShowPage;
    }

    public String getDeclareType() {
        return declareType;
    }

    public String getDeclarePage() {
        return declarePage;
    }

    public String getDeclareShowPage() {
        return declareShowPage;
    }

    /**
     * 根据模板类型取页面配置，未单独配置的模板类型使用通用申报页面
     */
    public static TemplateEnum getEnumByDeclareType(String declareType) {
        for (TemplateEnum item : values()) {
            // The null check skips DEFAULT during the scan. The order item.declareType.equals(arg)
            // means a null argument finds no match and returns DEFAULT.
            if (item.declareType != null && item.declareType.equals(declareType)) {
                return item;
            }
        }
        return DEFAULT;
    }
}
