/*
 * Both lists start empty, so callers can add to them directly. successSaveSize stays null until
 * set, which is not the same as a count of 0.
 */
package kd.taxc.tsate.common.task.exportdeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * 出口报关单一批下载结果：下载到的报关单、失败的报关单与保存成功的条数。
 */
public class ExportDeclarationRespVo {

    private List exportDeclarationData = new ArrayList();
    private List failDeclarationData = new ArrayList();
    private Integer successSaveSize;

    public List getExportDeclarationData() {
        return exportDeclarationData;
    }

    public void setExportDeclarationData(List exportDeclarationData) {
        this.exportDeclarationData = exportDeclarationData;
    }

    public List getFailDeclarationData() {
        return failDeclarationData;
    }

    public void setFailDeclarationData(List failDeclarationData) {
        this.failDeclarationData = failDeclarationData;
    }

    public Integer getSuccessSaveSize() {
        return successSaveSize;
    }

    public void setSuccessSaveSize(Integer successSaveSize) {
        this.successSaveSize = successSaveSize;
    }
}
