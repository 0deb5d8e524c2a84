/*
 * Holds the inputs of one task run: org id, nsrsbh, execution type and supplier from a
 * constructor, plus a record id and two flags. Every field has a setter, so one instance can be
 * adjusted after construction and before it is handed on.
 */
package kd.taxc.tsate.common.task;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;

public class TaskBaseVo {
    private Long orgId;
    private String nsrsbh;
    /**
     * No constructor sets this; it stays null until setRecordId is called.
     */
    private Long recordId;
    private ExecuteTypeEnums executeType;
    private SupplierEnum supplier;
    /**
     * Defaults to true, which the four-argument constructor keeps; the five-argument one replaces
     * it with whatever it is passed, null included.
     */
    private Boolean isAsyn = true;
    /**
     * Defaults to false and is set by no constructor, only by setScheduleSync.
     */
    private Boolean isScheduleSync = false;

    public TaskBaseVo(Long orgId, String nsrsbh, ExecuteTypeEnums executeType, SupplierEnum supplier) {
        this.orgId = orgId;
        this.nsrsbh = nsrsbh;
        this.executeType = executeType;
        this.supplier = supplier;
    }

    public TaskBaseVo(Long orgId, String nsrsbh, ExecuteTypeEnums executeType, SupplierEnum supplier, Boolean isAsyn) {
        this.orgId = orgId;
        this.nsrsbh = nsrsbh;
        this.executeType = executeType;
        this.supplier = supplier;
        this.isAsyn = isAsyn;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public ExecuteTypeEnums getExecuteType() {
        return executeType;
    }

    public void setExecuteType(ExecuteTypeEnums executeType) {
        this.executeType = executeType;
    }

    /**
     * Accessor names drop the is prefix, giving bean properties scheduleSync and asyn; a null
     * stored here makes unboxing by the caller throw NullPointerException.
     */
    public Boolean getScheduleSync() {
        return isScheduleSync;
    }

    public void setScheduleSync(Boolean scheduleSync) {
        isScheduleSync = scheduleSync;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public void setSupplier(SupplierEnum supplier) {
        this.supplier = supplier;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public Boolean getAsyn() {
        return isAsyn;
    }

    public void setAsyn(Boolean asyn) {
        isAsyn = asyn;
    }
}
