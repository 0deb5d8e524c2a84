package kd.taxc.tsate.msmessage.domain;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

/**
 * 渠道处理结果构造：errorCode 写入处理状态码（1 初始化，2 处理中，3 失败，4 成功，001 异常待重试）
 */
public class CustomApiResult {

    private static final String FAIL_STATUS = "3";

    private CustomApiResult() {
    }

    /**
     * 构造处理结果
     *
     * @param data    返回数据
     * @param message 提示信息
     * @param code    处理状态码
     * @param success 是否成功
     * @return 处理结果
     */
    public static ApiResult dealResponse(Object data, String message, String code, boolean success) {
        ApiResult result = new ApiResult();
        result.setData(data);
        result.setMessage(message);
        result.setErrorCode(code);
        result.setSuccess(success);
        return result;
    }

    /**
     * 默认失败结果
     */
    public static ApiResult buildDefultFailResponse() {
        return dealResponse(null, ResManager.loadKDString("处理失败", "CustomApiResult_0", "taxc-tsate-mservice", new Object[0]),
                FAIL_STATUS, false);
    }
}
