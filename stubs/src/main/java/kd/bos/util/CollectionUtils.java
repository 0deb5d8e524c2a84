package kd.bos.util;

import java.util.Collection;
import java.util.Map;

/**
 * 替身：苍穹平台集合工具 kd.bos.util.CollectionUtils：null 或无元素即为空。
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }
}
