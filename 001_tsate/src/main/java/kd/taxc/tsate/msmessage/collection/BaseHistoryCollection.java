package kd.taxc.tsate.msmessage.collection;

import java.util.Map;

/**
 * 渠道下载数据（历史申报、期初、税费种核定）的加工：在传入的数据上直接补充模板所需的数据
 */
public interface BaseHistoryCollection {

    /**
     * 加工数据
     *
     * @param dataMap 渠道返回的数据，加工结果写回其中
     * @return 加工后的数据
     */
    Map<String, Object> doBusiness(Map<String, Object> dataMap);
}
