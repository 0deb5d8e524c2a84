/*
 * Maps a supplier and declare type to a special validation: each constant pairs its suppliers, a
 * validator instance, the declare types it covers and the name of a validation method. The lookup
 * scans constants in declaration order and returns the first whose supplier and type lists both
 * match, or null when none does. Both constants cover the same two declare types and differ only
 * by supplier, so the supplier decides which validator runs.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.taxc.tsate.business.declare.validete.service.SzyhDeclareValidateService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * 申报特殊校验枚举
 */
public enum SupplierDeclareValidateEnum {

    // SZYH针对同一申报日期的通用申报校验逻辑
    SZYH_TYSBB(Collections.singletonList(SupplierEnum.SZYH), new SzyhDeclareValidateService(),
            Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb"),

    // QXY针对同一申报日期的通用申报校验
    QXY_TYSBB(Collections.singletonList(SupplierEnum.QXY), new AbstractDeclareValidateService(),
            Arrays.asList(DeclareTypeEnum.QTSF_TYSBB, DeclareTypeEnum.QTSF_FSSTYSBB), "specialValidTysb");

    /**
     * 适用特殊校验的服务商
     */
    private List<SupplierEnum> supplier;

    /**
     * 特殊校验的业务逻辑实现类
     */
    private AbstractDeclareValidateService validateService;

    /**
     * 类型要是与申报类型相同才执行特殊逻辑
     */
    private List<DeclareTypeEnum> declareTypes;

    /**
     * 校验方法
     */
    private String validateMethod;

    /**
     * Each constant builds its validator once, so that instance is shared by every lookup
     * returning the constant.
     */
    SupplierDeclareValidateEnum(List<SupplierEnum> supplier, AbstractDeclareValidateService validateService, List<DeclareTypeEnum> declareTypes, String validateMethod) {
        this.supplier = supplier;
        this.validateService = validateService;
        this.declareTypes = declareTypes;
        this.validateMethod = validateMethod;
    }

    public List<SupplierEnum> getSupplier() {
        return supplier;
    }

    public AbstractDeclareValidateService getValidateService() {
        return validateService;
    }

    public List<DeclareTypeEnum> getDeclareTypes() {
        return declareTypes;
    }

    public String getValidateMethod() {
        return validateMethod;
    }

    /**
     * For example, SZYH with QTSF_TYSBB returns SZYH_TYSBB; a supplier in neither list returns
     * null, so callers must check for null.
     */
    public static SupplierDeclareValidateEnum getBySuppplierAndDeclareType(SupplierEnum supplier, DeclareTypeEnum declareType) {
        for (SupplierDeclareValidateEnum validateEnum : values()) {
            if (validateEnum.getSupplier().contains(supplier) && validateEnum.getDeclareTypes().contains(declareType)) {
                return validateEnum;
            }
        }
        return null;
    }
}
