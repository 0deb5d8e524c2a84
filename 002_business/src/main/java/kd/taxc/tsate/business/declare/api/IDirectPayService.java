/*
 * Direct-pay service that validates payment for declarations, keyed by declaration id.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

public interface IDirectPayService extends ITsateDeclareBaseService {

    Map<Long, String> validatePayData(List<Long> declareIds);

}
