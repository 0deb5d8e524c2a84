package kd.bos.form;

/**
 * 替身：苍穹平台页面缓存接口（按页面保存的字符串键值）。
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();
}
