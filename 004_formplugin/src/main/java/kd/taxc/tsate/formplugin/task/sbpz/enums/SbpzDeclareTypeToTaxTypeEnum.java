/*
 * Maps each declaration type code to the tax type numbers that belong to it, used when vouchers
 * are queried for a declaration. valueOfDeclareType scans the constants in order and returns the
 * first one whose code matches exactly, or null when none does.
 */
package kd.taxc.tsate.formplugin.task.sbpz.enums;

/**
 * @Description 查询凭证对应税费申报类型枚举
 */
public enum SbpzDeclareTypeToTaxTypeEnum {

    /**
     * 增值税一般纳税人申报表
     */
    ZZSYBNSR("zzsybnsr", new String[]{"001"}),
    /**
     * 企业所得税申报表
     */
    QYSDSJB("qysdsjb", new String[]{"003"}),
    FR0001("FR0001", new String[] {"005"}),
    FR0002("FR0002", new String[] {"005"}),
    /**
     * One declaration type can cover several tax type numbers, and one number can sit under
     * several types, as 005 does for FR0001 and FR0002.
     */
    QTSF_TY("qtsf_tysbb", new String[] {"023", "024", "034"}),
    QTSF_FSSTYSBB("qtsf_fsstysbb", new String[]{"025"}),
    CCXWS("ccxws", new String[] {"008"}),
    FR0003("FR0003", new String[] {"035"}),

    ZZSXGMNSR("zzsxgmnsr", new String[]{"001"});
    ;


    private String declareType;

    private String[] taxTypeNumbers;

    public String getDeclareType() {
        return declareType;
    }

    public String[] getTaxTypeNumbers() {
        return taxTypeNumbers;
    }

    SbpzDeclareTypeToTaxTypeEnum(String declareType, String[] taxTypeNumbers) {
        this.declareType = declareType;
        this.taxTypeNumbers = taxTypeNumbers;
    }

    public static SbpzDeclareTypeToTaxTypeEnum valueOfDeclareType(String declareType) {
        for (SbpzDeclareTypeToTaxTypeEnum item : SbpzDeclareTypeToTaxTypeEnum.values()) {
            // The match is case sensitive, and a null argument matches no entry, so the method
            // then returns null rather than throwing.
            if (item.declareType.equals(declareType)) {
                return item;
            }
        }
        return null;
    }
}
