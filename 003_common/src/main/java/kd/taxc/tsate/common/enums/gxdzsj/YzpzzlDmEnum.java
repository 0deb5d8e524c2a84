/*
 * Maps each declaration type to the levy voucher type code used by the Guangxi e-tax channel.
 */
package kd.taxc.tsate.common.enums.gxdzsj;

/**
 * 广西电子税局：申报类型对应的应征凭证种类代码。
 */
public enum YzpzzlDmEnum {

    ZZSYBNSR("zzsybnsr", "BDA0610606"),
    ZZSXGMNSR("zzsxgmnsr", "BDA0610611"),
    QYSDSJB("qysdsjb", "BDA0611159"),
    YHS("yhs", "BDA0610794");

    private String taxType;
    private String yzpzzlDm;

    YzpzzlDmEnum(String taxType, String yzpzzlDm) {
        this.taxType = taxType;
        this.yzpzzlDm = yzpzzlDm;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getYzpzzlDm() {
        return yzpzzlDm;
    }

    /**
     * The declaration type must match exactly and is case-sensitive. An unlisted type or null
     * returns null.
     */
    public static YzpzzlDmEnum valueOfTaxType(String taxType) {
        for (YzpzzlDmEnum item : values()) {
            if (item.taxType.equals(taxType)) {
                return item;
            }
        }
        return null;
    }
}
