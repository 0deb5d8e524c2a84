package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：苍穹平台操作结果：是否成功、提示信息、成功的主键、错误与校验信息。
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "成功" : "失败");
        if (message != null) {
            sb.append('：').append(message);
        }
        for (IOperateInfo info : errors) {
            sb.append("；").append(info.getMessage());
        }
        return sb.toString();
    }
}
