/*
 * Builds TaxResult objects carrying the platform success or failure code. The failure result has
 * no data, and neither result fills the third argument, which is left to callers.
 */
package kd.taxc.tsate.common.helper;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

/**
 * TaxResult 构造工具。
 */
public class TaxResultBuilder {

    /**
     * 失败结果（消息由调用方设置）
     */
    public static <T> TaxResult<T> buildFailedResult() {
        return new TaxResult<>(false, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), null, null);
    }

    /**
     * 成功结果并带回数据
     */
    public static <T> TaxResult<T> buildSuccessResultAndSetDate(T data) {
        return new TaxResult<>(true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, data);
    }
}
