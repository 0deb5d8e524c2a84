/*
 * Service for the Yyjk step on declarations, pairing each status update, set or cancel, with a
 * validation keyed by declaration id.
 */
package kd.taxc.tsate.business.declare.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ISchedulePayService extends ITsateDeclareBaseService {

    List<Map<String, Object>> updateStatusByCancelYyjk(List<Long> declareIds);

    /**
     * The pay date is taken only when setting Yyjk, not when cancelling it.
     */
    List<Map<String, Object>> updateStatusByYyjk(List<Long> declareIds, Date payDate);

    Map<Long, String> validateYyjk(List<Long> declareIds);


    Map<Long, String> validateCancelYyjk(List<Long> declareIds);

}
