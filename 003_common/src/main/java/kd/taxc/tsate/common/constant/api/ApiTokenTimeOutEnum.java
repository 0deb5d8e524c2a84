/*
 * Stores, for each channel, how many hours its API token stays valid. Only CMS is configured, with
 * one hour.
 */
package kd.taxc.tsate.common.constant.api;

import java.math.BigDecimal;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 各渠道接口令牌的有效时长（小时），写入 tsate_api_token.timeout。
 */
public enum ApiTokenTimeOutEnum {

    /**
     * Stored as a BigDecimal so the value can be written directly to a decimal column.
     */
    CMS(SupplierEnum.CMS, new BigDecimal("1"));

    private SupplierEnum supplier;
    private BigDecimal hours;

    ApiTokenTimeOutEnum(SupplierEnum supplier, BigDecimal hours) {
        this.supplier = supplier;
        this.hours = hours;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public BigDecimal getHours() {
        return hours;
    }

    /**
     * 取渠道令牌的有效时长（小时）；未配置的渠道为 0，即令牌不缓存
     */
    public static BigDecimal valueOfSupplier(SupplierEnum supplier) {
        // Compares by identity, which holds for enum constants. A null supplier matches nothing
        // and gets zero.
        for (ApiTokenTimeOutEnum item : values()) {
            if (item.supplier == supplier) {
                return item.hours;
            }
        }
        return BigDecimal.ZERO;
    }
}
