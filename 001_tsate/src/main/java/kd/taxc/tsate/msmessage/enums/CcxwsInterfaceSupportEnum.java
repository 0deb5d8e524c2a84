/*
 * Lists, for each supplier channel, which property-and-behaviour tax business types are fetched
 * through the interface: types for processed declaration data and sourceTypes for tax-source
 * detail. valueOfSupplier compares suppliers by identity and returns null for a channel with no
 * entry.
 */
package kd.taxc.tsate.msmessage.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 财产和行为税按接口取数的渠道：types 为取已处理申报数据的业务类型，sourceTypes 为取税源明细的业务类型
 */
public enum CcxwsInterfaceSupportEnum {

    /** 企享云：房产税、城镇土地使用税按税种拆分申报 */
    QXY(SupplierEnum.QXY, Arrays.asList("fcs", "cztdsys", "yhs"), Arrays.asList("fcs", "cztdsys"));

    private SupplierEnum supplier;

    private List<String> types;

    private List<String> sourceTypes;

    CcxwsInterfaceSupportEnum(SupplierEnum supplier, List<String> types, List<String> sourceTypes) {
        this.supplier = supplier;
        // The lists are wrapped as read-only, so a caller of getTypes or getSourceTypes cannot
        // change the enum's shared lists; add or set throws UnsupportedOperationException.
        this.types = Collections.unmodifiableList(types);
        this.sourceTypes = Collections.unmodifiableList(sourceTypes);
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public List<String> getTypes() {
        return types;
    }

    public List<String> getSourceTypes() {
        return sourceTypes;
    }

    public static CcxwsInterfaceSupportEnum valueOfSupplier(SupplierEnum supplier) {
        for (CcxwsInterfaceSupportEnum value : values()) {
            if (value.supplier == supplier) {
                return value;
            }
        }
        return null;
    }
}
