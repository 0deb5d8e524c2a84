package kd.taxc.bdtaxr.common.mq;

/**
 * 替身：税务云 bdtaxr 应用的申报税种枚举 DeclareTaxType（该应用无法获得，按调用方写出）。
 * 税种编码与主键取自同一套预置税种（bd_taxcategory），与 tsate 的 TaxEnum 一致。
 */
public enum DeclareTaxType {

    ZZS("增值税", "1", 1L),
    QYSDS("企业所得税", "3", 3L),
    YHS("印花税", "008", 8L),
    FCS("房产税", "007", 7L),
    CZTDSYS("城镇土地使用税", "009", 9L),
    CZLJCLF("城镇垃圾处理费", "25", 1457213271932160000L),
    GHJF("工会经费", "23", 1457212597437740000L),
    GHCBJ("工会筹备金", "34", 1549371200977770000L),
    SLJSJJ("水利建设基金", "24", 1457213022396230000L);

    private final String name;

    private final String baseTaxCode;

    private final long baseTaxId;

    DeclareTaxType(String name, String baseTaxCode, long baseTaxId) {
        this.name = name;
        this.baseTaxCode = baseTaxCode;
        this.baseTaxId = baseTaxId;
    }

    public String getName() {
        return name;
    }

    /**
     * 税种编码（bd_taxcategory.number）
     */
    public String getBaseTaxCode() {
        return baseTaxCode;
    }

    /**
     * 税种主键（bd_taxcategory.id）
     */
    public long getBaseTaxId() {
        return baseTaxId;
    }

    public static DeclareTaxType valueOfBaseTaxCode(String code) {
        for (DeclareTaxType type : values()) {
            if (type.baseTaxCode.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
