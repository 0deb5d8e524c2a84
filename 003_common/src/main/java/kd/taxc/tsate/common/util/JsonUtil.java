/*
 * Wraps fastjson for serialising objects and parsing text. fromJson returns null for null or blank
 * input. For Map or List targets it parses with key order kept and copies the result through
 * plain, so every nested object and array becomes a LinkedHashMap or ArrayList; other types use
 * fastjson's bean binding.
 */
package kd.taxc.tsate.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

/**
 * JSON 工具（fastjson）。解析为 Map、List 时得到普通的 LinkedHashMap、ArrayList（嵌套的对象、数组也是），
 * 如平台的 JSON 工具，调用方据此把嵌套对象当作 LinkedHashMap 使用（如企享云申报事项下载的 data）。
 */
public class JsonUtil {

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * 解析 JSON，空串返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        // Only the exact Map.class or List.class triggers the copy; a class such as HashMap.class
        // goes through parseObject.
        if (clazz == Map.class || clazz == List.class) {
            // OrderedField keeps the key order of the text, and the LinkedHashMap copy in plain
            // preserves it.
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, clazz);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        // Scalars are returned as fastjson parsed them.
        return value;
    }
}
