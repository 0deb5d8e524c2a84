/*
 * Flattens nested report data into one ordered map whose keys join entity, row number and field
 * with the separator. embeded2Plate passes each top-level entry to flat, which recurses through
 * flatRow for nested maps and numbers collection items.
 */
package kd.taxc.tsate.common.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 历史申报数据工具。
 */
public class HistoryDataUtils {

    /**
     * 把嵌套的报表数据拍平为“实体#行号#字段”形式的键：
     * 第一层的值原样保留；Map 视为一行（行号 1），List 按顺序从 1 编号；更深的层级依次接在键后。
     *
     * @param data      嵌套数据，如申报报文 Root 节点
     * @param separator 分隔符，如 #
     */
    public static Map<String, Object> embeded2Plate(Map<String, Object> data, String separator) {
        // The LinkedHashMap keeps keys in traversal order; null data yields an empty map.
        Map<String, Object> result = new LinkedHashMap<>(64);
        if (data != null) {
            for (Map.Entry<String, Object> item : data.entrySet()) {
                flat(item.getKey(), item.getValue(), separator, result);
            }
        }
        return result;
    }

    private static void flat(String key, Object value, String separator, Map<String, Object> result) {
        if (value instanceof Map) {
            // A single map counts as row 1: {"A": {"x": 1}} with "#" gives "A#1#x" = 1.
            flatRow(key + separator + 1, (Map<?, ?>) value, separator, result);
        } else if (value instanceof Collection) {
            // Rows are numbered from 1 in iteration order: {"B": [{"y": 2}, 5]} gives "B#1#y" = 2
            // and "B#2" = 5.
            int index = 1;
            for (Object row : (Collection<?>) value) {
                if (row instanceof Map) {
                    flatRow(key + separator + index, (Map<?, ?>) row, separator, result);
                } else {
                    result.put(key + separator + index, row);
                }
                index++;
            }
        } else {
            // Scalars and nulls are stored under the built key; a later equal key overwrites the
            // earlier value.
            result.put(key, value);
        }
    }

    private static void flatRow(String prefix, Map<?, ?> row, String separator, Map<String, Object> result) {
        for (Map.Entry<?, ?> field : row.entrySet()) {
            flat(prefix + separator + field.getKey(), field.getValue(), separator, result);
        }
    }
}
