package kd.taxc.bdtaxr.common.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 替身：税务云 bdtaxr 应用的申报工具 DeclareUtils（该应用无法获得，按调用方写出）。
 */
public class DeclareUtils {

    /**
     * 风险扫描结果弹窗的表单标识
     */
    private static final String RISK_FORM = "bdtaxr_declare_risk";

    private DeclareUtils() {
    }

    /**
     * 以模态窗口打开申报表的风险扫描结果
     *
     * @param declarePk 申报表主键
     * @param view      当前视图
     */
    public static void showRiskDialog(String declarePk, IFormView view) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(RISK_FORM);
        param.setCaption("风险提示");
        param.setCustomParam("sbbid", declarePk);
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }
}
