/*
 * Converts between three forms of a record: stored rows, which are maps keyed by lowercase field
 * name with entry collections held as lists of row maps; DynamicObjects; and data-file JSON.
 * Saving merges an object into the row that DataStore keeps in memory, whereas the platform
 * persists records through its database.
 */
package standin.store;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 替身内部：库中行与 DynamicObject、数据文件 JSON 之间的转换，以及保存时的合并。
 */
public final class Mapper {

    private Mapper() {
    }

    // ---------------- 行 -> 对象 ----------------

    /**
     * 库中的行转为对象；select 为要加载的顶层字段（小写），null 表示全部。
     */
    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, Set<String> select) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty prop : type.getProperties()) {
            String key = prop.getName().toLowerCase();
            if (select == null || select.contains(key) || "id".equals(key)) {
                put(obj, prop, raw.get(key));
            }
        }
        if (select == null) {
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                if (Meta.prop(type, entry.getKey()) == null) {
                    obj.standinPut(entry.getKey(), entry.getValue(), false);
                }
            }
        }
        obj.standinMarkLoaded(select != null);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void put(DynamicObject obj, IDataEntityProperty prop, Object value) {
        if (prop instanceof DynamicCollectionProperty) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
            DynamicObjectCollection rows = prop instanceof MulBasedataProp
                ? new MulBasedataDynamicObjectCollection(itemType, obj) : new DynamicObjectCollection(itemType, obj);
            if (value instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    DynamicObject item = toObject(itemType, row, null);
                    item.setParent(obj);
                    rows.add(item);
                }
            }
            obj.standinPut(prop.getName(), rows, false);
        } else if (prop instanceof BasedataProp) {
            boolean empty = Meta.emptyPk(value);
            obj.standinPut(prop.getName(), empty ? null : value, !empty);
        } else if (value != null) {
            obj.standinPut(prop.getName(), value, false);
        }
    }

    /** 按部分字段加载的对象读取未加载字段时，从库中补取。 */
    public static void fetch(DynamicObject obj, IDataEntityProperty prop) {
        Object pk = obj.standinValues().get("id");
        if (Meta.emptyPk(pk)) {
            return;
        }
        Map<String, Object> raw = DataStore.row(obj.getDataEntityType(), pk);
        if (raw != null) {
            put(obj, prop, raw.get(prop.getName().toLowerCase()));
        }
    }

    /**
     * 基础资料主键解析为被引用的对象（整行）；主键为空或行不存在时为 null。
     * 目标实体没有元数据时，给出只含 id 的对象。
     */
    public static DynamicObject resolve(BasedataProp prop, Object id) {
        id = Values.unwrap(id);
        if (Meta.emptyPk(id)) {
            return null;
        }
        MainEntityType target = Meta.target(prop);
        if (target == null) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(prop == null ? null : prop.getBaseEntityId()));
            obj.standinPut("id", id, false);
            return obj;
        }
        Map<String, Object> raw = DataStore.row(target, id);
        return raw == null ? null : toObject(target, raw, null);
    }

    // ---------------- 对象 -> 行（保存） ----------------

    /** 保存一个主实体对象：没有主键时给新主键，合并进库中的行。返回主键。 */
    public static Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (!(type instanceof MainEntityType)) {
            // 查询得到的平铺行：按实体元数据只写回其中的实体字段
            MainEntityType main = EntityMetadataCache.getDataEntityType(type.getName());
            DynamicObject copy = new DynamicObject(main);
            for (Map.Entry<String, Object> entry : obj.standinValues().entrySet()) {
                if (Meta.prop(main, entry.getKey()) != null) {
                    copy.set(entry.getKey(), entry.getValue());
                }
            }
            Object pk = save(copy);
            obj.set("id", pk);
            return pk;
        }
        Object pk = Values.unwrap(obj.standinValues().get("id"));
        if (Meta.emptyPk(pk)) {
            if (Meta.textPk(type)) {
                throw new IllegalArgumentException("实体 " + type.getName() + " 的主键为文本，须先赋 id");
            }
            pk = DataStore.newId();
            obj.set("id", pk);
        }
        pk = DataStore.pkKey(type, pk);
        Map<String, Object> existing = DataStore.row(type, pk);
        Map<String, Object> raw = existing == null ? new LinkedHashMap<String, Object>() : existing;
        merge(type, obj, raw);
        raw.put("id", pk);
        DataStore.put(type.getName(), type, raw);
        if (!obj.isFromDatabase()) {
            obj.standinMarkLoaded(false);
        }
        return pk;
    }

    @SuppressWarnings("unchecked")
    private static void merge(DynamicObjectType type, DynamicObject obj, Map<String, Object> raw) {
        for (Map.Entry<String, Object> entry : obj.standinValues().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            IDataEntityProperty prop = Meta.prop(type, key);
            if (prop instanceof DynamicCollectionProperty || (prop == null && value instanceof DynamicObjectCollection)) {
                DynamicObjectType itemType = prop == null ? ((DynamicObjectCollection) value).getDynamicObjectType()
                    : ((DynamicCollectionProperty) prop).getItemType();
                Map<Object, Map<String, Object>> old = new HashMap<>();
                if (raw.get(key) instanceof List) {
                    for (Map<String, Object> row : (List<Map<String, Object>>) raw.get(key)) {
                        old.put(row.get("id"), row);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    if (prop instanceof MulBasedataProp) {
                        IDataEntityProperty ref = Meta.prop(itemType, "fbasedataid");
                        Object id = Meta.refId(ref, item.standinValues().get("fbasedataid"));
                        if (id == null) {
                            continue;
                        }
                        Object pkid = item.standinValues().get("pkid");
                        if (Meta.emptyPk(pkid)) {
                            pkid = DataStore.newId();
                            item.set("pkid", pkid);
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("pkid", Values.toLong(pkid));
                        row.put("fbasedataid", id);
                        rows.add(row);
                        continue;
                    }
                    Object id = Values.unwrap(item.standinValues().get("id"));
                    if (Meta.emptyPk(id)) {
                        id = DataStore.newId();
                        item.set("id", id);
                    }
                    id = Values.toLong(id);
                    if (Meta.prop(itemType, "seq") != null) {
                        item.set("seq", seq++);
                    }
                    Map<String, Object> row = old.containsKey(id) ? copy(old.get(id)) : new LinkedHashMap<String, Object>();
                    merge(itemType, item, row);
                    row.put("id", id);
                    rows.add(row);
                }
                if (!rows.isEmpty() || raw.get(key) != null) {
                    raw.put(key, rows);
                }
            } else if (prop == null) {
                raw.put(key, plain(value));
            } else if (obj.standinIsRef(key)) {
                raw.put(key, value);
            } else {
                raw.put(key, Meta.normalize(prop, value));
            }
        }
    }

    // ---------------- 数据文件 JSON ----------------

    /** 数据文件中的一行转为库中的行（按字段类型转换值）。 */
    public static Map<String, Object> fromJson(DynamicObjectType type, JSONObject json) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey().trim().toLowerCase();
            Object value = entry.getValue();
            IDataEntityProperty prop = Meta.prop(type, key);
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (Object item : Values.toList(value)) {
                    Map<String, Object> row;
                    if (prop instanceof MulBasedataProp) {
                        Object id = item instanceof JSONObject ? ((JSONObject) item).get("fbasedataid") : item;
                        row = new LinkedHashMap<>();
                        row.put("pkid", DataStore.newId());
                        row.put("fbasedataid", Meta.refId(Meta.prop(itemType, "fbasedataid"), id));
                    } else {
                        row = fromJson(itemType, (JSONObject) item);
                        if (Meta.emptyPk(row.get("id"))) {
                            row.put("id", DataStore.newId());
                        }
                        row.put("id", Values.toLong(row.get("id")));
                        DataStore.seen(row.get("id"));
                        if (Meta.prop(itemType, "seq") != null && !row.containsKey("seq")) {
                            row.put("seq", seq);
                        }
                        seq++;
                    }
                    rows.add(row);
                }
                raw.put(key, rows);
            } else if (prop instanceof BasedataProp && value instanceof JSONObject) {
                raw.put(key, Meta.refId(prop, ((JSONObject) value).get("id")));
            } else if (prop != null) {
                raw.put(key, Meta.normalize(prop, value));
            } else {
                raw.put(key, value);
            }
        }
        return raw;
    }

    /** 库中的行转为数据文件中的一行。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toJson(DynamicObjectType type, Map<String, Object> raw) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Object value = entry.getValue();
            IDataEntityProperty prop = Meta.prop(type, entry.getKey());
            if (prop instanceof MulBasedataProp && value instanceof List) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    ids.add(row.get("fbasedataid"));
                }
                value = ids;
            } else if (prop instanceof DynamicCollectionProperty && value instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    rows.add(toJson(((DynamicCollectionProperty) prop).getItemType(), row));
                }
                value = rows;
            } else {
                value = plain(value);
            }
            json.put(entry.getKey(), value);
        }
        return json;
    }

    // ---------------- 其他 ----------------

    /** 行的深拷贝（分录行一并复制）。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> copy(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<Object>) value) {
                    rows.add(row instanceof Map ? copy((Map<String, Object>) row) : row);
                }
                value = rows;
            }
            copy.put(entry.getKey(), value);
        }
        return copy;
    }

    /** 对象转为普通 Map（JSON 与 toString 用）：已解析的基础资料展开，未解析的给主键，集合给行的列表。 */
    public static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((DynamicObject) value).standinValues().entrySet()) {
                map.put(entry.getKey(), toPlain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toPlain(row));
            }
            return rows;
        }
        return plain(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return Values.format((Date) value);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().scale() < 0
                ? ((BigDecimal) value).setScale(0) : ((BigDecimal) value).stripTrailingZeros();
        }
        return value;
    }
}
