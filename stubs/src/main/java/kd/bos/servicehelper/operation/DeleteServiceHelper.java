package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import standin.store.Query;

/**
 * 替身：苍穹平台删除服务：按条件或主键删除内存库中的行，返回删除的行数。
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Query.delete(Query.type(entityName), filters);
    }
}
