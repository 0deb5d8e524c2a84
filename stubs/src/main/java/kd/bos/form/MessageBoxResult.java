package kd.bos.form;

/**
 * 替身：苍穹平台消息框的回答；value 为按钮值（按钮名称映射的键）。
 */
public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(3), No(4);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
