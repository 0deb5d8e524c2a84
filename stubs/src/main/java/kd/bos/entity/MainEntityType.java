package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 替身：苍穹平台主实体类型：单据头及其全部分录。
 */
public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * 单据头与各分录的实体类型，键为实体名（单据头）或分录标识。
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, getName(), entities);
        return entities;
    }

    /**
     * 单据头与各分录上的全部字段（不含分录属性本身），键为字段标识。
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                if (!(property instanceof EntryProp)) {
                    fields.putIfAbsent(property.getName(), property);
                }
            }
        }
        return fields;
    }

    private static void collectEntities(EntityType type, String key, Map<String, EntityType> entities) {
        entities.put(key, type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) property).getItemType();
                collectEntities(item, property.getName(), entities);
            }
        }
    }
}
