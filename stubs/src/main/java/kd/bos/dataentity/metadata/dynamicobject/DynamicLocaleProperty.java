package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 替身：苍穹平台多语言文本属性，值为 {@link LocaleString}。
 */
public class DynamicLocaleProperty extends DynamicSimpleProperty {

    public DynamicLocaleProperty() {
        setPropertyType(LocaleString.class);
    }
}
