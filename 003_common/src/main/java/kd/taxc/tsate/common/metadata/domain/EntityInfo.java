/*
 * Mutable description of an entity together with the fields that belong to it. fieldList starts as
 * an empty list, so addField works right away. allFields is a separate string that is not rebuilt
 * when fields are added or replaced, so whoever changes fieldList must reset it as well.
 */
package kd.taxc.tsate.common.metadata.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体信息：实体标识、名称、表名与字段列表，由 MetadataUtil 从实体元数据构建。
 */
public class EntityInfo {

    /** 实体标识 */
    private String entityId;

    /** 实体名称 */
    private String entityName;

    /** 表名 */
    private String tableName;

    /** 字段列表 */
    private List<EntityField> fieldList = new ArrayList<>();

    /** 以逗号连接的全部字段，用作查询字段串 */
    private String allFields;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityField> getFieldList() {
        return fieldList;
    }

    /**
     * The given list is stored as is, so later addField calls append to that same list.
     */
    public void setFieldList(List<EntityField> fieldList) {
        this.fieldList = fieldList;
    }

    public String getAllFields() {
        return allFields;
    }

    public void setAllFields(String allFields) {
        this.allFields = allFields;
    }

    public void addField(EntityField field) {
        fieldList.add(field);
    }
}
