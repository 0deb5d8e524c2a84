package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.operate.AbstractOperate;

/**
 * 替身：苍穹平台操作执行前事件：来源为操作对象，插件可取消；带操作变量。
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> varMap = new LinkedHashMap<>();
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public String getOperateKey() {
        return source instanceof AbstractOperate ? ((AbstractOperate) source).getOperateKey() : null;
    }

    public Map<String, String> getVarMap() {
        return varMap;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
