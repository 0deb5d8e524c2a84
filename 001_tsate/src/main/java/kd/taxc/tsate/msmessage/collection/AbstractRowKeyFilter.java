/*
 * pre lets every entity through. The per-entity post expands only the entity just collected, and
 * the final post expands every string key present at that moment. Subclasses supply only name, or
 * add work before calling the final post, as FilterCCXWS does.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按行次取数的申报表过滤器：把实体的行数据按“实体_行次_字段”展开为单值键（与 FilterQYSDSJB 的展开方式相同），
 * 供报文模板按单元格取数。采集每个实体后展开该实体，全部采集完成后展开全部行数据
 */
abstract class AbstractRowKeyFilter implements ISbbCollectionFilter {

    private static final String EWBLXH = "ewblxh";

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        return true;
    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        generate(entityId, returnMap);
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // Iterates over a copy because generate adds keys to returnMap, which would break a live
        // key-set iteration. Entities already expanded are expanded again, which rewrites the same
        // keys with the same values.
        for (Object key : new ArrayList<>(returnMap.keySet())) {
            if (key instanceof String) {
                generate((String) key, returnMap);
            }
        }
    }

    /**
     * 展开实体的行数据，没有行次的行不展开
     */
    @SuppressWarnings("unchecked")
    protected static void generate(String entityId, Map<Object, Object> returnMap) {
        Object data = returnMap.get(entityId);
        // Non-list values, including the single-value keys created by earlier expansion, are
        // ignored.
        if (!(data instanceof List)) {
            return;
        }
        for (Object row : (List<Object>) data) {
            if (!(row instanceof Map)) {
                continue;
            }
            Map<Object, Object> map = (Map<Object, Object>) row;
            Object ewblxh = map.get(EWBLXH);
            if (ewblxh == null || "".equals(ewblxh)) {
                continue;
            }
            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Example: entity tab, a row with ewblxh 3 and field amount gives key
                // tab_3_amount. The ewblxh field itself also becomes tab_3_ewblxh, and a later row
                // with the same row number overwrites earlier values.
                returnMap.put(entityId + "_" + ewblxh + "_" + entry.getKey(), entry.getValue());
            }
        }
    }
}
