package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * 替身：苍穹平台许可服务 kd.bos.servicehelper.license.LicenseServiceHelper。
 * 替身环境没有任何许可：校验一律不通过，没有密钥、开关或设置可以改变这一点。
 */
public class LicenseServiceHelper {

    /** 校验性能分组（许可分组）的许可：总是返回无许可 */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "没有分组 " + groupNumber + " 的许可（替身环境不提供许可）");
    }
}
