package kd.bos.form.field.events;

/**
 * 替身：苍穹平台过滤面板 F7 选择前监听。
 */
public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
