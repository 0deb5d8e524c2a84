/*
 * Direct-declare service whose validation returns a list of maps, not an id-keyed map.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

public interface IDirectDeclareService extends ITsateDeclareBaseService {

    List<Map<String, Object>> validateDeclareData(List<Long> declareIds);

}
