/*
 * Checks how DateUtils classifies a start and end date into a tax period type, splits ranges into
 * whole periods and intersects two ranges. Dates come from the yyyy-MM-dd parser through d, so all
 * values are at midnight and compare with equals against the utility results.
 */
package kd.taxc.tsate.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.taxc.tsate.common.enums.TaxPeriodType;

/**
 * 所属期规则：申报、凭证下载、历史数据下载都按起止日期判断纳税期限并拆分所属期。
 */
class DateUtilsTest {

    private static Date d(String text) {
        return DateUtils.stringToDate(text);
    }

    @Test
    void taxLimitFollowsWholePeriods() {
        // 2024 is a leap year, so only February 29 counts as the month end, and February 28 below
        // gives SINGLE.
        assertEquals(TaxPeriodType.MONTH, DateUtils.getTaxLimit3(d("2024-02-01"), d("2024-02-29")));
        assertEquals(TaxPeriodType.SEASON, DateUtils.getTaxLimit3(d("2024-04-01"), d("2024-06-30")));
        assertEquals(TaxPeriodType.HALFYEAR, DateUtils.getTaxLimit3(d("2024-07-01"), d("2024-12-31")));
        assertEquals(TaxPeriodType.YEAR, DateUtils.getTaxLimit3(d("2024-01-01"), d("2024-12-31")));
        // 不是从季初开始的三个月、不到月末、不从月初开始，都按次
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(d("2024-02-01"), d("2024-04-30")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(d("2024-02-01"), d("2024-02-28")));
        assertEquals(TaxPeriodType.SINGLE, DateUtils.getTaxLimit3(d("2024-02-02"), d("2024-02-29")));
        assertEquals("season", DateUtils.getTaxLimit(d("2024-01-01"), d("2024-03-31")));
        assertNull(DateUtils.getTaxLimit(null, d("2024-03-31")));
    }

    @Test
    void periodsSplitOnlyOnMatchingBounds() {
        List<Date[]> months = DateUtils.getPeriodDate(d("2024-01-01"), d("2024-03-31"), TaxPeriodType.MONTH);
        assertEquals(3, months.size());
        // The second month of the split ends on the leap day.
        assertEquals(d("2024-02-29"), months.get(1)[1]);
        assertEquals(2, DateUtils.getPeriodDate(d("2024-01-01"), d("2024-06-30"), TaxPeriodType.SEASON).size());
        // February is not a quarter start, so splitting by season gives nothing.
        assertTrue(DateUtils.getPeriodDate(d("2024-02-01"), d("2024-06-30"), TaxPeriodType.SEASON).isEmpty());
        // May 31 ends inside the second quarter, so the partial period empties the whole result.
        assertTrue(DateUtils.getPeriodDate(d("2024-01-01"), d("2024-05-31"), TaxPeriodType.SEASON).isEmpty());
    }

    @Test
    void intersectionOfValidityAndPeriod() {
        // A null end on the second range means no upper bound, so the end comes from the first
        // range.
        Date[] both = DateUtils.getIntersectionDate(d("2024-01-01"), d("2024-03-31"), d("2024-02-15"), null);
        assertEquals(d("2024-02-15"), both[0]);
        assertEquals(d("2024-03-31"), both[1]);
        // January and February do not overlap, so the result is null.
        assertNull(DateUtils.getIntersectionDate(d("2024-01-01"), d("2024-01-31"), d("2024-02-01"), d("2024-02-29")));
    }
}
