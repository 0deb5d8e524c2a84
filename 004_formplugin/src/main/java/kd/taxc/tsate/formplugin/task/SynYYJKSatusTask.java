/*
 * Scheduled task that syncs payment status for declaration records whose paystatus is
 * PayStatusEnum.YYPAID and whose paydate has already passed. doExecute runs three steps in order:
 * load the matching ids, drop the ids that SyncCancelStatusServiceHelper.validateSyncData rejects,
 * then pass the rest to SyncCancelStatusServiceHelper.sendTask. Each step consumes the previous
 * step's output. When nothing matches, validateData returns null and senTask logs that there is
 * nothing to sync. Rejections and send results are only logged; nothing is thrown back to the
 * scheduler.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tsate.SyncCancelStatusServiceHelper;
import kd.taxc.tsate.common.enums.PayStatusEnum;

public class SynYYJKSatusTask extends AbstractTsateTask {
    private static Log LOGGER = LogFactory.getLog(SynYYJKSatusTask.class);
    private static final String ENTITY_DECLARE_MAIN = "tsate_declare_query_list";

    /**
     * The parameters are not used; the records to process come only from the current paystatus and
     * paydate values.
     */
    @Override
    void doExecute(RequestContext context, Map<String, Object> params) {
        List<DynamicObject> declareMainList = getDeclareList();
        List<Long> declareIds = validateData(declareMainList);
        senTask(declareIds);
    }

    private List<DynamicObject> getDeclareList() {
        QFilter payStatusFilter = new QFilter("paystatus", "=", PayStatusEnum.YYPAID.getCode());
        // Uses "<=" against the current time, so a record whose paydate is exactly now is
        // included, while future dates wait for a later run.
        QFilter payDateFilter = new QFilter("paydate", "<=", new Date());
        DynamicObject[] declareMain = BusinessDataServiceHelper.load(ENTITY_DECLARE_MAIN, "id", new QFilter[]{payStatusFilter,payDateFilter});
        List<DynamicObject> returnList = new ArrayList<>(10);
        // An empty result keeps the empty ArrayList; otherwise the array is wrapped as a
        // fixed-size list that callers only read.
        if (declareMain != null && declareMain.length > 0) {
            returnList = Arrays.asList(declareMain);
        }
        return returnList;
    }

    /**
     * Returns a new mutable id list, so removing rejected ids never touches the loaded records;
     * returns null rather than an empty list when there is no input.
     */
    private List<Long> validateData(List<DynamicObject> declares) {
        if (declares != null && !declares.isEmpty()) {
            List<Long> declareIds = new ArrayList<>(8);
            for (DynamicObject declare : declares) {
                declareIds.add(declare.getLong("id"));
            }
            // The returned map's keys are rejected declaration ids and its values are their
            // messages; all messages are logged together in one error line.
            Map<Long, String> validateInfos = (Map) SyncCancelStatusServiceHelper.validateSyncData(declareIds).getData();
            if (validateInfos.size() > 0) {
                List<String> erros = new ArrayList<>(8);
                erros.addAll(validateInfos.values());
                LOGGER.error("同步预约缴款缴款状态定时任务，业务校验失败" + erros);
                // Example: ids [1, 2, 3] with rejections for {2} leave [1, 3] to be sent.
                declareIds.removeAll(validateInfos.keySet());
            }
            return declareIds;
        } else {
            return null;
        }
    }

    private void senTask(List<Long> declareIds) {
        if (declareIds != null && !declareIds.isEmpty()) {
            // Each result entry is a map carrying "isfail" and, on failure, "failmsg".
            List<Map<String, Object>> executeInfos = (List) SyncCancelStatusServiceHelper.sendTask(declareIds).getData();
            int totalSize = executeInfos.size();
            int failSize = 0;
            List<String> faildetail = new ArrayList<>();
            Iterator infoIterator = executeInfos.iterator();
            while(infoIterator.hasNext()) {
                Map<String, Object> info = (Map)infoIterator.next();
                Boolean isfail = (Boolean)info.get("isfail");
                if (isfail) {
                    ++failSize;
                    String failmsg = (String)info.get("failmsg");
                    faildetail.add(failmsg);
                }
            }
            // Example: 10 results with 3 failures log "10 selected, 7 succeeded, 3 failed",
            // followed by the three failure messages.
            LOGGER.info(ResManager.loadKDString("选中%1$s条，%2$s条操作成功，%3$s条操作失败", "SynYYJKSatusTask_0", "taxc-tsate-formplugin", new Object[]{totalSize, totalSize - failSize, failSize}) + "\r\n" + faildetail.toString());
        } else {
            LOGGER.info("同步预约缴款缴款状态定时任务，无可同步的申报表数据");
        }
    }
}
