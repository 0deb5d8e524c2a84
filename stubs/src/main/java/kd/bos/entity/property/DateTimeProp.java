package kd.bos.entity.property;

import java.util.Date;

/**
 * 替身：苍穹平台日期时间字段。
 */
public class DateTimeProp extends FieldProp {

    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
