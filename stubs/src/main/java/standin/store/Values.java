package standin.store;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 替身内部：取值的类型转换与比较（平台 DynamicObject 取值器与 ORM 过滤所做的宽松转换）。
 */
public final class Values {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM"};

    private Values() {
    }

    /** 基础资料对象取主键，其余原样返回。 */
    public static Object unwrap(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public static boolean isEmpty(Object value) {
        value = unwrap(value);
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Number) {
            return toBigDecimal(value).signum() == 0;
        }
        return false;
    }

    public static String toStr(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return format((Date) value);
        }
        return value.toString();
    }

    public static long toLong(Object value) {
        value = unwrap(value);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return new BigDecimal(text).longValue();
        }
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = unwrap(value);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBool(Object value) {
        value = unwrap(value);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.startsWith("now")) {
            return relativeDate(text);
        }
        for (String pattern : DATE_PATTERNS) {
            if (pattern.replace("'", "").length() != text.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        throw new IllegalArgumentException("无法转换为日期：" + text);
    }

    /**
     * 数据文件里的相对时间："now"，或 "now-5m"、"now+1d"（单位 s 秒、m 分、h 时、d 日、M 月），
     * 让样例数据里的 “本月”“几分钟前” 在哪天运行都成立。
     */
    private static Date relativeDate(String text) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        if (text.length() > 3) {
            char unit = text.charAt(text.length() - 1);
            int amount = Integer.parseInt(text.substring(3, text.length() - 1).replace("+", ""));
            int field = unit == 's' ? java.util.Calendar.SECOND : unit == 'm' ? java.util.Calendar.MINUTE
                    : unit == 'h' ? java.util.Calendar.HOUR_OF_DAY : unit == 'd' ? java.util.Calendar.DATE
                    : java.util.Calendar.MONTH;
            calendar.add(field, amount);
        }
        return calendar.getTime();
    }

    /** 日期写成文本：无时分秒时只到日。 */
    public static String format(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return text.endsWith(" 00:00:00") ? day.format(date) : text;
    }

    /** in 的取值：集合、数组或单个值。 */
    public static List<Object> toList(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        if (value instanceof Map) {
            return new ArrayList<Object>(((Map<?, ?>) value).values());
        }
        return Collections.singletonList(value);
    }

    /**
     * 两值比较（过滤用）：数值与数字文本按数值比，布尔与 "1"/"true" 互通，日期与日期文本互通，文本忽略首尾空格。
     * 无法比较时返回 null。
     */
    public static Integer compare(Object left, Object right) {
        left = unwrap(left);
        right = unwrap(right);
        if (left == null || right == null) {
            return left == right ? Integer.valueOf(0) : null;
        }
        try {
            if (left instanceof Date || right instanceof Date) {
                Date l = toDate(left);
                Date r = toDate(right);
                return l == null || r == null ? null : Integer.valueOf(l.compareTo(r));
            }
            if (left instanceof Boolean || right instanceof Boolean) {
                return Boolean.compare(toBool(left), toBool(right));
            }
            if (left instanceof Number || right instanceof Number) {
                BigDecimal l = number(left);
                BigDecimal r = number(right);
                if (l != null && r != null) {
                    return l.compareTo(r);
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return Integer.signum(left.toString().trim().compareTo(right.toString().trim()));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            String text = value.toString().trim();
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean same(Object left, Object right) {
        Integer result = compare(left, right);
        return result != null && result == 0;
    }
}
