/*
 * Field lookup, defaults and value normalisation here work only from the metadata objects passed
 * in, with no database involved.
 */
package standin.store;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * 替身内部：按元数据取属性、缺省值、入库值的规范化。
 */
public final class Meta {

    private Meta() {
    }

    /** 不区分大小写取属性，找不到时按列名（如 forgid）找；类型为空时返回 null。 */
    public static IDataEntityProperty prop(DynamicObjectType type, String name) {
        if (type == null || name == null) {
            return null;
        }
        IDataEntityProperty prop = type.getProperties().get(name.trim());
        if (prop == null && name.trim().length() > 1 && Character.toLowerCase(name.trim().charAt(0)) == 'f') {
            for (IDataEntityProperty item : type.getProperties()) {
                if (name.trim().equalsIgnoreCase(item.getAlias())) {
                    return item;
                }
            }
        }
        return prop;
    }

    public static Object defaultOf(IDataEntityProperty prop) {
        if (prop instanceof DynamicSimpleProperty) {
            return ((DynamicSimpleProperty) prop).getDefaultValue();
        }
        return null;
    }

    /** 基础资料的目标实体；没有其元数据时返回 null。 */
    public static MainEntityType target(IDataEntityProperty prop) {
        String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId() : null;
        return entity != null && EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : null;
    }

    /** 实体主键是否为文本。 */
    public static boolean textPk(DynamicObjectType type) {
        IDataEntityProperty id = prop(type, "id");
        return id != null && !(id instanceof LongProp) && !(id instanceof BigIntProp) && !(id instanceof IntegerProp);
    }

    /** 基础资料主键的规范值（长整数或文本）；空值返回 null。 */
    public static Object refId(IDataEntityProperty prop, Object value) {
        value = Values.unwrap(value);
        if (Values.isEmpty(value)) {
            return null;
        }
        MainEntityType target = target(prop);
        if (target != null && textPk(target)) {
            return value.toString().trim();
        }
        try {
            return Values.toLong(value);
        } catch (NumberFormatException e) {
            return value.toString().trim();
        }
    }

    /** 主键是否为空（null、0 或空文本）。 */
    public static boolean emptyPk(Object pk) {
        return Values.isEmpty(pk);
    }

    /** 入库前按字段类型规范化简单值。 */
    public static Object normalize(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            return refId(prop, value);
        }
        if (value == null || prop == null || prop instanceof DynamicCollectionProperty) {
            return value;
        }
        if (prop instanceof LongProp || prop instanceof BigIntProp) {
            return Values.isEmpty(value) ? (Object) 0L : (Object) Values.toLong(value);
        }
        if (prop instanceof IntegerProp) {
            return (int) Values.toLong(value);
        }
        if (prop instanceof DecimalProp) {
            return Values.toBigDecimal(value);
        }
        if (prop instanceof BooleanProp) {
            return Values.toBool(value);
        }
        if (prop instanceof DateTimeProp) {
            return Values.toDate(value);
        }
        return Values.toStr(value);
    }
}
