package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import standin.store.Mapper;
import standin.store.Meta;
import standin.store.Values;

/**
 * 替身：苍穹平台动态实体对象。按属性名（不区分大小写）或序号取值、赋值，支持 "org.id" 这类点路径。
 * <p>
 * 取值器带平台的宽松转换与类型缺省值：getBigDecimal 空为 0，getBoolean 空为 false，getLong 取基础资料对象的主键，
 * getString 取数值的文本。基础资料字段可以赋对象或主键：赋主键时保存前读回主键，保存后重新加载读回对象；
 * 从库里加载的对象中，基础资料在第一次读取时才按主键取出被引用的那一行。
 * 按部分字段加载的对象，读取未加载的字段时从库里补取；保存时只写回加载过或赋过值的字段。
 */
public class DynamicObject implements Serializable, JSONAware {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    /** 键为小写的属性名。 */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** 值仍是库中主键、第一次读取时才解析为对象的基础资料字段。 */
    private final Set<String> refs = new HashSet<>();
    private transient Object parent;
    private boolean fromDatabase;
    private boolean partial;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || Meta.prop(type, name) != null;
    }

    // ---------------- 取值 ----------------

    public Object get(String name) {
        String key = key(name);
        if (values.containsKey(key)) {
            if (refs.contains(key)) {
                refs.remove(key);
                values.put(key, Mapper.resolve((BasedataProp) Meta.prop(type, name), values.get(key)));
            }
            return values.get(key);
        }
        if (key.endsWith("_id") && Meta.prop(type, key.substring(0, key.length() - 3)) instanceof BasedataProp) {
            // 平台的基础资料主键属性 "字段_id"（如多选基础资料行的 fbasedataid_id，序号 2）：被引用行的主键
            Object ref = get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        IDataEntityProperty prop = Meta.prop(type, name);
        if (prop != null && !prop.getName().equalsIgnoreCase(name.trim())) {
            return get(prop.getName());
        }
        if (prop != null) {
            if (fromDatabase && partial) {
                Mapper.fetch(this, prop);
                if (values.containsKey(key)) {
                    return get(name);
                }
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection collection = prop instanceof MulBasedataProp
                    ? new MulBasedataDynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this)
                    : new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
                values.put(key, collection);
                return collection;
            }
            return Meta.defaultOf(prop);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return getByPath(name.substring(0, dot), name.substring(dot + 1));
        }
        return null;
    }

    private Object getByPath(String head, String rest) {
        Object first = get(head);
        if (first == null) {
            return null;
        }
        if (first instanceof DynamicObject) {
            return ((DynamicObject) first).get(rest);
        }
        if (first instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) first;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if ("id".equalsIgnoreCase(rest)) {
            return first;
        }
        IDataEntityProperty prop = Meta.prop(type, head);
        if (prop instanceof BasedataProp) {
            DynamicObject target = Mapper.resolve((BasedataProp) prop, first);
            return target == null ? null : target.get(rest);
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public String getString(int index) {
        return Values.toStr(get(index));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public long getLong(int index) {
        return Values.toLong(get(index));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /**
     * 取基础资料对象；字段里是主键时按主键从库里取出被引用的那一行（不改变字段里的值）。
     */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        IDataEntityProperty prop = Meta.prop(type, name);
        if (prop instanceof BasedataProp) {
            return Mapper.resolve((BasedataProp) prop, value);
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicObjectCollection collection = new DynamicObjectCollection(null, this);
            values.put(key(name), collection);
            return collection;
        }
        return (DynamicObjectCollection) value;
    }

    // ---------------- 赋值 ----------------

    public void set(String name, Object value) {
        String key = key(name);
        IDataEntityProperty prop = values.containsKey(key) ? null : Meta.prop(type, name);
        if (prop != null && !prop.getName().equalsIgnoreCase(name.trim())) {
            set(prop.getName(), value);
            return;
        }
        if (!values.containsKey(key) && prop == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    ((DynamicObject) head).set(name.substring(dot + 1), value);
                    return;
                }
            }
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        refs.remove(key);
        values.put(key, value);
    }

    // ---------------- 替身内部（standin.store 使用） ----------------

    /** 已加载或赋过值的字段（小写名 -> 值；基础资料可能仍是主键）。 */
    public Map<String, Object> standinValues() {
        return values;
    }

    /** 放入库中的原值；basedataRef 为 true 时该值是待解析的基础资料主键。 */
    public void standinPut(String name, Object value, boolean basedataRef) {
        String key = key(name);
        values.put(key, value);
        if (basedataRef) {
            refs.add(key);
        } else {
            refs.remove(key);
        }
    }

    public boolean standinIsRef(String name) {
        return refs.contains(key(name));
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void standinMarkLoaded(boolean partial) {
        this.fromDatabase = true;
        this.partial = partial;
    }

    private static String key(String name) {
        return name.trim().toLowerCase();
    }

    @Override
    public String toJSONString() {
        return JSON.toJSONString(Mapper.toPlain(this));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + Mapper.toPlain(this);
    }
}
