package kd.bos.entity.property;

/**
 * 替身：苍穹平台复选框字段。
 */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(Boolean.FALSE);
    }
}
