/*
 * Bundles what a declaration page needs to open a record: which organization and template, which
 * period, and what operation to run, plus a string map of extra business values. Everything is set
 * through setters, and only businessValue starts non-null.
 */
package kd.taxc.tsate.common.model.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 申报页面请求模型，序列化后作为 declareRequestData 传给申报页面。
 */
public class DeclareRequestModel {

    private Long orgId;
    private String templateType;
    private Long id;
    private String skssqq;
    private String skssqz;
    private String operation;
    /**
     * refresh is a boxed Boolean, so it can be null as well as true or false.
     */
    private Boolean refresh;
    private String dataSource;
    private Map<String, String> businessValue = new HashMap<>(4);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Map<String, String> getBusinessValue() {
        return businessValue;
    }

    public void setBusinessValue(Map<String, String> businessValue) {
        this.businessValue = businessValue;
    }

    /**
     * 添加业务参数
     */
    public void addBusinessValue(String key, String value) {
        // This writes into whichever map is currently held, so businessValue must be non-null. A
        // repeated key replaces the earlier value.
        businessValue.put(key, value);
    }
}
