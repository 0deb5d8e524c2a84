/*
 * Lists three result codes, each with a localized message loaded once when the enum is
 * initialized. valueOfCode scans the constants in order and compares with code.equals, so a null
 * or unknown code returns null rather than throwing. Callers pass getCode() values as the
 * ApiResult errorCode.
 */
package kd.taxc.tsate.msmessage.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 直连消息处理结果码，写入 ApiResult.errorCode。
 * 成功、失败与渠道处理状态码一致（4 成功，3 失败，见 KdMessageSendConstant），E 开头为请求参数错误。
 */
public enum ErrorCode {

    SUCCESS("4", ResManager.loadKDString("成功", "ErrorCode_0", "taxc-tsate-mservice", new Object[0])),
    FAIL("3", ResManager.loadKDString("失败", "ErrorCode_1", "taxc-tsate-mservice", new Object[0])),
    E0006("E0006", ResManager.loadKDString("必填参数为空", "ErrorCode_2", "taxc-tsate-mservice", new Object[0]));

    private String code;

    private String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public static ErrorCode valueOfCode(String code) {
        for (ErrorCode value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
