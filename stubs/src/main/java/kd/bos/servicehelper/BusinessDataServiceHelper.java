package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.store.DataStore;
import standin.store.Query;

/**
 * 替身：苍穹平台业务数据服务：加载完整的嵌套对象（基础资料为被引用的对象，分录为集合），新建对象，按主键删除。
 * 选择串给出要加载的顶层字段（"org.name" 即加载 org；空串、"*" 为全部）；找不到时 loadSingle 返回 null。
 * 带缓存的方法与不带缓存的相同（内存库无需缓存）。
 */
public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return array(Query.load(entityName, selectProperties, filters, null, -1));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return array(Query.load(entityName, selectProperties, filters, orderBy, -1));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return array(Query.loadByPks(type, pks, null));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(Query.loadByPks(Query.type(entityName), new Object[] {pk}, null));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(Query.loadByPks(Query.type(entityName), new Object[] {pk}, selectProperties));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(Query.loadByPks(type, new Object[] {pk}, null));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(Query.load(entityName, selectProperties, filters, null, 1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return map(Query.load(entityName, selectProperties, filters, null, -1));
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** 新建实体对象（未保存；分录在第一次读取时建为空集合）。 */
    public static DynamicObject newDynamicObject(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return new DynamicObject(type);
    }

    /** 按主键删除。 */
    public static void delete(IDataEntityType type, Object[] pks) {
        if (pks == null) {
            return;
        }
        for (Object pk : pks) {
            DataStore.remove((DynamicObjectType) type, pk);
        }
    }

    private static DynamicObject[] array(List<DynamicObject> list) {
        return list.toArray(new DynamicObject[0]);
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    private static Map<Object, DynamicObject> map(List<DynamicObject> list) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : list) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
