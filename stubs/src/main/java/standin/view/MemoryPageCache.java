/*
 * Holds one page's cache values in an insertion-ordered in-memory map.
 */
package standin.view;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 替身机制：页面缓存，按页面保存在内存里。
 */
public class MemoryPageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public MemoryPageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public Map<String, String> getAll() {
        return values;
    }
}
