/*
 * Service that validates declaration ids before syncing their cancel status, keyed by id.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.List;
import java.util.Map;

public interface ISyncCancelStatusService extends ITsateDeclareBaseService {

    Map<Long, String> validateSyncCancelData(List<Long> declareIds);
}
