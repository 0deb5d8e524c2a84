package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * 替身：苍穹平台过滤面板“搜索”事件：过滤值，键为 customfilter / schemefilter / fastfilter，
 * 每项是 {"FieldName": [字段], "Value": [值…]}。
 */
public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
