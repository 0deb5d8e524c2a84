/*
 * Receives the result of a microservice call after JSON mapping: a success flag, error code,
 * message and an untyped payload.
 */
package kd.taxc.tsate.common.constant;

/**
 * 微服务请求结果（JSON 反序列化对象）：是否成功、错误码、消息与数据。
 */
public class RequestResult {

    /**
     * A primitive boolean defaults to false, so a response without a success field reads as a
     * failure.
     */
    private boolean success;
    private String errorCode;
    private String message;
    /**
     * Left as Object because its shape depends on the service called; callers must cast or convert
     * it.
     */
    private Object data;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
