/*
 * Mutable description of one entity field: its identity, database column, type, limits and combo
 * options. It holds no logic. Its int and boolean fields default to 0 and false when never set, so
 * a zero precision, scale or maxLength may mean unset rather than a real limit.
 */
package kd.taxc.tsate.common.metadata.domain;

import java.util.List;
import kd.bos.entity.ValueMapItem;

/**
 * 实体字段信息，由 MetadataUtil 从实体元数据构建。
 */
public class EntityField {

    /** 实体标识 */
    private String entityId;

    /** 实体名称 */
    private String entityName;

    /** 字段标识 */
    private String fieldId;

    /** 字段名称 */
    private String fieldName;

    /** 数据库列名 */
    private String columnName;

    /** 字段类型：属性类名去掉 Prop，如 Text、Decimal、Combo、Basedata */
    private String fieldType;

    /** 是否必录 */
    private boolean mustInput;

    /** 精度 */
    private int precision;

    /** 小数位 */
    private int scale;

    /** 基础资料实体标识 */
    private String baseEntityId;

    /** 基础资料显示属性 */
    private String displayProp;

    /** 文本最大长度 */
    private int maxLength;

    /** 日期格式 */
    private String format;

    /** 下拉项 */
    private List<ValueMapItem> comboItems;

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

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The type is a plain string, so checks compare exact text such as Decimal; no enum restricts
     * the values.
     */
    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * mustInput is a primitive, so a field whose metadata never set it reports false.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * For decimals, precision and scale work together: precision 23 with scale 10 allows at most
     * 13 digits before the point.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * comboItems stays null until set, so readers should expect null rather than an empty list for
     * non-combo fields.
     */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
