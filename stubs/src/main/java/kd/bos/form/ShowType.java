package kd.bos.form;

/**
 * 替身：苍穹平台界面打开方式。
 */
public enum ShowType {
    Modal, NonModal, MainNewTabPage
}
