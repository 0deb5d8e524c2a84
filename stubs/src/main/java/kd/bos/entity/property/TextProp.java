package kd.bos.entity.property;

/**
 * 替身：苍穹平台文本字段。
 */
public class TextProp extends FieldProp {

    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
