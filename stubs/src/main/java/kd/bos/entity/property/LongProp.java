package kd.bos.entity.property;

/**
 * 替身：苍穹平台长整数字段（主键 id 即为此类型）。
 */
public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
        setDefaultValue(0L);
    }
}
