/*
 * Calls the tctb app's TemplateFormulaService through DispatchServiceHelper and turns its answer
 * into an ordered map of strings.
 */
package kd.taxc.tsate.common.util.declare;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 申报模板服务（税务云 tctb 应用）的调用封装。
 */
public class TemplateFormulaServiceHelper {

    /**
     * 取模板所含报表的元数据：报表标识 -> 实体标识
     *
     * @param templateId 模板主键
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        Object result = DispatchServiceHelper.invokeBizService("taxc", "tctb", "TemplateFormulaService",
                "getMetaDataListByTmpId", templateId);
        Map<String, String> metaData = new LinkedHashMap<>(16);
        // The service answer is accepted either as JSON text or as a Map. Keys become strings, and
        // null values stay null. Any other type, including null, gives an empty map rather than an
        // error.
        if (result instanceof String) {
            Map<String, Object> map = JSON.parseObject((String) result, Map.class);
            if (map != null) {
                map.forEach((k, v) -> metaData.put(k, v == null ? null : v.toString()));
            }
        } else if (result instanceof Map) {
            ((Map<Object, Object>) result).forEach((k, v) -> metaData.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return metaData;
    }
}
