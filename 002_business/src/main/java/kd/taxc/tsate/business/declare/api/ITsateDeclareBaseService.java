/*
 * Base contract for declare services: support selects a service for a batch of ids, then sendTask
 * dispatches it.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface ITsateDeclareBaseService {

    /**
     * 申报校验分流时,判断服务是否支持这些申报
     */
    boolean support(List<Long> declareIds);

    /**
     * 逻辑校验通过后,发送服务到具体实现类中
     */
    default List<Map<String, Object>> sendTask(List<Long> declareIds) {
        // The default does no work; the shared empty list cannot be modified, so callers must not
        // add to it.
        return Collections.EMPTY_LIST;
    }
}
