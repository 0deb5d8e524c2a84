package kd.bos.entity.property;

/**
 * 替身：苍穹平台日期字段（只到日）。
 */
public class DateProp extends DateTimeProp {

    public DateProp() {
        setDateFormat("yyyy-MM-dd");
    }
}
