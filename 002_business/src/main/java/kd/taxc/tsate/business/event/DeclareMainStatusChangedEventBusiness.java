/*
 * Detects changes to the declaration and payment status fields between an old and a new copy of a
 * declaration record, and publishes them as one event under taxc_tsate_status_changed. Callers
 * snapshot the record with copyData before editing it. They then hand the snapshot and the edited
 * record to convertDataAndSendEvent, or lists of them to batchConvertDataAndSendEvent, which pairs
 * them by id. buildEventData emits one map per changed field, enriched with shared fields from
 * StatusChangedEventEnum. The rows are then wrapped with a head string and serialized to JSON.
 */
package kd.taxc.tsate.business.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.enums.StatusChangedEventEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class DeclareMainStatusChangedEventBusiness {

    private static Log logger = LogFactory.getLog(DeclareMainStatusChangedEventBusiness.class);

    /**
     * 主单据需要监听的状态字段
     * 申报状态和缴款状态
     */
    public static final String CHANGE_STATUS_FIELDS = "declarestatus,paystatus";
    public static final String EVENT_NUMBER = "taxc_tsate_status_changed";

    /**
     * Returns a clone that serves as the old state compared later, so edits to the original do not
     * alter it. A null record gives null.
     */
    public static DynamicObject copyData(DynamicObject declare) {
        if (declare == null) {
            return null;
        }
        CloneUtils cloneUtils = new CloneUtils(false, false);
        return (DynamicObject) cloneUtils.clone(declare);
    }


    /**
     * Compares every old record with every new one by id string, so cost grows with the product of
     * the list sizes. Records without a partner are ignored, and an id present twice on either
     * side yields duplicate rows. All rows go out in a single event, and nothing is sent when no
     * status changed.
     */
    public static void batchConvertDataAndSendEvent(List<DynamicObject> oldDatas, List<DynamicObject> newDatas) {
        List<Map<String, String>> eventData = new ArrayList<>();
        for (DynamicObject oldData : oldDatas) {
            for (DynamicObject newData : newDatas) {
                if (!StringUtil.equals(newData.getString("id"), oldData.getString("id"))) {
                    continue;
                }
                eventData.addAll(buildEventData(oldData, newData));
            }
        }

        convertDataAndSendEvent(eventData);
    }

    public static void convertDataAndSendEvent(DynamicObject oldData, DynamicObject newData) {
        convertDataAndSendEvent(buildEventData(oldData, newData));
    }

    public static void convertDataAndSendEvent(List<Map<String, String>> changeData) {
        convertDataAndSendEvent(changeData, "");
    }

    /**
     * An empty list sends nothing. A failed trigger is logged and rethrown as KDBizException, so
     * the caller's operation sees the failure.
     */
    public static void convertDataAndSendEvent(List<Map<String, String>> changeData, String head) {
        if (CollectionUtils.isEmpty(changeData)) {
            return;
        }
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("head", head);
        eventMap.put("changeData", changeData);
        try {
            logger.info("start push changeEvent");
            EventServiceHelper.triggerEventSubscribe(EVENT_NUMBER, SerializationUtils.toJsonString(eventMap));
        } catch (Exception e) {
            logger.error("push mainStatusChangedEvent error:{}", ExceptionUtil.toString(e));
            throw new KDBizException("push mainStatusChangedEvent error:" + e.getMessage());
        }
    }

    /**
     * Adds a row for a field only when both values are non-null and differ. For example,
     * declarestatus changing from A to B with paystatus unchanged yields one row with changeType
     * "declarestatus", oldStatus A and newStatus B. A null record on either side gives an empty
     * list.
     */
    public static List<Map<String, String>> buildEventData(DynamicObject oldData, DynamicObject newData) {
        List<Map<String, String>> eventData = new ArrayList<>();
        if (oldData == null || newData == null) {
            return eventData;
        }
        Map<String, String> commonDataMap = buildCommData(oldData);

        String[] statusFields = CHANGE_STATUS_FIELDS.split(",");

        for (String statusFiled : statusFields) {
            String oldStatus = oldData.getString(statusFiled);
            String newStatus = newData.getString(statusFiled);
            if (oldStatus == null || newStatus == null || oldStatus.equals(newStatus)) {
                continue;
            }
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("changeType", statusFiled);
            dataMap.put("oldStatus", oldStatus);
            dataMap.put("newStatus", newStatus);
            // The common keys (sbbId, orgId and so on) never coincide with changeType, oldStatus
            // or newStatus, so this merge overwrites nothing.
            dataMap.putAll(commonDataMap);
            eventData.add(dataMap);
        }

        logger.info("row changeData ={}", SerializationUtils.toJsonString(eventData));
        return eventData;
    }

    /**
     * Values come from the old record, for example id into sbbId and org.id into orgId.
     */
    private static Map<String, String> buildCommData(DynamicObject oldData) {
        Map<String, String> commonDataMap = new HashMap<>(8);
        for (StatusChangedEventEnum eventEnum : StatusChangedEventEnum.values()) {
            String mainDataFiled = eventEnum.getMainDataFiled();
            String eventField = eventEnum.getEventField();
            String eventFieldValue = oldData.getString(mainDataFiled);
            commonDataMap.put(eventField, eventFieldValue);
        }
        return commonDataMap;
    }

}
