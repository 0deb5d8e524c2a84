package standin.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身机制（非平台类）：编码规则服务 {@link ICodeRuleService} 的实现。
 * 编号 = 编码规则实体名的大写 + "-" + 6 位流水号，例如 TSATE_DECLARE_RECORD-000001；每个实体一条流水。
 * 流水号第一次使用时接着库里已有编号往下排：在传入单据所属实体的 billno 字段中找同前缀的最大流水号。
 */
public class CodeRuleService implements ICodeRuleService {
    private static final Log LOGGER = LogFactory.getLog(CodeRuleService.class);

    private static final String NUMBER_FIELD = "billno";

    private final Map<String, Long> counters = new HashMap<>();

    @Override
    public synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        long next = current(entityNumber, dataObject) + 1;
        counters.put(entityNumber, next);
        return format(entityNumber, next);
    }

    private static String prefix(String entityNumber) {
        return entityNumber.toUpperCase() + "-";
    }

    private static String format(String entityNumber, long seq) {
        return prefix(entityNumber) + String.format("%06d", seq);
    }

    /** 当前已用到的流水号；第一次使用时从库里已有编号接续 */
    private long current(String entityNumber, DynamicObject dataObject) {
        Long seq = counters.get(entityNumber);
        if (seq == null) {
            seq = scanStore(entityNumber, dataObject);
            counters.put(entityNumber, seq);
        }
        return seq;
    }

    private static long scanStore(String entityNumber, DynamicObject dataObject) {
        long max = 0L;
        if (dataObject == null || dataObject.getDataEntityType() == null || !dataObject.containsProperty(NUMBER_FIELD)) {
            return max;
        }
        String prefix = prefix(entityNumber);
        try {
            DynamicObjectCollection rows = QueryServiceHelper.query(dataObject.getDataEntityType().getName(), NUMBER_FIELD, null);
            for (DynamicObject row : rows) {
                String no = row.getString(NUMBER_FIELD);
                if (no != null && no.startsWith(prefix)) {
                    try {
                        max = Math.max(max, Long.parseLong(no.substring(prefix.length())));
                    } catch (NumberFormatException ignore) {
                        // 非本规则生成的编号
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("编码规则 {} 读取已有编号失败，从 1 开始：{}", entityNumber, e.toString());
        }
        return max;
    }
}
