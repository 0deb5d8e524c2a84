/*
 * Provides declaration text constants loaded through the resource manager.
 */
package kd.taxc.tsate.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 申报相关常量。
 */
public class DeclareConstant {

    /**
     * 已申报数据查看页面标题的后缀
     */
    public static String getDeclaredDatdCn() {
        // Loads the string again on each call instead of caching it.
        return ResManager.loadKDString("（已申报数据）", "DeclareConstant_0", "taxc-tsate-common", new Object[0]);
    }
}
