/*
 * Opens a bill's list page from the given view with the chosen show type and optional custom
 * parameters, assembled in one ListShowParameter passed to showForm.
 */
package kd.taxc.tsate.common.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 页面打开工具。
 */
public class PageShowCommon {

    /**
     * 打开单据列表
     *
     * @param showType     打开方式
     * @param billFormId   单据标识
     * @param view         当前页面
     * @param customParams 自定义参数，可为空
     */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        // A null map leaves the parameter's own custom parameters untouched.
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        view.showForm(parameter);
    }
}
