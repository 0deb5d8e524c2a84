package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * 替身：苍穹平台小数字段（精度、小数位）。
 */
public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
