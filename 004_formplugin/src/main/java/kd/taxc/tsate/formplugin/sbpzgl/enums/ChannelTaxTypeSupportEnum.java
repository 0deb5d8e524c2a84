/*
 * Lists the suppliers that download tax payment certificates by tax type. Every listed supplier
 * supports the same codes, one per DeclareTaxType value.
 */
package kd.taxc.tsate.formplugin.sbpzgl.enums;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 按税种下载完税凭证的渠道及其支持的税种编码（bd_taxcategory.number）
 */
public enum ChannelTaxTypeSupportEnum {
    /**
     * 深圳（云财税）按税种下载完税凭证
     */
    CLOUDCC(SupplierEnum.CLOUDCC),
    SZYH(SupplierEnum.SZYH);

    private final SupplierEnum supplier;

    ChannelTaxTypeSupportEnum(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    /**
     * 可下载完税凭证的申报税种编码
     */
    public String[] getTaxTypes() {
        // Built on each call in DeclareTaxType order, so the caller owns the array. The result
        // does not depend on which supplier is asked.
        DeclareTaxType[] types = DeclareTaxType.values();
        String[] codes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            codes[i] = types[i].getBaseTaxCode();
        }
        return codes;
    }

    /**
     * 按渠道取；渠道为空或不支持时返回 null
     */
    public static ChannelTaxTypeSupportEnum valueOfSupplier(SupplierEnum supplier) {
        // Identity comparison. Any supplier other than CLOUDCC or SZYH, or null, gives null.
        for (ChannelTaxTypeSupportEnum value : values()) {
            if (value.supplier == supplier) {
                return value;
            }
        }
        return null;
    }
}
