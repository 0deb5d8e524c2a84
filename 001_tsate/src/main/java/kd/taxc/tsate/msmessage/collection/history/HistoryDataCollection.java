/*
 * Returns the very map it receives, not a copy, so any later change to it is seen by both the
 * caller and the template.
 */
package kd.taxc.tsate.msmessage.collection.history;

import java.util.Map;

import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;

/**
 * 历史申报数据、期初数据的加工：渠道返回的数据（账无忧在取数前已由 HistoryDataAdditionFactory 的处理类补充）
 * 原样交给报文模板，模板负责转换为系统申报表的数据结构
 */
public class HistoryDataCollection implements BaseHistoryCollection {

    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        return dataMap;
    }
}
