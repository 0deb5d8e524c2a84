/*
 * Lists which download channel codes each checklist task type accepts. SBJC and SBSXXZ accept four
 * channels; every other task has a single channel, either SZYH or ZWY.
 */
package kd.taxc.tsate.formplugin.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报事项类作业（任务类型编码）支持的下载渠道
 */
public enum MethodSupportChannelEnums {
    /**
     * 申报检查（申报事项页面）可用的渠道
     */
    SBJC("SBJC", Arrays.asList(SupplierEnum.ZWY.getCode(), SupplierEnum.SZYH.getCode(), SupplierEnum.GXSJ.getCode(), SupplierEnum.QXY.getCode())),
    SBSXXZ("SBSXXZ", Arrays.asList(SupplierEnum.ZWY.getCode(), SupplierEnum.SZYH.getCode(), SupplierEnum.GXSJ.getCode(), SupplierEnum.QXY.getCode())),
    YQXX("YQXX", Collections.singletonList(SupplierEnum.SZYH.getCode())),
    SBJGXX("SBJGXX", Collections.singletonList(SupplierEnum.SZYH.getCode())),
    JKJGXX("JKJGXX", Collections.singletonList(SupplierEnum.SZYH.getCode())),
    WDTX("WDTX", Collections.singletonList(SupplierEnum.ZWY.getCode())),
    WDDB("WDDB", Collections.singletonList(SupplierEnum.ZWY.getCode())),
    DJKXX("DJKXX", Collections.singletonList(SupplierEnum.ZWY.getCode()));

    private final String method;
    private final List<String> supportChannels;

    MethodSupportChannelEnums(String method, List<String> supportChannels) {
        this.method = method;
        this.supportChannels = supportChannels;
    }

    public String getMethod() {
        return method;
    }

    public Collection<String> getSupportChannels() {
        return supportChannels;
    }

    /**
     * 支持该作业的渠道编码；未知作业为空集合
     */
    public static Collection<String> getChannelByMethod(String method) {
        for (MethodSupportChannelEnums value : values()) {
            if (value.method.equals(method)) {
                // Returns the stored list itself. It is either fixed-size (Arrays.asList) or
                // immutable (singletonList), so callers must copy it before adding to it.
                return value.supportChannels;
            }
        }
        // An unknown or null method gives an empty immutable list rather than null, so callers can
        // iterate or call contains without a check.
        return Collections.emptyList();
    }
}
