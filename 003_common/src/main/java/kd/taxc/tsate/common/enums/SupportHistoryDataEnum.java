/*
 * Lists, per supplier, the declare types whose history data can be imported; a caller finds the
 * supplier's entry with valueOfSupplier and then asks containsType for one declare type.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * @Description 支持导入历史平台的申报数据
 */
public enum SupportHistoryDataEnum {

    /**
     * ZWY is the only entry, so every other supplier gets null from valueOfSupplier.
     */
    ZWY(SupplierEnum.ZWY,new DeclareTypeEnum[]{DeclareTypeEnum.ZZSYBNSR ,DeclareTypeEnum.QYSDSJB}),
    ;

    private SupplierEnum supplier;
    private DeclareTypeEnum[] declareTypes;

    SupportHistoryDataEnum(SupplierEnum supplier, DeclareTypeEnum[] declareTypes) {
        this.supplier = supplier;
        this.declareTypes = declareTypes;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    /**
     * Compares by identity over the fixed array, so ZZSYBNSR or QYSDSJB gives true and any other
     * type, or null, gives false.
     */
    public boolean containsType(DeclareTypeEnum declareType) {
        Optional op = Arrays.stream(this.declareTypes).filter(type -> type == declareType).findAny();
        return op.isPresent();
    }

    public static SupportHistoryDataEnum valueOfSupplier(SupplierEnum supplier) {
        Optional<SupportHistoryDataEnum> op = Arrays.stream(SupportHistoryDataEnum.values()).filter(support -> support.getSupplier() == supplier).findFirst();
        return op.isPresent() ? op.get() : null;
    }
}
