/*
 * Flattens entity rows into a text map whose keys join entity, row number and field with a
 * separator, for filling message templates. dataToMap reads the entity's metadata, loads its
 * non-entry fields and formats each value with dataFormatPreSave. dealData then adds a sbbid key
 * for each row of the other entities, taking the id from row 1 of tcvat_nsrxx. The main row must
 * therefore be in the map before dealData runs.
 */
package kd.taxc.tsate.common.util.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.metadata.domain.EntityField;
import kd.taxc.tsate.common.metadata.domain.EntityInfo;
import kd.taxc.tsate.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 报文模板数据工具：把实体数据转为“实体&lt;分隔符&gt;行号&lt;分隔符&gt;字段”形式的平铺数据。
 */
public class TemplateUtils {

    private static final String DECLARE_MAIN = "tcvat_nsrxx";
    private static final String FIELD_TYPE_ENTRY = "Entry";
    private static final String FIELD_TYPE_BASEDATA = "Basedata";

    /**
     * 查询实体数据（表头字段），按行号（从 1 起）转为平铺数据；基础资料字段另加“字段_id”键；无数据时返回空 Map
     *
     * @param entityId  实体标识
     * @param separator 分隔符，如 _ 或 #
     * @param filters   过滤条件
     */
    public static Map<String, String> dataToMap(String entityId, String separator, QFilter[] filters) {
        // LinkedHashMap keeps the rows and fields in load order.
        Map<String, String> result = new LinkedHashMap<>(64);
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        if (entityInfo == null) {
            return result;
        }
        List<EntityField> fields = new ArrayList<>(entityInfo.getFieldList().size());
        StringBuilder select = new StringBuilder();
        for (EntityField field : entityInfo.getFieldList()) {
            // Entry fields are skipped, so only header fields are selected and flattened.
            if (FIELD_TYPE_ENTRY.equals(field.getFieldType())) {
                continue;
            }
            fields.add(field);
            if (select.length() > 0) {
                select.append(',');
            }
            select.append(field.getFieldId());
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, select.toString(), filters);
        int index = 1;
        for (DynamicObject row : rows) {
            // Rows are numbered from 1 in load order, so with separator # the second row's name
            // field is keyed e#2#name for entity e.
            String prefix = entityId + separator + index + separator;
            for (EntityField field : fields) {
                String value = dataFormatPreSave(row.get(field.getFieldId()), field);
                result.put(prefix + field.getFieldId(), value);
                if (FIELD_TYPE_BASEDATA.equals(field.getFieldType())) {
                    // Basedata fields get the same primary key text under an extra _id key.
                    result.put(prefix + field.getFieldId() + "_id", value);
                }
            }
            index++;
        }
        return result;
    }

    /**
     * 平铺数据的后处理：报表各行的 sbbid 取申报主表（tcvat_nsrxx 第 1 行）的 id
     *
     * @param separator 分隔符
     * @param data      平铺数据，原地修改
     */
    public static void dealData(String separator, Map<String, Object> data) {
        String mainPrefix = DECLARE_MAIN + separator;
        // The main id key is tcvat_nsrxx, separator, 1, separator, id; if that id is missing or
        // blank, nothing changes.
        Object mainId = data.get(mainPrefix + 1 + separator + "id");
        if (mainId == null || StringUtils.isBlank(mainId.toString())) {
            return;
        }
        Map<String, Object> sbbIds = new LinkedHashMap<>(16);
        // New keys are collected first and added after the loop, because putting into data while
        // iterating its key set could throw ConcurrentModificationException.
        for (String key : data.keySet()) {
            if (key.startsWith(mainPrefix)) {
                continue;
            }
            String[] parts = StringUtils.splitByWholeSeparator(key, separator);
            int rowIndex = 1;
            // Finds the first numeric part after the first part, as long as a field part follows
            // it, and takes it as the row number. Entity ids that contain the separator stay whole
            // this way.
            while (rowIndex < parts.length - 1 && !StringUtils.isNumeric(parts[rowIndex])) {
                rowIndex++;
            }
            if (rowIndex < parts.length - 1) {
                // Rebuilds the prefix up to the row number and adds sbbid. With separator _, the
                // key tcvat_xx_2_amount gives parts tcvat, xx, 2, amount; the row index stops at
                // 2, and the result is tcvat_xx_2_sbbid. All fields of one row map to the same
                // key, so each row gets one entry.
                sbbIds.put(StringUtils.join(parts, separator, 0, rowIndex) + separator + parts[rowIndex] + separator + "sbbid", mainId.toString());
            }
        }
        data.putAll(sbbIds);
    }

    /**
     * 按字段类型把字段值格式化为报文中的文本：空值为空串；金额按小数位四舍五入；日期按字段日期格式（缺省 yyyy-MM-dd）；
     * 基础资料取主键；其余取文本
     */
    public static String dataFormatPreSave(Object value, EntityField field) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            // Basedata values become their primary key text, or an empty string if the key is
            // null.
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        if (value instanceof BigDecimal) {
            BigDecimal decimal = (BigDecimal) value;
            if (field != null && field.getScale() > 0) {
                // Rounds HALF_UP at the field's scale, so 1.005 at scale 2 gives 1.01;
                // toPlainString avoids exponent form.
                decimal = decimal.setScale(field.getScale(), RoundingMode.HALF_UP);
            }
            return decimal.toPlainString();
        }
        if (value instanceof Date) {
            // A blank field format falls back to yyyy-MM-dd.
            String format = field == null || StringUtils.isBlank(field.getFormat()) ? DateUtils.YYYY_MM_DD : field.getFormat();
            return DateUtils.format((Date) value, format);
        }
        return value.toString();
    }
}
