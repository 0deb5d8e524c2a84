package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * 替身：苍穹平台确认框关闭回调接口。
 */
public interface IConfirmCallBack {

    void confirmCallBack(MessageBoxClosedEvent event);
}
