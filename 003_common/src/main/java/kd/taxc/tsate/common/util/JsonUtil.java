package kd.taxc.tsate.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具（fastjson）。
 */
public class JsonUtil {

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * 解析 JSON，空串返回 null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }
}
