/*
 * Maps each supplier to the export-declaration service that handles its data. Each constant builds
 * its service once during enum initialisation, so all callers share that instance.
 * getExportDeclarationServiceBySupplier scans the constants by identity and returns null for a
 * supplier with no constant.
 */
package kd.taxc.tsate.business.exportdeclaration.enums;

import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationService;
import kd.taxc.tsate.business.exportdeclaration.cms.CmsExportDeclarationService;
import kd.taxc.tsate.business.exportdeclaration.cms.CmsInputDataHandlerService;
import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 不同供应商的数据处理的底层服务
 */
public enum ExportDeclarationServiceSuppilerEnum {

    /**
     * Only constant: the CMS service is wired with the CMS input-data handler.
     */
    CMS( new CmsExportDeclarationService(new CmsInputDataHandlerService()),  SupplierEnum.CMS ),
    ;

    private ExportDeclarationService exportDeclarationService;
    private SupplierEnum Supplier;

    ExportDeclarationServiceSuppilerEnum(ExportDeclarationService exportDeclarationService, SupplierEnum supplier) {
        this.exportDeclarationService = exportDeclarationService;
        Supplier = supplier;
    }

    public ExportDeclarationService getExportDeclarationService() {
        return exportDeclarationService;
    }

    public SupplierEnum getSupplier() {
        return Supplier;
    }

    /**
     * Linear scan over the constants; any supplier other than CMS, or null, yields null.
     */
    public static ExportDeclarationService getExportDeclarationServiceBySupplier(SupplierEnum supplier) {
        for (ExportDeclarationServiceSuppilerEnum serviceSuppilerEnum : ExportDeclarationServiceSuppilerEnum.values()) {
            if(supplier == serviceSuppilerEnum.getSupplier()){
                return serviceSuppilerEnum.getExportDeclarationService();
            }
        }

        return null;
    }
}
