/*
 * Checks TaxResult objects returned by other applications' services. A missing or failed result
 * becomes a KDBizException whose message is the prefix followed by the result message, or the bare
 * prefix when that message is null.
 */
package kd.taxc.tsate.common.util.servicehelperutils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 其它应用服务返回结果（TaxResult）的校验。
 */
public class ServiceHelperBaseUtils {

    /**
     * 结果失败时抛出业务异常
     */
    public static void checkTaxResultAndThrowEx(TaxResult result) {
        checkTaxResultAndThrowEx(result, ResManager.loadKDString("调用服务失败：", "ServiceHelperBaseUtils_0", "taxc-tsate-common", new Object[0]));
    }

    /**
     * 结果失败时抛出业务异常，消息为前缀加结果消息
     */
    public static void checkTaxResultAndThrowEx(TaxResult result, String msgPrefix) {
        if (result == null) {
            throw new KDBizException(msgPrefix);
        }
        if (!result.isSuccess()) {
            throw new KDBizException(msgPrefix + (result.getMessage() == null ? "" : result.getMessage()));
        }
    }

    /**
     * 结果失败或结果码与期望不符（结果带码时）时抛出业务异常
     */
    public static void checkTaxResultAndThrowEx(TaxResult result, String code, String msgPrefix) {
        // The null and success checks run first, so result is non-null below. A null expected code
        // or a result without a code skips the comparison. Expecting "A" when the result carries
        // "B" throws even though isSuccess was true.
        checkTaxResultAndThrowEx(result, msgPrefix);
        if (code != null && result.getCode() != null && !code.equals(result.getCode())) {
            throw new KDBizException(msgPrefix + (result.getMessage() == null ? "" : result.getMessage()));
        }
    }

    /**
     * 结果成功且带有数据
     */
    public static boolean checkTaxResult(TaxResult result) {
        // Unlike the throwing checks, a success whose data is null counts as a failure here.
        return result != null && result.isSuccess() && result.getData() != null;
    }
}
