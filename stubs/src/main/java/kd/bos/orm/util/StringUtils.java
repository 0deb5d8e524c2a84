package kd.bos.orm.util;

/**
 * 替身：苍穹平台 ORM 字符串工具 kd.bos.orm.util.StringUtils，交给 commons-lang3 完成。
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
