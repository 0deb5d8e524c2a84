/*
 * Derives the tax period type from a period start and end date by delegating to
 * DateUtils.getTaxLimit3.
 */
package kd.taxc.tsate.common.util;

import java.util.Date;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 税务工具。
 */
public class TaxUtil {

    /**
     * 根据税款所属期起止判断纳税期限，同 DateUtils.getTaxLimit3
     */
    public static TaxPeriodType getTaxPeriodType(Date skssqq, Date skssqz) {
        return DateUtils.getTaxLimit3(skssqq, skssqz);
    }
}
