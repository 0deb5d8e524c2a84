package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身：苍穹平台列表过滤面板当前的全部过滤值，键为字段名（如 "org.id"）。
 */
public class ControlFilters {

    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /**
     * 该字段的过滤值；没有时为空列表。
     */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? new ArrayList<>() : filter.getValue();
    }

    public void setFilter(String fieldName, Object... values) {
        filters.put(fieldName, new ControlFilter(fieldName, new ArrayList<>(Arrays.asList(values))));
    }

    @Override
    public String toString() {
        return filters.values().toString();
    }
}
