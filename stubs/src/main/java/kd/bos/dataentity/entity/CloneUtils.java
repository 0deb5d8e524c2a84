package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * 替身：苍穹平台动态对象克隆工具：深拷贝对象及其分录，基础资料对象共用。
 */
public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object source) {
        if (source instanceof DynamicObjectCollection) {
            DynamicObjectCollection from = (DynamicObjectCollection) source;
            DynamicObjectCollection to = from instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), null)
                : new DynamicObjectCollection(from.getDynamicObjectType(), null);
            for (DynamicObject row : from) {
                to.add((DynamicObject) clone(row));
            }
            return to;
        }
        if (!(source instanceof DynamicObject)) {
            return source;
        }
        DynamicObject from = (DynamicObject) source;
        DynamicObject to = new DynamicObject(from.getDataEntityType());
        for (Map.Entry<String, Object> entry : from.standinValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) clone(value);
                rows.setParent(to);
                for (DynamicObject row : rows) {
                    row.setParent(to);
                }
                value = rows;
            }
            to.standinPut(entry.getKey(), value, from.standinIsRef(entry.getKey()));
        }
        if (clearPrimaryKeyValue && to.standinValues().containsKey("id")) {
            to.set("id", to.getPkValue() instanceof String ? "" : (Object) 0L);
        } else if (from.isFromDatabase()) {
            to.standinMarkLoaded(false);
        }
        return to;
    }
}
