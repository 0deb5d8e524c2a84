package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.store.DataStore;
import standin.store.SqlRunner;

/**
 * 替身：苍穹平台数据库访问。原生 SQL 交给 {@link SqlRunner}：把语句中出现的表（按元数据的表名与列名）
 * 从内存库复制到一个内存 H2 库执行，更新语句执行后把目标表的变化写回内存库。主键由内存库统一给出。
 */
public class DB {

    private DB() {
    }

    /**
     * algoKey and route are ignored here; the platform picks its database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlRunner.query(sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlRunner.query(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlRunner.update(sql, params == null ? new ArrayList<Object[]>() : params);
    }

    /** 新的长整数主键（实体名或表名只作记录）。 */
    public static long genLongId(String name) {
        return DataStore.newId();
    }
}
