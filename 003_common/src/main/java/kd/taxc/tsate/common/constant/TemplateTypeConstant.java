/*
 * Builds a read-only map from template type codes to display names once, at class load, by walking
 * DeclareTypeEnum.
 */
package kd.taxc.tsate.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 申报模板类型常量：模板类型编码与中文名称的对应关系，取自 DeclareTypeEnum。
 */
public class TemplateTypeConstant {

    private static final Map<String, String> NSRTYPE_MAP;

    static {
        // LinkedHashMap keeps the enum's declaration order when callers iterate the map.
        Map<String, String> map = new LinkedHashMap<>(128);
        for (DeclareTypeEnum type : DeclareTypeEnum.values()) {
            // putIfAbsent keeps the first name when two enum constants share a code, so later
            // duplicates are ignored.
            map.putIfAbsent(type.getCode(), type.getName());
        }
        // Wrapping the map makes any put on the returned map throw UnsupportedOperationException.
        NSRTYPE_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * 模板类型编码 -> 中文名称
     */
    public static Map<String, String> getNsrtypemap() {
        return NSRTYPE_MAP;
    }
}
