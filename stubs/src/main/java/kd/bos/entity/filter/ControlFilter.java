package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：苍穹平台列表过滤面板上一个字段当前的过滤值。
 */
public class ControlFilter {

    private final String fieldName;
    private final List<Object> value;

    public ControlFilter(String fieldName, List<Object> value) {
        this.fieldName = fieldName;
        this.value = value == null ? new ArrayList<>() : value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return fieldName + "=" + value;
    }
}
