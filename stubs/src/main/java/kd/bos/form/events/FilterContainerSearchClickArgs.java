package kd.bos.form.events;

import java.util.List;
import java.util.Map;

/**
 * 替身：苍穹平台过滤面板搜索参数：包着搜索事件，可按字段取首个过滤值。
 */
public class FilterContainerSearchClickArgs {

    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    /**
     * 该字段的首个过滤值；“.id” 字段的数字串转为 Long；没有时为 null。
     */
    public Object getFilterValue(String fieldName) {
        for (List<Map<String, List<Object>>> filters : searchClickEvent.getFilterValues().values()) {
            if (filters == null) {
                continue;
            }
            for (Map<String, List<Object>> filter : filters) {
                List<Object> names = filter.get("FieldName");
                List<Object> values = filter.get("Value");
                if (names != null && names.contains(fieldName) && values != null && !values.isEmpty()) {
                    Object value = values.get(0);
                    if (fieldName.endsWith(".id") && value instanceof String && ((String) value).matches("-?\\d+")) {
                        return Long.valueOf((String) value);
                    }
                    return value;
                }
            }
        }
        return null;
    }
}
