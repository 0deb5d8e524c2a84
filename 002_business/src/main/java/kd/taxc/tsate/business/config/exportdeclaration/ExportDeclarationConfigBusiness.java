/*
 * Static facade that forwards both calls unchanged to ExportDeclarationConfigService, so callers
 * get the same config check and form number.
 */
package kd.taxc.tsate.business.config.exportdeclaration;

/**
 * 导出申报表单配置业务
 *
 */
public class ExportDeclarationConfigBusiness {

    /**
     * 验证是否已配置申报接口信息，且申报数据来源配置为1
     *
     * @return
     */
    public static boolean verifyIfTsateIsProcessing() {
        return ExportDeclarationConfigService.verifyIfTsateIsProcessing();
    }

    public static String getBusinessFormNumber() {
        return ExportDeclarationConfigService.getBusinessFormNumber();
    }




}
