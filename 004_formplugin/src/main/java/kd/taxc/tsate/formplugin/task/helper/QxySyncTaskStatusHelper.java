/*
 * Runs the scheduled status sync for QXY records of execute type SJYZ. It queries running declare
 * records through SyncTaskStatusBaseHelper, turns each one into a parameter map with
 * SyncTaskBuildParamHelper, and dispatches them through SyncTaskStatusBaseHelper.doTsakSend. It
 * then logs how many were sent.
 */
package kd.taxc.tsate.formplugin.task.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class QxySyncTaskStatusHelper {

    private static Log LOGGER = LogFactory.getLog(QxySyncTaskStatusHelper.class);
    private static final SupplierEnum QXY = SupplierEnum.QXY;

    public static void doQxyTaskSync() {
        int verifyCount = 0;
        // Any exception from query, build or send is caught and logged. The count then stays 0,
        // yet the summary line is still written.
        try {
            verifyCount = doVerifyTaskSync();
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("同步税务信息状态异常：", "QxySyncTaskStatusHelper_0", "taxc-tsate-formplugin") + ExceptionUtil.toString(e));
        }
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("qxy税企直连定时同步状态任务数量 - ", "QxySyncTaskStatusHelper_1", "taxc-tsate-formplugin"));
        sb.append(ResManager.loadKDString("税务信息状态： ", "QxySyncTaskStatusHelper_2", "taxc-tsate-formplugin")).append(verifyCount).append(",");
        LOGGER.info(sb.toString());
    }


    /**
     * Returns the number of maps whose dispatch reported success, not the number of records
     * queried.
     */
    public static int doVerifyTaskSync() {
        DynamicObjectCollection verifyRecords = queryVerifyRecord();
        List<Map<String, Object>> listParams = SyncTaskBuildParamHelper.getVerifyParams(verifyRecords);
        return SyncTaskStatusBaseHelper.doTsakSend(listParams);
    }

    private static DynamicObjectCollection queryVerifyRecord() {
        return queryRunningRecord(ExecuteTypeEnums.SJYZ);

    }

    /**
     * Limits the query to supplier QXY; timeouts come from the shared helper.
     */
    private static DynamicObjectCollection queryRunningRecord(ExecuteTypeEnums executeType) {
        return SyncTaskStatusBaseHelper.queryRunningRecord(QXY, executeType);
    }


}
