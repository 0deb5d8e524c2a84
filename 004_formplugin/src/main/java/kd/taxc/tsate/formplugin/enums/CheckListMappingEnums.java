/*
 * Links each checklist download supplier to the task types it supports, joined by "-". It also
 * builds the page-cache key under which that supplier's organisation list is kept.
 */
package kd.taxc.tsate.formplugin.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报事项下载渠道与其支持的作业（任务类型编码，以 "-" 连接）
 */
public enum CheckListMappingEnums {
    /**
     * 渠道 -> 支持的作业
     */
    ZWY(SupplierEnum.ZWY, "SBSXXZ-WDTX-WDDB-DJKXX"),
    SZYH(SupplierEnum.SZYH, "SBSXXZ-YQXX-SBJGXX-JKJGXX"),
    GXSJ(SupplierEnum.GXSJ, "SBSXXZ"),
    QXY(SupplierEnum.QXY, "SBSXXZ");

    private final SupplierEnum supplier;
    private final String supportTypes;

    CheckListMappingEnums(SupplierEnum supplier, String supportTypes) {
        this.supplier = supplier;
        this.supportTypes = supportTypes;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String getSupportTypes() {
        return supportTypes;
    }

    /**
     * 页面缓存中存放该渠道组织列表的键
     */
    public String getCacheKey() {
        // Built from the supplier name, not its code, while getCheckListMappingInfo matches on the
        // code.
        return "checklist_orgs_" + supplier.getName();
    }

    /**
     * 按渠道编码取；未知渠道返回 null
     */
    public static CheckListMappingEnums getCheckListMappingInfo(String channelCode) {
        for (CheckListMappingEnums value : values()) {
            // Compares each supplier's code with the argument. Channels without an entry, such as
            // YZF, give null, so callers must check.
            if (value.supplier.getCode().equals(channelCode)) {
                return value;
            }
        }
        return null;
    }
}
