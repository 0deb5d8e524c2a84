package kd.bos.form;

/**
 * 替身：苍穹平台子界面关闭回调：子界面关闭时回调父界面插件的 closedCallBack，带动作标识。
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return actionId;
    }
}
