package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/**
 * 替身：苍穹平台表单插件接口：界面把自己交给插件。
 */
public interface IFormPlugin {

    void setView(IFormView view);
}
