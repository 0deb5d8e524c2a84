package kd.taxc.tsate.business.config;

import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

/**
 * @Description 申报渠道信息相关
 */
public interface ISupplierConfig {

    /**
     * 通过组织与申报类型，获取所使用的渠道
     *
     * @param orgId
     * @param declareType
     * @return
     */
    SupplierEnum getSupplier(Long orgId, DeclareTypeEnum declareType);

    /**
     * 获取组织下，所有申报渠道
     *
     * @param orgId
     * @return
     */
    Set<SupplierEnum> getAllSupplier(Long orgId);

}
