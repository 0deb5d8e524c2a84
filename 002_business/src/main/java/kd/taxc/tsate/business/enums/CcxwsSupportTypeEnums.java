/*
 * Maps a count of tax types to the comma-separated tax names supported for that count, holding one
 * localized list per constant. getSupportTaxTypeBySize turns the first matching list into a set of
 * names.
 */
package kd.taxc.tsate.business.enums;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 按税种数量支持的税种组合
 **/
public enum CcxwsSupportTypeEnums {

    /**
     * Uses -1 as its size, so a lookup reaches it only when the caller passes -1. It shares its
     * text and resource key with Single.
     */
    COMMON(-1, ResManager.loadKDString("房产税,城镇土地使用税,印花税", "CcxwsSupportTypeEnums_0", "taxc-tsate-business", new Object[0])),

    Single(1, ResManager.loadKDString("房产税,城镇土地使用税,印花税", "CcxwsSupportTypeEnums_0", "taxc-tsate-business", new Object[0])),

    TWO(2, ResManager.loadKDString("房产税,城镇土地使用税", "CcxwsSupportTypeEnums_1", "taxc-tsate-business", new Object[0]));


    private Integer taxTypeSize;

    private String supportTypes;

    public Integer getTaxTypeSize() {
        return taxTypeSize;
    }

    public String getSupportTypes() {
        return supportTypes;
    }

    private CcxwsSupportTypeEnums(Integer taxTypeSize, String supportTypes) {
        this.taxTypeSize = taxTypeSize;
        this.supportTypes = supportTypes;
    }


    /**
     * Scans the constants in declaration order and returns on the first one whose size equals the
     * argument. For example, size 2 matches TWO, and splitting its text yields a set of two names.
     * An unmatched size, or null, falls through and returns an empty set.
     */
    public static Set<String> getSupportTaxTypeBySize(Integer size) {
        Set<String> typeSet = new HashSet<>(4);
        for (CcxwsSupportTypeEnums typeEnums : values()) {
            if (typeEnums.getTaxTypeSize().equals(size)) {
                // Splits on a bare comma only, so any spaces in the localized text stay inside the
                // names.
                String[] types = typeEnums.getSupportTypes().split(",");
                for (String type : types) {
                    typeSet.add(type);
                }
                return typeSet;
            }
        }
        return typeSet;
    }


}
