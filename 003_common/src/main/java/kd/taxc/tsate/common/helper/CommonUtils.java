/*
 * createYbnsr builds a new declaration main-record header as a flat map keyed by entity, row and
 * field. buildInfoToMap groups query rows by a long-valued field.
 */
package kd.taxc.tsate.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;

/**
 * 申报数据公共方法。
 */
public class CommonUtils {

    private static final String ENTITY = "tcvat_nsrxx";
    private static final String DEFAULT_SEPARATOR = "#";

    /**
     * 没有申报主表数据时，按“实体#行号#字段”格式（同 TemplateUtils.dataToMap）组装一条新的申报主表表头
     *
     * @param id        新主键
     * @param type      模板类型
     * @param orgId     组织
     * @param skssqq    所属期起 yyyy-MM-dd
     * @param skssqz    所属期止 yyyy-MM-dd
     * @param declared  是否为已申报数据（如税局下载的历史数据）
     * @param extFields 其它表头字段（字段 -> 值），可为空
     * @param separator 分隔符，为空时用 #
     */
    public static Map<String, String> createYbnsr(String id, String type, String orgId, String skssqq, String skssqz,
                                                  boolean declared, Map<String, String> extFields, String separator) {
        // With the default separator the prefix is tcvat_nsrxx#1#, so skssqq is stored under
        // tcvat_nsrxx#1#skssqq. The row number is always 1.
        String prefix = ENTITY + (separator == null ? DEFAULT_SEPARATOR : separator) + 1
                + (separator == null ? DEFAULT_SEPARATOR : separator);
        // Keys keep their insertion order: the fixed fields come first and the extra fields after
        // them.
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put(prefix + "id", id);
        map.put(prefix + "type", type);
        // The same organization id is written under both org and org_id.
        map.put(prefix + "org", orgId);
        map.put(prefix + "org_id", orgId);
        map.put(prefix + "skssqq", skssqq);
        map.put(prefix + "skssqz", skssqz);
        map.put(prefix + "declarestatus", declared ? DeclareStatusEnum.DECLARED.getCode() : DeclareStatusEnum.EDITING.getCode());
        // Extra fields go in last, so a key such as type in extFields overwrites the value set
        // above.
        if (extFields != null) {
            for (Map.Entry<String, String> item : extFields.entrySet()) {
                map.put(prefix + item.getKey(), item.getValue());
            }
        }
        return map;
    }

    /**
     * 按指定字段的长整型值分组
     */
    public static Map<Long, List<DynamicObject>> buildInfoToMap(String keyField, DynamicObjectCollection rows) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        if (rows != null) {
            for (DynamicObject row : rows) {
                // Rows keep their query order inside each group. A null or empty collection gives
                // an empty map.
                map.computeIfAbsent(row.getLong(keyField), k -> new ArrayList<>(4)).add(row);
            }
        }
        return map;
    }
}
