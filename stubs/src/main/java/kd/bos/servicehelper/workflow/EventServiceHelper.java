package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.service.ServiceRecords;

/**
 * 替身：苍穹平台业务事件中心 kd.bos.servicehelper.workflow.EventServiceHelper。
 * 替身里没有事件订阅者：触发的事件（编码、内容）记入 {@link ServiceRecords} 并写日志。
 */
public class EventServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        LOGGER.info("event: {}, {}", eventNumber, variables);
        ServiceRecords.addEvent(eventNumber, variables);
    }
}
