package kd.bos.form;

/**
 * 替身：苍穹平台确认框类型。
 */
public enum ConfirmTypes {
    Default, Save, Fail
}
