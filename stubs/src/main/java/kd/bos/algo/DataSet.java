package kd.bos.algo;

import java.util.Iterator;

/**
 * 替身：苍穹平台算法数据集（原生 SQL 查询结果），逐行读取。
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();
}
