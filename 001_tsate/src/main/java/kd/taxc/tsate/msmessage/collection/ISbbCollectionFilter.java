package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * 申报表数据采集过滤器：按申报表类型在采集各实体数据前后加工模板数据
 */
public interface ISbbCollectionFilter {

    /**
     * @return 申报表类型编码
     */
    String name();

    /**
     * 采集实体数据前调用
     *
     * @return false 时跳过该实体
     */
    boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap);

    /**
     * 采集完一个实体的数据后调用
     */
    void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap);

    /**
     * 全部实体采集完成后调用
     */
    void post(String templateId, String businessId, Map<Object, Object> returnMap);
}
