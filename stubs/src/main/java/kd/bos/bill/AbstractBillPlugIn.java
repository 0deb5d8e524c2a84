package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 替身：苍穹平台单据界面插件基类；事件同表单插件。
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
