/*
 * Describes a whole pre-declaration popup: project name, popup code, memo, and the top level of
 * its option tree.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 前置弹窗配置：项目名称、弹窗编码、备注与第一级选项。
 */
public class TaxDialogPopupVo {

    private String projectName;
    private String dialogCode;
    private String memo;
    /**
     * Holds only the first level of the tree. Deeper options hang off each node's children list.
     */
    private List<TaxDialogOptionVo> taxDialogOptionList;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getDialogCode() {
        return dialogCode;
    }

    public void setDialogCode(String dialogCode) {
        this.dialogCode = dialogCode;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public List<TaxDialogOptionVo> getTaxDialogOptionList() {
        return taxDialogOptionList;
    }

    public void setTaxDialogOptionList(List<TaxDialogOptionVo> taxDialogOptionList) {
        this.taxDialogOptionList = taxDialogOptionList;
    }
}
