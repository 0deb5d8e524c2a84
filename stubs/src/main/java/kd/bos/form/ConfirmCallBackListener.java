package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * 替身：苍穹平台确认框回调标识：回调号与接收回调的插件（未给插件时由界面全部插件接收）。
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
