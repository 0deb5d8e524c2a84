package kd.bos.db;

/**
 * 替身：苍穹平台数据库路由（taxc、sys……）。替身只有一个内存库，路由只作记录。
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
