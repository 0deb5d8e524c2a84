/*
 * Decides whether the declaration period field shows when vouchers are downloaded. It checks a
 * channel, and optionally a declaration type and a tax type, against fixed rules. A null on either
 * side of a type check counts as a wildcard.
 */
package kd.taxc.tsate.common.enums.sbpzgl;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 申报凭证下载时显示“申报所属期”字段的条件：凭证所属期按申报月份计算的渠道
 * （与 SbpzSssqUpgradeService 中按申报月份减一换算所属期的渠道一致）。
 * 申报类型、税种为空表示不限。
 */
public enum DeclareDateDisplayConditionsEnum {

    /**
     * Every listed constant has a null declaration type and a null tax type, so each of these
     * channels matches whatever types are passed in.
     */
    CLOUDCC(SupplierEnum.CLOUDCC, null, null),
    SZYH(SupplierEnum.SZYH, null, null),
    GXSJ(SupplierEnum.GXSJ, null, null);

    private SupplierEnum supplier;
    private String declareType;
    private String taxType;

    DeclareDateDisplayConditionsEnum(SupplierEnum supplier, String declareType, String taxType) {
        this.supplier = supplier;
        this.declareType = declareType;
        this.taxType = taxType;
    }

    /**
     * 是否满足显示条件
     *
     * @param supplier    渠道，可为空
     * @param declareType 申报类型编码，为空不参与判断
     * @param taxType     税种编码，为空不参与判断
     */
    public static boolean meetRules(SupplierEnum supplier, String declareType, String taxType) {
        if (supplier == null) {
            return false;
        }
        for (DeclareDateDisplayConditionsEnum item : values()) {
            // For example, meetRules(CLOUDCC, "zzs", null) returns true because both type fields
            // of the constant are null. meetRules(ZWY, null, null) returns false because no
            // constant has ZWY.
            if (item.supplier == supplier
                    && (item.declareType == null || declareType == null || item.declareType.equals(declareType))
                    && (item.taxType == null || taxType == null || item.taxType.equals(taxType))) {
                return true;
            }
        }
        return false;
    }
}
