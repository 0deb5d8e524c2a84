/*
 * Maps a tax name as shown on the combined form to the message business type. FCS and CZTDSYS
 * share the type fcjtdsys, so a lookup from type back to tax name is not unique.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 财行税合并申报表的税种名称对应的报文业务类型
 */
public enum CcxwsTypeEnums {

    /**
     * taxName is the text ResManager returns when the enum class initialises. getTypeByZwType
     * compares it exactly, so a taxtype stored in any other wording yields null.
     */
    FCS(ResManager.loadKDString("房产税", "CcxwsTypeEnums_0", "taxc-tsate-mservice", new Object[0]), "fcjtdsys"),
    CZTDSYS(ResManager.loadKDString("城镇土地使用税", "CcxwsTypeEnums_1", "taxc-tsate-mservice", new Object[0]), "fcjtdsys"),
    YHS(ResManager.loadKDString("印花税", "CcxwsTypeEnums_2", "taxc-tsate-mservice", new Object[0]), "yhs");

    private String taxName;

    private String type;

    CcxwsTypeEnums(String taxName, String type) {
        this.taxName = taxName;
        this.type = type;
    }

    public String getTaxName() {
        return taxName;
    }

    public String getType() {
        return type;
    }

    /**
     * @param taxtype 税种名称（tcret_ccxws_zb_hb.taxtype）
     * @return 业务类型，未登记时为 null
     */
    public static String getTypeByZwType(String taxtype) {
        for (CcxwsTypeEnums value : values()) {
            if (value.taxName.equals(taxtype)) {
                return value.type;
            }
        }
        return null;
    }
}
