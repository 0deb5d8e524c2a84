package kd.bos.entity.property;

/**
 * 替身：苍穹平台大整数字段（值为 Long）。
 */
public class BigIntProp extends FieldProp {

    public BigIntProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
