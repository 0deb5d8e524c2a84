package kd.taxc.tsate.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库工具。
 */
public class DBUtils {

    /**
     * 生成表（实体）的长整型主键
     */
    public static long getLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    /**
     * 批量执行 SQL
     *
     * @param dbKey  数据库路由，如 taxc
     * @param sql    带 ? 参数的 SQL
     * @param params 每次执行的参数
     */
    public static void executeBatch(String dbKey, String sql, List<Object[]> params) {
        // Runs one batch on the named route. Each array in params fills the ? placeholders for one
        // execution.
        DB.executeBatch(DBRoute.of(dbKey), sql, params);
    }
}
