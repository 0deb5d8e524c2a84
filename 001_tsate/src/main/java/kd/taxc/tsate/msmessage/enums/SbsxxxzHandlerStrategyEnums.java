/*
 * Registry that maps a task code and supplier channel to the strategy class handling that
 * declaration-item download. Each key is the task code followed by the supplier code, so SBSXXZ
 * appears under two channels and only the suffix tells them apart. getSbsxxxzHandlerEnumsByKey
 * builds a fresh strategy on each call through its no-argument constructor, so no instance is
 * shared between calls. An unknown key returns null, and a class that cannot be instantiated
 * raises KDBizException.
 */
package kd.taxc.tsate.msmessage.enums;

import kd.bos.exception.KDBizException;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.szyh.SzyhHandlerJkjgxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.szyh.SzyhHandlerSbjgxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.szyh.SzyhHandlerSbqcStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.szyh.SzyhHandlerYqxxStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.zwy.ZwyHandlerDjkStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.zwy.ZwyHandlerSbqcStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.zwy.ZwyHandlerWddbStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.zwy.ZwyHandlerWdtxStrategy;

/**
 * 申报事项下载处理策略：键为任务编码 + 渠道编码（见 SbsxxzStrategyFactory.genKeyByTaskTypeAndChannel）
 */
public enum SbsxxxzHandlerStrategyEnums {

    /** 神州云合 申报清册 */
    SZYH_SBSXXZ("SBSXXZ", SupplierEnum.SZYH, SzyhHandlerSbqcStrategy.class),
    /** 神州云合 逾期信息 */
    SZYH_YQXX("YQXX", SupplierEnum.SZYH, SzyhHandlerYqxxStrategy.class),
    /** 神州云合 申报结果信息 */
    SZYH_SBJGXX("SBJGXX", SupplierEnum.SZYH, SzyhHandlerSbjgxxStrategy.class),
    /** 神州云合 缴款结果信息 */
    SZYH_JKJGXX("JKJGXX", SupplierEnum.SZYH, SzyhHandlerJkjgxxStrategy.class),
    /** 账无忧 申报清册 */
    ZWY_SBSXXZ("SBSXXZ", SupplierEnum.ZWY, ZwyHandlerSbqcStrategy.class),
    /** 账无忧 我的提醒 */
    ZWY_WDTX("WDTX", SupplierEnum.ZWY, ZwyHandlerWdtxStrategy.class),
    /** 账无忧 我的待办 */
    ZWY_WDDB("WDDB", SupplierEnum.ZWY, ZwyHandlerWddbStrategy.class),
    /** 账无忧 待缴款信息 */
    ZWY_DJKXX("DJKXX", SupplierEnum.ZWY, ZwyHandlerDjkStrategy.class);

    private String taskCode;

    private SupplierEnum supplier;

    private Class<? extends SbsxxzHandlerStrategy> strategyClass;

    SbsxxxzHandlerStrategyEnums(String taskCode, SupplierEnum supplier, Class<? extends SbsxxzHandlerStrategy> strategyClass) {
        this.taskCode = taskCode;
        this.supplier = supplier;
        this.strategyClass = strategyClass;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public SupplierEnum getSupplier() {
        return supplier;
    }

    public String getKey() {
        // Joined with no separator; for example, WDTX with the ZWY supplier gives "WDTX" followed
        // directly by that supplier's code. Two constants would collide if one task code plus its
        // supplier code spelled the same text as another pair.
        return taskCode + supplier.getCode();
    }

    public Class<? extends SbsxxzHandlerStrategy> getStrategyClass() {
        return strategyClass;
    }

    /**
     * @param key 任务编码 + 渠道编码
     * @return 处理策略实例，未登记时为 null
     */
    public static SbsxxzHandlerStrategy getSbsxxxzHandlerEnumsByKey(String key) {
        for (SbsxxxzHandlerStrategyEnums value : values()) {
            // The first match in declaration order wins. getKey is rebuilt for each constant on
            // every lookup.
            if (value.getKey().equals(key)) {
                try {
                    // Each call returns a new instance, and the strategy class needs an accessible
                    // no-argument constructor.
                    return value.strategyClass.newInstance();
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new KDBizException(value.strategyClass.getName() + " " + e.getMessage());
                }
            }
        }
        return null;
    }
}
