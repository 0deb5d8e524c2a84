package kd.bos.form;

/**
 * 替身：苍穹平台消息框按钮组合。
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
