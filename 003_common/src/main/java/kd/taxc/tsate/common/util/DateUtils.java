/*
 * Date helpers for formatting and parsing, for month, quarter and year arithmetic, and for working
 * out a tax period type from a start and end date. Most methods build a Calendar in the default
 * time zone through calendar, and dayStart zeroes the time so boundary dates compare with equals.
 * getTaxLimit3 classifies a range and getPeriodDate splits a range into whole periods of a given
 * type. Both rely on getLastDateOfMonth returning midnight of the last day. The format, compare,
 * period and intersection methods accept null; the arithmetic and field getters need a non-null
 * date.
 */
package kd.taxc.tsate.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.taxc.tsate.common.enums.TaxPeriodType;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具：格式化、解析、月季年计算与税款所属期（纳税期限）判断。
 */
public class DateUtils {

    /** 默认日期格式 */
    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /** 中文日期格式 */
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    /**
     * 按 yyyy-MM-dd 格式化，空日期返回 null
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * 按指定格式格式化，空日期返回 null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // these methods are static.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按 yyyy-MM 格式化
     */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /**
     * 按 yyyy-MM-dd 解析，空串或无法解析时返回 null
     */
    public static Date stringToDate(String value) {
        return stringToDate(value, YYYY_MM_DD);
    }

    /**
     * 按指定格式解析，空串或无法解析时返回 null
     */
    public static Date stringToDate(String value, String pattern) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Input is trimmed first. Parsing is lenient by default, so 2024-02-30 becomes
            // 2024-03-01 rather than null.
            return new SimpleDateFormat(pattern).parse(value.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 当月第一天 00:00:00
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar cal = dayStart(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 当月最后一天 00:00:00
     */
    public static Date getLastDateOfMonth(Date date) {
        Calendar cal = dayStart(date);
        // getActualMaximum gives the real length of the month, for example 29 for February 2024.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * 所在季度第一天
     */
    public static Date getFirstDateOfSeason(Date date) {
        Calendar cal = dayStart(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // The day is set to 1 before the month moves, so 31 May cannot overflow when moved to
        // April. Integer division maps a zero-based month to its quarter start: May is 4, and 4 /
        // 3 * 3 = 3, which is April.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) / 3 * 3);
        return cal.getTime();
    }

    /**
     * 所在季度最后一天
     */
    public static Date getLastDateOfSeason(Date date) {
        // Quarter start plus two months is the quarter's last month, so 2024-04-01 becomes
        // 2024-06-01 and then its last day, 2024-06-30.
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /**
     * 当天 00:00:00.000
     */
    public static Date getDayFirst(Date date) {
        return dayStart(date).getTime();
    }

    /**
     * 当天 23:59:59.999
     */
    public static Date getDayLast(Date date) {
        Calendar cal = dayStart(date);
        // Next midnight minus one millisecond, which stays correct for days of any length.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    public static int getMonthOfDate(Date date) {
        // Calendar months are zero-based, so one is added to give 1 to 12.
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfDate(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 两个日期相差的月数（只按年月计算）
     */
    public static int getMonthDiff(Date from, Date to) {
        // Days are ignored, so 2024-01-31 to 2024-02-01 counts as 1.
        return (getYearOfDate(to) - getYearOfDate(from)) * 12 + getMonthOfDate(to) - getMonthOfDate(from);
    }

    /**
     * 两个日期相差的年数（只按年份计算）
     */
    public static int getYearDiffByYear(Date end, Date begin) {
        return getYearOfDate(end) - getYearOfDate(begin);
    }

    /**
     * 是否同一天，两个都为空时视为相同
     */
    public static boolean compareDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // When either date is null, the result is true only if both are null.
            return date1 == date2;
        }
        return getDayFirst(date1).equals(getDayFirst(date2));
    }

    /**
     * 根据税款所属期起止判断纳税期限编码：month、season、halfyear、year、single
     */
    public static String getTaxLimit(Date skssqq, Date skssqz) {
        TaxPeriodType type = getTaxLimit3(skssqq, skssqz);
        return type == null ? null : type.getCode();
    }

    /**
     * 根据税款所属期起止判断纳税期限：整月为月、整季为季、整半年为半年、整年为年，其余为按次；起止为空时返回 null
     */
    public static TaxPeriodType getTaxLimit3(Date skssqq, Date skssqz) {
        if (skssqq == null || skssqz == null) {
            return null;
        }
        // A range must start on day 1 and end on its month's last day to be a whole period;
        // otherwise it is SINGLE.
        if (getDayOfDate(skssqq) != 1 || getDayOfDate(skssqz) != getDayOfDate(getLastDateOfMonth(skssqz))) {
            return TaxPeriodType.SINGLE;
        }
        // Months are counted inclusively: 2024-04-01 to 2024-06-30 gives 2 + 1 = 3.
        int months = getMonthDiff(skssqq, skssqz) + 1;
        int startMonth = getMonthOfDate(skssqq);
        if (months == 1) {
            return TaxPeriodType.MONTH;
        }
        // A quarter must start in January, April, July or October. Start month 4 gives (4 - 1) % 3
        // = 0, while February gives 1 and falls through to SINGLE.
        if (months == 3 && (startMonth - 1) % 3 == 0) {
            return TaxPeriodType.SEASON;
        }
        if (months == 6 && (startMonth - 1) % 6 == 0) {
            return TaxPeriodType.HALFYEAR;
        }
        if (months == 12 && startMonth == 1) {
            return TaxPeriodType.YEAR;
        }
        return TaxPeriodType.SINGLE;
    }

    /**
     * 把起止日期按纳税期限拆成完整的所属期 [起, 止]；起止与期限不匹配时返回空列表
     */
    public static List<Date[]> getPeriodDate(Date start, Date end, TaxPeriodType type) {
        List<Date[]> periods = new ArrayList<>(12);
        // Missing input or a reversed range gives an empty list, not null.
        if (start == null || end == null || type == null || start.after(end)) {
            return periods;
        }
        Date qq = getDayFirst(start);
        Date qz = getDayFirst(end);
        if (type == TaxPeriodType.SINGLE) {
            periods.add(new Date[]{qq, qz});
            return periods;
        }
        // Any type other than MONTH, SEASON or HALFYEAR, YEAR included, spans 12 months.
        int months = type == TaxPeriodType.MONTH ? 1 : type == TaxPeriodType.SEASON ? 3 : type == TaxPeriodType.HALFYEAR ? 6 : 12;
        // The start must be a period start for the type and the end must be a month end; otherwise
        // no periods are returned.
        if (getDayOfDate(qq) != 1 || (getMonthOfDate(qq) - 1) % months != 0 || !qz.equals(getLastDateOfMonth(qz))) {
            return periods;
        }
        Date from = qq;
        // Each step covers one period and ends on a month end. If a period would pass qz, the
        // range holds a partial period and the whole result is dropped. For 2024-01-01 to
        // 2024-05-31 by season, the second quarter ends 2024-06-30, after qz, so the list is
        // cleared.
        while (!from.after(qz)) {
            Date to = getLastDateOfMonth(addMonth(from, months - 1));
            if (to.after(qz)) {
                periods.clear();
                return periods;
            }
            periods.add(new Date[]{from, to});
            from = addMonth(from, months);
        }
        return periods;
    }

    /**
     * 起止日期之间每个月的第一天，按指定格式返回
     */
    public static List<String> getMonthBetween(Date start, Date end, String pattern) {
        List<String> months = new ArrayList<>(12);
        if (start == null || end == null) {
            return months;
        }
        Date month = getFirstDateOfMonth(start);
        Date last = getFirstDateOfMonth(end);
        while (!month.after(last)) {
            months.add(format(month, pattern));
            month = addMonth(month, 1);
        }
        return months;
    }

    /**
     * 两个区间的交集 [起, 止]，无交集时返回 null；区间端点为空视为不限
     */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        // The later start wins, and a null start means no lower bound; likewise the earlier end
        // wins.
        Date start = start1 == null ? start2 : (start2 == null || start1.after(start2) ? start1 : start2);
        Date end = end1 == null ? end2 : (end2 == null || end1.before(end2) ? end1 : end2);
        // Returns null only when the chosen start falls after the chosen end. A result with a null
        // bound is still returned.
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = calendar(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    private static Calendar dayStart(Date date) {
        Calendar cal = calendar(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
