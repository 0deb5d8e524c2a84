/*
 * Reads entity metadata from the platform metadata cache and turns it into simpler results: a
 * per-field description of an entity, a comma-joined list of field names, and a map from combo
 * option values to localized names. It also has helpers that cut a leading prefix or pick one
 * dot-separated segment from a code string. getEntityById and getAllFieldString skip properties by
 * the same rules, except that getEntityById also drops entry properties for one named entity.
 */
package kd.taxc.tsate.common.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;

import org.apache.commons.lang3.StringUtils;

public class MetadataUtil {
    /**
     * 根据实体id获取实体对象
     * @param entityid 实体id
     */
    public static EntityInfo getEntityById(String entityid){
        // Any exception thrown while reading or converting the metadata is caught and ignored, so
        // the caller gets null, the same result as for an unknown entity id.
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
            if (mainEntityType == null) {
                return null;
            }
            EntityInfo entity = new EntityInfo();
            entity.setEntityId(entityid);
            if (mainEntityType.getDisplayName() != null) {
                entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            }
            entity.setTableName(mainEntityType.getAlias());

            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            StringBuilder sb = new StringBuilder();
            for (IDataEntityProperty property : mainPros) {
                // Skipped properties are neither added as fields nor listed in allFields, so both
                // results always hold the same set of names.
                if ((StringUtils.isBlank(property.getAlias()) && property.isDbIgnore()) ||
                    (property.isDbIgnore() && property instanceof LongProp) ||
                    (StringUtils.isBlank(property.getAlias()) && property instanceof DynamicLocaleProperty) ||
                    ("tcret_yhs_tax_source_info".equals(entityid) && property instanceof EntryProp)) {
                    continue;
                }
                EntityField entityField = new EntityField();
                entityField.setEntityId(entityid);
                // The entity name is set before the loop because each field copies it from here.
                entityField.setEntityName(entity.getEntityName());
                entityField.setFieldId(property.getName());
                if (property.getDisplayName() != null) {
                    entityField.setFieldName(property.getDisplayName().getLocaleValue());
                }
                if (property instanceof FieldProp) {
                    // 必录字段
                    FieldProp field = (FieldProp) property;
                    entityField.setMustInput(field.isMustInput());
                }
                entityField.setColumnName(property.getAlias());
                // The type name is the property class's simple name with every "Prop" removed,
                // e.g. DecimalProp gives "Decimal" and BasedataProp gives "Basedata".
                entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
                if (property instanceof DecimalProp) {
                    DecimalProp decProp = (DecimalProp) property;
                    entityField.setPrecision(decProp.getPrecision());
                    entityField.setScale(decProp.getScale());
                    // For tcvat_ybnsr_zb the configured scale is replaced by 2 and the type is set
                    // to "Decimal" again, whatever the metadata says.
                    if ("tcvat_ybnsr_zb".equals(entityid)) {
                        entityField.setScale(2);
                        entityField.setFieldType("Decimal");
                    }
                } else if (property instanceof BasedataProp) {
                    BasedataProp decProp = (BasedataProp) property;
                    entityField.setBaseEntityId(decProp.getBaseEntityId());
                    entityField.setDisplayProp(decProp.getDisplayProp());
                } else if (property instanceof ComboProp) {
                    entityField.setComboItems(((ComboProp)property).getComboItems());
                } else if (property instanceof TextProp) {
                    entityField.setMaxLength(((TextProp) property).getMaxLenth());
                } else if (property instanceof DateTimeProp) {
                    entityField.setFormat(((DateTimeProp) property).getDateFormat());
                }
                entity.addField(entityField);

                // The comma is written only before a name that is not the first, giving "a,b,c"
                // with no trailing comma, or an empty string if every property was skipped.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(property.getName());
            }
            entity.setAllFields(sb.toString());
            return entity;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Returns the field names joined by commas in property order, using the skip rules of
     * getEntityById without the entry-property rule.
     */
    public static String getAllFieldString(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            StringBuilder sb = new StringBuilder();
            for (IDataEntityProperty property : mainPros) {
                if ((StringUtils.isBlank(property.getAlias()) && property.isDbIgnore()) ||
                        (property.isDbIgnore() && property instanceof LongProp) ||
                        (StringUtils.isBlank(property.getAlias()) && property instanceof DynamicLocaleProperty)) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(property.getName());
            }
            return sb.toString();
        }
        // When the entity id is not found, the string " * " is returned, with a space on each
        // side.
        return " * ";
    }

    /**
     * Returns an empty map when the entity is not found or the field is not a ComboProp.
     */
    public static Map<String, String> getComboItemsMap(String entityId, String fieldId){
        Map<String, String> itemMap = new HashMap<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            IDataEntityProperty property = null;
            // A dotted id such as "entry.field" finds the sub-entity by its first segment and the
            // property by its second; later segments are ignored, and the first segment must name
            // an entity returned by getAllEntities.
            if (fieldId.contains(".")) {
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                String[] splits = fieldId.split("\\.");
                property = allEntities.get(splits[0]).getProperty(splits[1]);
            }else {
                DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
                property = (IDataEntityProperty) mainPros.get(fieldId);
            }
            if (property instanceof ComboProp) {
                List<ValueMapItem> items = ((ComboProp) property).getComboItems();
                for (ValueMapItem item : items) {
                    // If two items share a value, the later one overwrites the earlier name in the
                    // map.
                    itemMap.put(item.getValue(), item.getName().getLocaleValue());
                }
            }
        }
        return itemMap;
    }

    /**
     * 删除前缀
     * @param mateNumber 原字符串
     * @param preNumber 前缀
     */
    public static String deletePreNumber(String mateNumber, String preNumber){
        // A null string or null prefix returns the first argument unchanged.
        if (mateNumber == null || preNumber == null) {
            return mateNumber;
        }
        if (preNumber.length() > mateNumber.length()) {
            return mateNumber;
        }
        // Characters are cut by count only, without checking that they match the prefix, e.g.
        // ("ABCDEF", "XY") gives "CDEF"; equal lengths give an empty string.
        return mateNumber.substring(preNumber.length());
    }

    /**
     * 削减数字前缀，以.分割，取第二位，即ZZSSBBB.ZZS用ZZS取代ZZSSBBB
     * 常用于xsdm/xgdm等，需要取其中的业务值
     * @param mateNumber 元数据
     * @return String
     */
    public static String slipNumber(String mateNumber) {
        // A non-null string with no dot has no segment at index 1, so the call throws
        // ArrayIndexOutOfBoundsException.
        return slipNumber(mateNumber, 1);
    }

    /**
     * 削减数字前缀，以.分割，取下标index处的值
     * 常用于xsdm/xgdm等，需要取其中的业务值
     * @param mateNumber 元数据
     * @param index 下标
     * @return String
     */
    public static String slipNumber(String mateNumber, int index) {
        if (mateNumber == null) {
            return mateNumber;
        }
        // The dot is escaped because split takes a regular expression; String.split drops trailing
        // empty segments, so "A.B." gives ["A", "B"], and an index outside the array throws.
        return mateNumber.split("\\.")[index];
    }
}
