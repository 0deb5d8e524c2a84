/*
 * Builds a strategy by reflection: the supplier code is mapped through SbpzStrategyEnum to a class
 * path, which is instantiated, and a missing mapping or any creation error falls back to an
 * unsupported strategy. In every case the channel code and id are then set on the result.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.formplugin.task.sbpz.enums.SbpzStrategyEnum;

public class SbpzChannelStrategyFactory {
    static Log logger = LogFactory.getLog(SbpzChannelStrategyFactory.class);
    
    public static ISbpzChannelStrategy getStrategy(Long id, String number) {
        SupplierEnum supplier = SupplierEnum.valueOfCode(number);
        AbstractSbpzChannelStrategy strategy = null;
        SbpzStrategyEnum sbpzStrategy = SbpzStrategyEnum.valueOfSupplier(supplier);
        if(sbpzStrategy != null){
            try {
                // The named class needs a no-argument constructor and must extend
                // AbstractSbpzChannelStrategy; any failure, including the cast, is logged and the
                // fallback is used.
                strategy = (AbstractSbpzChannelStrategy) Class.forName(sbpzStrategy.getClasspath()).newInstance();
            }catch (Exception e) {
                logger.error("定时任务凭证下载逻辑处理错误，详细信息：" + ExceptionUtil.toString(e));
            }
        }
        
        // Reached both when the supplier has no enum entry and when instantiation threw, so
        // callers always get a non-null strategy.
        if(strategy == null){
            strategy = new AbstractSbpzChannelStrategy(){
                @Override
                public boolean checkSupport() {
                    return false;
                }
            };
        }
        strategy.setChannelCode(number);
        strategy.setChannelId(id);
        return strategy;
    }
}
