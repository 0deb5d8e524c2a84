/*
 * Declare service that validates cancel requests, returning a string per declaration id.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

public interface ICancelDeclareService extends ITsateDeclareBaseService {

    Map<Long, String> validateCancelData(List<Long> declareIds);
}
