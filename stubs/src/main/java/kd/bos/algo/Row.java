package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 替身：苍穹平台数据集的一行，按列名（不区分大小写）或序号取值，带宽松的类型转换。
 */
public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
