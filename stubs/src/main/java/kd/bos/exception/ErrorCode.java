package kd.bos.exception;

/**
 * 替身：苍穹平台错误码 kd.bos.exception.ErrorCode（编码 + 消息，消息可含 String.format 占位符）。
 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
