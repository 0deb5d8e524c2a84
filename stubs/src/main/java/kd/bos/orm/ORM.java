package kd.bos.orm;

import kd.bos.orm.query.QFilter;
import standin.store.Query;

/**
 * 替身：苍穹平台 ORM 入口，只提供计数。
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // Only counting exists in this stub, and the algoKey and selectFields arguments are
        // ignored.
        return Query.match(Query.type(entityName), filters, null).size();
    }
}
