/*
 * Contract for channel strategies: build download parameter maps from a declaration, match a
 * record against one map, and report supplier and support.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;

public interface ISbpzChannelStrategy {
    
    SupplierEnum getSupplier();
    
    List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain);
    boolean match(Map sbpzParam, DynamicObject sbpzRecord);
    boolean checkSupport();
}
