/*
 * Passes the group number straight to the platform license service and returns its result
 * unchanged, with no caching or interpretation.
 */
package kd.taxc.tsate.common.helper;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可校验：向平台许可服务查询功能分组许可。
 */
public class LicenseCheckServiceHelper {

    /**
     * 校验税企直连功能分组许可
     *
     * @param groupNumber 功能分组编码，如 tsdcs
     */
    public static LicenseCheckResult checkTxftPerformGroup(String groupNumber) {
        return LicenseServiceHelper.checkPerformGroup(groupNumber);
    }
}
