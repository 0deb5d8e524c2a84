package kd.bos.mvc.form;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import standin.view.ViewState;

/**
 * 替身：苍穹平台前端指令代理：发给浏览器的指令（如下载文件）记到界面记录。
 */
public class ClientViewProxy implements IClientViewProxy {

    private final ViewState state;

    public ClientViewProxy(ViewState state) {
        this.state = state;
    }

    @Override
    public void addAction(String actionName, Object param) {
        Object shown = param instanceof Object[] ? Arrays.asList((Object[]) param) : param;
        // The action is only recorded in the view state and never sent to a browser as the
        // platform does.
        state.record("clientAction", actionName + " " + shown, param);
    }
}
