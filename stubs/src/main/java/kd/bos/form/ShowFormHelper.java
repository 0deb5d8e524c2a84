package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * 替身：苍穹平台打开界面的帮助类：构造列表（F7 选择）界面的打开参数。
 */
public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /**
     * 选择列表参数：单据实体、是否多选、F7 样式；以模态查找列表方式打开。
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
