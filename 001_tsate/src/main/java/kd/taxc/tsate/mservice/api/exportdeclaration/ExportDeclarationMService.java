package kd.taxc.tsate.mservice.api.exportdeclaration;

import java.util.Date;

/**
 * 出口报关单微服务：提供报关单业务表单标识与报关单下载
 */
public interface ExportDeclarationMService {

    /**
     * @return 当前启用的报关单业务表单标识
     */
    String getBusinessFormNumber();

    /**
     * 下载出口报关单
     *
     * @param orgId               组织id
     * @param startUpdateDate     更新时间起
     * @param endUpdateDate       更新时间止
     * @param exportDeclarationNo 报关单号
     * @param clearanceStatus     通关状态
     * @param isSync              是否同步执行
     */
    void downloadExportDeclaration(Long orgId, Date startUpdateDate, Date endUpdateDate, String exportDeclarationNo,
                                   String clearanceStatus, Boolean isSync);
}
