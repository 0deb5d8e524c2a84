package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 替身：苍穹平台简单值属性（文本、数值、日期……），带值类型与缺省值。
 */
public class DynamicSimpleProperty extends DynamicProperty {

    private Object defaultValue;

    public DynamicSimpleProperty() {
        setPropertyType(String.class);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
