/*
 * Lists the suppliers that download certificates and report files by report type, each with the
 * report type codes it supports. Lookup is by supplier.
 */
package kd.taxc.tsate.formplugin.sbpzgl.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 按申报表类型下载凭证、申报表文件的渠道及其支持的申报表类型
 */
public enum ChannelDeclareTypeSupportEnum {
    /**
     * 渠道 -> 申报表类型编码
     */
    ZWY(SupplierEnum.ZWY, new String[]{"zzsybnsr", "zzsybnsr_ybhz", "zzsxgmnsr", "qysdsjb", "qysdsnb", "fjsf", "yhs",
            "fcscztdsys", "xfs", "whsyjsf", "qtsf_tysbb", "qtsf_fsstysbb", "FR0001", "FR0002", "FR0003", "FR0004", "FR0011"}),
    YZF(SupplierEnum.YZF, new String[]{"zzsybnsr", "zzsxgmnsr", "qysdsjb", "yhs", "fcscztdsys"}),
    GXSJ(SupplierEnum.GXSJ, new String[]{"zzsybnsr"}),
    QXY(SupplierEnum.QXY, new String[]{"zzsybnsr", "zzsybnsr_ybhz", "zzsxgmnsr", "qysdsjb", "yhs", "fcscztdsys",
            "qtsf_tysbb", "qtsf_fsstysbb", "FR0001", "FR0002", "FR0003", "FR0004", "FR0011"});

    private final SupplierEnum supplier;
    private final String[] declareTypes;

    ChannelDeclareTypeSupportEnum(SupplierEnum supplier, String[] declareTypes) {
        this.supplier = supplier;
        this.declareTypes = declareTypes;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String[] getDeclareTypes() {
        // Returns a copy, so callers cannot change the array shared by the constant.
        return declareTypes.clone();
    }

    /**
     * 按渠道取；渠道为空或不支持时返回 null
     */
    public static ChannelDeclareTypeSupportEnum valueOfSupplier(SupplierEnum supplier) {
        for (ChannelDeclareTypeSupportEnum value : values()) {
            // Compared by identity. A null supplier, or one without an entry such as SZYH, gives
            // null.
            if (value.supplier == supplier) {
                return value;
            }
        }
        return null;
    }
}
