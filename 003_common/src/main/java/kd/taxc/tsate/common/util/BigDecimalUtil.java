/*
 * Lenient amount parser: " 1,234.50 " gives 1234.50, while null, blank or "abc" gives 0.
 */
package kd.taxc.tsate.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额工具。
 */
public class BigDecimalUtil {

    /**
     * 字符串转金额：去掉千分位逗号，空串或非数字返回 0
     */
    public static BigDecimal stringToBigDecimal(String value) {
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
