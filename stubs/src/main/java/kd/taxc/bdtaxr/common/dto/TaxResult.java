package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

/**
 * 替身：税务云 bdtaxr 应用的通用结果对象 TaxResult（该应用无法获得，按调用方写出）。
 * <p>
 * 无参构造为成功（调用方失败时自行置 false，如企享云 QxyDeclareService 只设数据与消息即当作成功）；{@code TaxResult(T data)} 表示成功并带回数据。
 */
public class TaxResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String code;

    private String message;

    private T data;

    public TaxResult() {
    }

    /**
     * 成功结果
     */
    public TaxResult(T data) {
        this(true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, data);
    }

    public TaxResult(boolean success, String code, String message, T data) {
        this.success = success;
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "TaxResult{success=" + success + ", code=" + code + ", message=" + message + ", data=" + data + "}";
    }
}
