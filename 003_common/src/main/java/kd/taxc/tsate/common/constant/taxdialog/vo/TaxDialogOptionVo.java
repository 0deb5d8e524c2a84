/*
 * Describes one node of a popup's option tree. Each node has a control type, code and name, an
 * optional leaf flag and child nodes, and nesting nodes through children builds the tree level by
 * level.
 */
package kd.taxc.tsate.common.constant.taxdialog.vo;

import java.util.List;

/**
 * 前置弹窗的选项节点（树）。
 */
public class TaxDialogOptionVo {

    private OptionTypeEnums optionType;
    private String optionCode;
    private String optionName;
    /**
     * Boxed Boolean, so it can be null when the source data leaves the flag out. Callers should
     * treat null separately from false.
     */
    private Boolean leafNode;
    /**
     * Can be null, so check before iterating. Each entry is itself a node of the same kind.
     */
    private List<TaxDialogOptionVo> children;

    public OptionTypeEnums getOptionType() {
        return optionType;
    }

    public void setOptionType(OptionTypeEnums optionType) {
        this.optionType = optionType;
    }

    public String getOptionCode() {
        return optionCode;
    }

    public void setOptionCode(String optionCode) {
        this.optionCode = optionCode;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public Boolean getLeafNode() {
        return leafNode;
    }

    public void setLeafNode(Boolean leafNode) {
        this.leafNode = leafNode;
    }

    public List<TaxDialogOptionVo> getChildren() {
        return children;
    }

    public void setChildren(List<TaxDialogOptionVo> children) {
        this.children = children;
    }
}
