/*
 * Lists the tax groupings that get split. Each constant pairs a localized, comma-separated list of
 * tax names with a tax type number, and callers read both through the two getters.
 */
package kd.taxc.tsate.business.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 拆分的税种
 */
public enum CcxwsSplitTypeEnums {


    CZFZTDS(ResManager.loadKDString("房产税,城镇土地使用税", "CcxwsSplitTypeEnums_0", "taxc-tsate-business", new Object[0])
            , "fcjtdsys"),
    YHS(ResManager.loadKDString("印花税", "CcxwsSplitTypeEnums_1", "taxc-tsate-business", new Object[0])
            , "yhs");
    //被拆分的各税种，逗号分隔，比如 房产税,城镇土地使用税
    private String taxTypes;

    /**
     * The code for the whole grouping, for example "yhs" for the stamp-tax entry, as opposed to
     * the readable names in taxTypes.
     */
    private String taxTypeNumber;

    private CcxwsSplitTypeEnums(String taxTypes, String taxTypeNumber) {
        this.taxTypes = taxTypes;
        this.taxTypeNumber = taxTypeNumber;
    }

    public String getTaxTypes() {
        return taxTypes;
    }

    public String getTaxTypeNumber() {
        return taxTypeNumber;
    }

}
