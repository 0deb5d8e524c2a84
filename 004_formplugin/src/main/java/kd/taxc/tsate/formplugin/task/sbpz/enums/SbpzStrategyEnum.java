/*
 * Binds each tax service supplier to the fully qualified class name of its declaration voucher
 * strategy. valueOfSupplier compares supplier constants by identity and returns null for a
 * supplier with no entry.
 */
package kd.taxc.tsate.formplugin.task.sbpz.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * @Description 申报凭证生成策略
 */
public enum SbpzStrategyEnum {

    /**
     * CLOUDCC and SZYH name the same strategy class, so both suppliers get the same voucher
     * generation.
     */
    CLOUDCC(SupplierEnum.CLOUDCC, "kd.taxc.tsate.formplugin.task.sbpz.SzyhSbpzStrategy"),
    SZYH(SupplierEnum.SZYH,"kd.taxc.tsate.formplugin.task.sbpz.SzyhSbpzStrategy"),
    GXSJ(SupplierEnum.GXSJ,"kd.taxc.tsate.formplugin.task.sbpz.GxsjSbpzStrategy"),;

    private SupplierEnum supplier;
    private String classpath;

    SbpzStrategyEnum(SupplierEnum supplier, String classpath) {
        this.supplier = supplier;
        this.classpath = classpath;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String getClasspath() {
        return classpath;
    }

    public static SbpzStrategyEnum valueOfSupplier(SupplierEnum supplier) {
        for (SbpzStrategyEnum strategy : SbpzStrategyEnum.values()) {
            if (strategy.getSupplier() == supplier) {
                return strategy;
            }
        }
        return null;
    }
}
