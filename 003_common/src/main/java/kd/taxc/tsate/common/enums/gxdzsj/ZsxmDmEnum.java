/*
 * Maps each declaration type to the levy item code used by the Guangxi e-tax channel.
 */
package kd.taxc.tsate.common.enums.gxdzsj;

/**
 * 广西电子税局：申报类型对应的征收项目代码。
 */
public enum ZsxmDmEnum {

    /**
     * ZZSYBNSR and ZZSXGMNSR share the same code, so the code alone cannot identify the
     * declaration type.
     */
    ZZSYBNSR("zzsybnsr", "10101"),
    ZZSXGMNSR("zzsxgmnsr", "10101"),
    QYSDSJB("qysdsjb", "10104"),
    YHS("yhs", "10111");

    private String taxType;
    private String zsxmDm;

    ZsxmDmEnum(String taxType, String zsxmDm) {
        this.taxType = taxType;
        this.zsxmDm = zsxmDm;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getZsxmDm() {
        return zsxmDm;
    }

    /**
     * An unlisted declaration type, or null, returns null.
     */
    public static ZsxmDmEnum valueOfTaxType(String taxType) {
        for (ZsxmDmEnum item : values()) {
            if (item.taxType.equals(taxType)) {
                return item;
            }
        }
        return null;
    }
}
