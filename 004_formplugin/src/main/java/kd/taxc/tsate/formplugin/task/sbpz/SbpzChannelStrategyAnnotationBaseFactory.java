/*
 * Resolves a channel strategy through the annotation-scanning base factory. Classes in this
 * package that implement ISbpzChannelStrategy and carry @Supplier are the candidates, and match
 * keeps those whose annotation lists the supplier for the given code. getStrategy takes the first
 * candidate, or an unsupported fallback when none match, and then sets the channel code and id on
 * it.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.base.AbstractAnnotationBaseFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.AnnotationFactory;
import kd.taxc.tsate.common.constant.annotation.Supplier;

@AnnotationFactory(
        classPath = "kd.taxc.tsate.formplugin.task.sbpz",
        hanlderAnnotation = Supplier.class,
        hanlderClass = ISbpzChannelStrategy.class
)
public class SbpzChannelStrategyAnnotationBaseFactory extends AbstractAnnotationBaseFactory<ISbpzChannelStrategy> {
    static Log logger = LogFactory.getLog(SbpzChannelStrategyAnnotationBaseFactory.class);
    /**
     * Single static instance through which every getStrategy call looks up handlers.
     */
    private static SbpzChannelStrategyAnnotationBaseFactory factory = new SbpzChannelStrategyAnnotationBaseFactory();
    
    /**
     * params must hold the channel id as a Long at index 0 and the supplier code as a String at
     * index 1; other types fail the casts.
     */
    public static ISbpzChannelStrategy getStrategy(Object... params) {
        Long id = (Long)params[0];
        String supplierCode = (String)params[1];
        
        List<ISbpzChannelStrategy> sbpzStrategys = factory.getHandler(supplierCode);
        ISbpzChannelStrategy strategy;
        if(sbpzStrategys.size() <= 0){
            // The fallback reports checkSupport false so callers can skip the channel; it inherits
            // the one-map parameter list and a match that always returns false.
            strategy = new AbstractSbpzChannelStrategy(){
                @Override
                public boolean checkSupport() {
                    return false;
                }
            };
        }
        else{
            // If several classes list the same supplier, only the first one returned is used.
            strategy = sbpzStrategys.get(0);
        }
        if(strategy instanceof AbstractSbpzChannelStrategy){
            AbstractSbpzChannelStrategy s = (AbstractSbpzChannelStrategy)strategy;
            s.setChannelCode(supplierCode);
            s.setChannelId(id);
        }
       
        
        return strategy;
    }
    
    @Override
    protected boolean match(Object params, Annotation annotation) {
        String supplierCode = (String)params;
        SupplierEnum supplier = SupplierEnum.valueOfCode(supplierCode);
        Supplier anno = (Supplier)annotation;
        // Counts the annotation entries equal to the supplier resolved from the code; for example,
        // the SZYH code selects SzyhSbpzStrategy, whose annotation lists SupplierEnum.SZYH.
        long count = Arrays.stream(anno.values()).filter(supplierEnum -> supplierEnum == supplier).count();
        return count > 0;
    }
    
}
