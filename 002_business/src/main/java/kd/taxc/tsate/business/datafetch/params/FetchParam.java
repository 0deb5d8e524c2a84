/*
 * Carries the arguments of one fetch step; Fetcher.fetch passes dataKey, metaName and the field
 * and filter lists to FetchData.query, with condition as its guard.
 */
package kd.taxc.tsate.business.datafetch.params;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * FETCH指令参数
 */
public class FetchParam {
    String dataKey;
    String metaName;
    /**
     * Fetcher.fetch turns filds and filters into arrays, so both must be set even when empty; a
     * null condition means the fetch always runs.
     */
    List<String> filds;
    List<QFilter> filters;
    QFilter condition;

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    public List<String> getFilds() {
        return filds;
    }

    public void setFilds(List<String> filds) {
        this.filds = filds;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getDataKey() {
        return dataKey;
    }

    public void setDataKey(String dataKey) {
        this.dataKey = dataKey;
    }

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }
}
