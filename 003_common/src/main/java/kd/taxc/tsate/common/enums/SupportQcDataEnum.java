/*
 * Records, per supplier, the declare types whose opening-period data integrates successfully;
 * valueOfSupplier finds the supplier's entry and containsType checks one type against that entry's
 * array.
 */
package kd.taxc.tsate.common.enums;

import java.util.Arrays;
import java.util.Optional;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * @Description 集成期初成功的表单
 */
public enum SupportQcDataEnum {

    ZWY(SupplierEnum.ZWY,new DeclareTypeEnum[]{DeclareTypeEnum.ZZSYBNSR ,DeclareTypeEnum.ZDSYBS_YD}),
    /**
     * Both suppliers accept ZZSYBNSR, but ZDSYBS_YD passes only for ZWY, and FR0002 and FR0003
     * pass only for QXY.
     */
    QXY(SupplierEnum.QXY,new DeclareTypeEnum[]{DeclareTypeEnum.ZZSYBNSR ,DeclareTypeEnum.FR0002,DeclareTypeEnum.FR0003}),
    ;

    private SupplierEnum supplier;
    private DeclareTypeEnum[] declareTypes;

    SupportQcDataEnum(SupplierEnum supplier, DeclareTypeEnum[] declareTypes) {
        this.supplier = supplier;
        this.declareTypes = declareTypes;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public boolean containsType(DeclareTypeEnum declareType) {
        Optional op = Arrays.stream(this.declareTypes).filter(type -> type == declareType).findAny();
        return op.isPresent();
    }

    /**
     * A supplier without an entry, or null, yields null, so check the result before calling
     * containsType.
     */
    public static SupportQcDataEnum valueOfSupplier(SupplierEnum supplier) {
        Optional<SupportQcDataEnum> op = Arrays.stream(SupportQcDataEnum.values()).filter(support -> support.getSupplier() == supplier).findFirst();
        return op.isPresent() ? op.get() : null;
    }

}
