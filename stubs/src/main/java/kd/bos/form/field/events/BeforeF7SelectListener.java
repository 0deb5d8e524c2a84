package kd.bos.form.field.events;

/**
 * 替身：苍穹平台基础资料 F7 选择前监听。
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
