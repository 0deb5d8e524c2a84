/*
 * Lists, for each declare template key, the tax period types it may be filed for, and
 * getSupportPeriodByTaxType returns that list for a key.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * @Description 征期
 */
public enum TaxSupportPeriodEnum {

    /**
     * The first three keys allow only MONTH and SEASON, the FR keys add YEAR, fcscztdsys adds
     * HALFYEAR and YEAR, and only yhs and the two qtsf keys also allow SINGLE.
     */
    ZZSYBNSR("zzsybnsr", Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON)),
    ZZSXGMNSR("zzsxgmnsr",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON)),
    QYSDSJB("qysdsjb",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON)),
    FR0001("FR0001",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.YEAR)),
    FR0002("FR0002",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.YEAR)),
    FR0003("FR0003",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.YEAR)),
    FR0004("FR0004",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.YEAR)),
    FR0011("FR0011",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.YEAR)),
    YHS("yhs",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.HALFYEAR,TaxPeriodType.YEAR,TaxPeriodType.SINGLE)),
    FCSCZTDSYS("fcscztdsys",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.HALFYEAR,TaxPeriodType.YEAR)),
    QTSF_FSSTYSBB("qtsf_fsstysbb",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.HALFYEAR,TaxPeriodType.YEAR,TaxPeriodType.SINGLE)),
    QTSF_TYSBB("qtsf_tysbb",Arrays.asList(TaxPeriodType.MONTH,TaxPeriodType.SEASON,TaxPeriodType.HALFYEAR,TaxPeriodType.YEAR,TaxPeriodType.SINGLE)),
    ;

    private String taxType;
    /**
     * Built with Arrays.asList, so the list is fixed-size: set works but add and remove throw
     * UnsupportedOperationException.
     */
    private List<TaxPeriodType> supportPeriod;

    TaxSupportPeriodEnum(String taxType, List<TaxPeriodType> supportPeriod) {
        this.taxType = taxType;
        this.supportPeriod = supportPeriod;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public List<TaxPeriodType> getSupportPeriod() {
        return supportPeriod;
    }

    public void setSupportPeriod(List<TaxPeriodType> supportPeriod) {
        this.supportPeriod = supportPeriod;
    }

    /**
     * Matches exactly, case included, and returns the stored list itself, so a caller's set
     * changes it for every later lookup; "FR0002" gives [MONTH, SEASON, YEAR], while "fr0002", an
     * unknown key or null gives null.
     */
    public static List<TaxPeriodType> getSupportPeriodByTaxType(String taxType){
        TaxSupportPeriodEnum[] values = TaxSupportPeriodEnum.values();
        for (TaxSupportPeriodEnum value : values) {
            if(value.getTaxType().equals(taxType)){
                return value.getSupportPeriod();
            }
        }
        return null;
    }
}
