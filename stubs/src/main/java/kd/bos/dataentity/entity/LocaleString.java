package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 替身：苍穹平台的多语言文本。只保存一种语言（zh_CN），取值即该文本。
 */
public class LocaleString extends HashMap<String, String> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(LOCALE);
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(LOCALE);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
