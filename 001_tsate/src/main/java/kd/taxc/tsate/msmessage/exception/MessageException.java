/*
 * Checked exception the message module raises when collecting data, building a template or
 * creating a sender fails; it carries a message and, optionally, the cause.
 */
package kd.taxc.tsate.msmessage.exception;

/**
 * 消息模块异常：报文采集、模板生成、发送处理类实例化失败时抛出（受检异常）
 */
public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
