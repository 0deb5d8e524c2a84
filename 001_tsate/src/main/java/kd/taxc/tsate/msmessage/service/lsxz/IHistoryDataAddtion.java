/*
 * Handlers implement this to add their entries to a history data map supplied by the caller.
 */
package kd.taxc.tsate.msmessage.service.lsxz;

import java.util.Date;
import java.util.Map;

public interface IHistoryDataAddtion {
    void handle(Long orgId, Date skssqq, Date skssqz, String templateType, Map<String, Object> historyData);
}
