package kd.bos.entity.property;

/**
 * 替身：苍穹平台整数字段。
 */
public class IntegerProp extends FieldProp {

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
