/*
 * Maps a channel and a task type to the file type code that the channel expects when vouchers are
 * downloaded. Only ZWY and YZF have entries.
 */
package kd.taxc.tsate.common.enums;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 各渠道下载凭证时传给渠道的凭证（文件）类型。
 * 账无忧：完税证明 6、申报表文件 7（同 KdMessageSendConstant.PROVE_PDF / SBB_PDF）。
 */
public enum VoucherTypeEnum {

    WSPZ_ZWY(SupplierEnum.ZWY, "WSPZ", "6"),
    SBBFILE_ZWY(SupplierEnum.ZWY, "SBBFILE", "7"),
    WSPZ_YZF(SupplierEnum.YZF, "WSPZ", "1"),
    SBBFILE_YZF(SupplierEnum.YZF, "SBBFILE", "2");

    private SupplierEnum supplier;
    private String taskType;
    private String voucherType;

    VoucherTypeEnum(SupplierEnum supplier, String taskType, String voucherType) {
        this.supplier = supplier;
        this.taskType = taskType;
        this.voucherType = voucherType;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getVoucherType() {
        return voucherType;
    }

    /**
     * 根据渠道编码与任务类型（不区分大小写）取凭证类型
     *
     * @param channelCode 渠道编码
     * @param taskType    任务类型，如 wspz、SBBFILE
     * @return 凭证类型，无对应时为 null
     */
    public static String getVoucherType(String channelCode, String taskType) {
        for (VoucherTypeEnum item : values()) {
            // The channel code must match exactly, while the task type ignores case. For example,
            // ("5", "wspz") gives "1" and ("1", "SbbFile") gives "7". Any other channel gives
            // null.
            if (item.supplier.getCode().equals(channelCode) && item.taskType.equalsIgnoreCase(taskType)) {
                return item.voucherType;
            }
        }
        return null;
    }
}
