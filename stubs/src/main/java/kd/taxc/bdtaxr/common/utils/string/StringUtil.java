package kd.taxc.bdtaxr.common.utils.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 替身：税务云 bdtaxr 应用的字符串工具 common.utils.string.StringUtil（该应用无法获得，按调用方写出，交给 commons-lang3）。
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    /**
     * 空安全的比较
     */
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }
}
