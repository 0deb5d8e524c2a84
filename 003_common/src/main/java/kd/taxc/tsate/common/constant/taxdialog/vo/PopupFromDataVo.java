/*
 * Carries what the user submitted from a pre-declaration popup. selectNode holds the deepest
 * choice, and selectOptions holds every chosen or typed option in the popup.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 前置弹窗提交的表单数据：备注、项目名称、弹窗编码、最末级选中节点与全部选项。
 */
public class PopupFromDataVo {

    /**
     * Holds the memo text. Note the spelling momo, which differs from memo in TaxDialogPopupVo.
     */
    private String momo;
    private String projectName;
    /**
     * Carries the popup code, which TaxDialogPopupVo holds as dialogCode.
     */
    private String number;
    /**
     * Holds the deepest selected node, so callers can read the final choice without walking
     * selectOptions.
     */
    private SelectOptionVo selectNode;
    private List<SelectOptionVo> selectOptions;

    public String getMomo() {
        return momo;
    }

    public void setMomo(String momo) {
        this.momo = momo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public SelectOptionVo getSelectNode() {
        return selectNode;
    }

    public void setSelectNode(SelectOptionVo selectNode) {
        this.selectNode = selectNode;
    }

    public List<SelectOptionVo> getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(List<SelectOptionVo> selectOptions) {
        this.selectOptions = selectOptions;
    }
}
