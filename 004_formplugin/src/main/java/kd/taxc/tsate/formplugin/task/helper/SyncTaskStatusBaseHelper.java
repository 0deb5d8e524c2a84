/*
 * Shared helpers for the scheduled status sync. queryRunningRecord finds running declare records
 * for one supplier and execute type, using the timeout constants from SyncDeclareStatusTask.
 * doTsakSend dispatches each parameter map through send and counts the successes. send picks the
 * target service plugin from the map's "flag" prefix or its "key" value.
 */
package kd.taxc.tsate.formplugin.task.helper;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.formplugin.task.SyncDeclareStatusTask;

public class SyncTaskStatusBaseHelper {

    private static Log LOGGER = LogFactory.getLog(SyncTaskStatusBaseHelper.class);

    public static DynamicObjectCollection queryRunningRecord(SupplierEnum supplier, ExecuteTypeEnums executeType){
        return TsateDeclareRecordBusiness.queryRunningRecord(SyncDeclareStatusTask.SBPZ_TIMEOUT, SyncDeclareStatusTask.SBPZ_BEFORTIMEOUT, supplier, executeType);
    }

    /**
     * Each map is sent on its own: an exception is logged with the map's JSON and the loop carries
     * on. Only maps for which send returned true are counted.
     */
    public static int doTsakSend(List<Map<String, Object>> listParams){
        int count = 0;
        for (Map<String, Object> map : listParams) {
            try {
                if(send(map)){
                    count++;
                }
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("tsate 定时同步任务出错，任务参数：", "SyncTaskStatusBaseHelper_0", "taxc-tsate-formplugin") + JSON.toJSONString(map));
                LOGGER.error(ExceptionUtil.toString(e));
            }
        }
        return count;
    }

    /**
     * A map with "flag" goes to UserMessageSendPlugin when the flag starts with "syn_user" and to
     * ShMessageSendPlugin when it starts with "syn_sh". Any other flag dispatches nothing and
     * returns false.
     */
    public static boolean send(Map<String, Object> map){
        boolean flag= false;
        if (map != null && map.containsKey("flag")) {
            if (map.get("flag").toString().startsWith("syn_user")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "UserMessageSendPlugin", "doCustomService", new Object[]{(Map) map});
                flag = true;
            } else if (map.get("flag").toString().startsWith("syn_sh")) {
                DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin", "doCustomService", new Object[]{(Map) map});
                flag = true;
            }
        } else if (map != null &&( "directdeclare".equals(String.valueOf(map.get("key")))
                || "fastpay".equals(String.valueOf(map.get("key")))
                || "yyjk".equals(String.valueOf(map.get("key")))
                || "undo".equals(String.valueOf(map.get("key")))
                || "qzsb".equals(String.valueOf(map.get("key"))))) {
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService", new Object[]{(Map) map});
            flag = true;
        } else {
            // Also reached by a null map, which is dispatched as is.
            DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{(Map) map});
            flag = true;
        }
        return flag;
    }

}
