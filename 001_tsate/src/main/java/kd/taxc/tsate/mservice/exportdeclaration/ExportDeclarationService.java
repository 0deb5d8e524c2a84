/*
 * Implements the export-declaration microservice API by forwarding each call unchanged to static
 * business classes. The form number comes from ExportDeclarationConfigBusiness, and downloads go
 * to ExportDeclarationBusiness with every filter argument passed through.
 */
package kd.taxc.tsate.mservice.exportdeclaration;

import java.util.Date;

import kd.taxc.tsate.business.config.exportdeclaration.ExportDeclarationConfigBusiness;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationBusiness;
import kd.taxc.tsate.mservice.api.exportdeclaration.ExportDeclarationMService;

public class ExportDeclarationService implements ExportDeclarationMService {
    @Override
    public String getBusinessFormNumber() {
        return ExportDeclarationConfigBusiness.getBusinessFormNumber();
    }

    @Override
    public void downloadExportDeclaration(Long orgId, Date startUpdateDate, Date endUpdateDate,
                                          String exportDeclarationNo, String clearanceStatus, Boolean isSync) {
        // Nothing is checked or defaulted here, so null dates, a null number or a null isSync
        // reach the business layer as given.
        ExportDeclarationBusiness.downloadExportDeclaration(orgId,startUpdateDate,endUpdateDate,exportDeclarationNo,clearanceStatus,isSync);
    }
}
