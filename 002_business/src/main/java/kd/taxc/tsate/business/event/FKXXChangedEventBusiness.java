/*
 * Publishes a changed fkxx string as an event under taxc_tsate_fkxx_changed, tagged with the
 * supplier's code. convertDataAndSendEvent compares the old and new strings, calls dealFKXX, then
 * serializes a map of supplierType and changeData to JSON and triggers the event.
 */
package kd.taxc.tsate.business.event;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class FKXXChangedEventBusiness {

    private static Log logger = LogFactory.getLog(FKXXChangedEventBusiness.class);

    public static final String EVENT_NUMBER = "taxc_tsate_fkxx_changed";


    /**
     * Sends only when the new value is non-empty and differs from the old one, so a null old value
     * with a non-empty new one is sent. A null supplier is sent as an empty supplierType. Any
     * exception, including a failed trigger, is logged and swallowed, unlike the status-change
     * event, so the caller never learns of the failure.
     */
    public static void convertDataAndSendEvent(SupplierEnum supplier, String oldFkxx, String newFkxx) {

        try {
            if (StringUtils.isEmpty(newFkxx)) {
                return;
            }
            if(newFkxx.equals(oldFkxx)){
                return;
            }
            dealFKXX(supplier, newFkxx);
            Map<String, Object> eventMap = new HashMap<>();
            eventMap.put("supplierType", supplier == null ? "" : supplier.getCode());
            eventMap.put("changeData", newFkxx);
            logger.info("start push taxc_tsate_fkxx_changed changeEvent");
            EventServiceHelper.triggerEventSubscribe(EVENT_NUMBER, SerializationUtils.toJsonString(eventMap));
        } catch (Exception e) {
            logger.error("push taxc_tsate_fkxx_changed error:{}", ExceptionUtil.toString(e));
        }
    }


    public static void dealFKXX(SupplierEnum supplier, String fkxx) {
        if (supplier == null) {
            return;
        }
    }

}
