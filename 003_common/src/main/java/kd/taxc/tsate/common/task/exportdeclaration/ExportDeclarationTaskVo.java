/*
 * Extends TaskBaseVo with the filters for an export declaration download: an update-time window,
 * an optional declaration number and clearance status, and a batch size for scheduled sync.
 */
package kd.taxc.tsate.common.task.exportdeclaration;

import java.util.Date;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.task.TaskBaseVo;

/**
 * 出口报关单下载任务参数。
 */
public class ExportDeclarationTaskVo extends TaskBaseVo {

    /** 更新时间起 */
    private Date startUpdateDate;
    /** 更新时间止 */
    private Date endUpdateDate;
    /** 报关单号 */
    private String exportDeclarationNo;
    /** 通关状态 */
    private String clearanceStatus;
    /** 定时同步时每次处理的条数 */
    private Integer schPageSize;

    /**
     * JSON 反序列化用
     */
    public ExportDeclarationTaskVo() {
        // All four parent values stay null until they are set afterwards.
        super(null, null, null, null);
    }

    /**
     * The date window, declaration number and clearance status stay null.
     */
    public ExportDeclarationTaskVo(Long orgId, String nsrsbh, ExecuteTypeEnums executeType, SupplierEnum supplier) {
        super(orgId, nsrsbh, executeType, supplier);
    }

    /**
     * No constructor takes schPageSize; it can only be set through setSchPageSize.
     */
    public ExportDeclarationTaskVo(Long orgId, String nsrsbh, ExecuteTypeEnums executeType, SupplierEnum supplier,
                                   Date startUpdateDate, Date endUpdateDate, String exportDeclarationNo, String clearanceStatus) {
        super(orgId, nsrsbh, executeType, supplier);
        this.startUpdateDate = startUpdateDate;
        this.endUpdateDate = endUpdateDate;
        this.exportDeclarationNo = exportDeclarationNo;
        this.clearanceStatus = clearanceStatus;
    }

    public Date getStartUpdateDate() {
        return startUpdateDate;
    }

    public void setStartUpdateDate(Date startUpdateDate) {
        this.startUpdateDate = startUpdateDate;
    }

    public Date getEndUpdateDate() {
        return endUpdateDate;
    }

    public void setEndUpdateDate(Date endUpdateDate) {
        this.endUpdateDate = endUpdateDate;
    }

    public String getExportDeclarationNo() {
        return exportDeclarationNo;
    }

    public void setExportDeclarationNo(String exportDeclarationNo) {
        this.exportDeclarationNo = exportDeclarationNo;
    }

    public String getClearanceStatus() {
        return clearanceStatus;
    }

    public void setClearanceStatus(String clearanceStatus) {
        this.clearanceStatus = clearanceStatus;
    }

    public Integer getSchPageSize() {
        return schPageSize;
    }

    public void setSchPageSize(Integer schPageSize) {
        this.schPageSize = schPageSize;
    }
}
