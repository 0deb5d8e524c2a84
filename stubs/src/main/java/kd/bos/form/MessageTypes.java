package kd.bos.form;

/**
 * 替身：苍穹平台消息框类型。
 */
public enum MessageTypes {
    Default
}
