/*
 * Calls ConnectConfigService.dealFkxx for declaration 900002 and checks the tsate_sign_info row
 * and the events in ServiceRecords. The three calls run in order: new feedback, the same feedback
 * again, then a failure. The event count must stay at 1 after the first call.
 */
package kd.taxc.tsate.msmessage.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * E2 账无忧税局反馈：反馈变化时保存并发布 taxc_tsate_fkxx_changed，未变化不发布，失败时删除反馈记录
 */
class ConnectConfigServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    static String feedback() {
        return QueryServiceHelper.queryOne("tsate_sign_info", "sjfkxx_tag",
                new QFilter[]{new QFilter("sbbid", "=", "900002")}).getString("sjfkxx_tag");
    }

    @Test
    void feedbackChangePublishesEventOnce() {
        // The published payload carries supplierType "1" and, as changeData, the same text that
        // was saved.
        ConnectConfigService.dealFkxx("{\"taxRefundUrl\":\"new\"}", "900002", true);
        assertEquals("{\"taxRefundUrl\":\"new\"}", feedback());
        assertEquals(1, ServiceRecords.getEvents().size());
        assertEquals("taxc_tsate_fkxx_changed", ServiceRecords.getEvents().get(0).get("number"));
        JSONObject payload = JSON.parseObject(String.valueOf(ServiceRecords.getEvents().get(0).get("payload")));
        assertEquals("1", payload.getString("supplierType"));
        assertEquals("{\"taxRefundUrl\":\"new\"}", payload.getString("changeData"));

        // Sending identical text a second time publishes no new event.
        ConnectConfigService.dealFkxx("{\"taxRefundUrl\":\"new\"}", "900002", true);
        assertEquals(1, ServiceRecords.getEvents().size());

        // With success false and null text, the feedback row for 900002 is deleted and no event is
        // published.
        ConnectConfigService.dealFkxx(null, "900002", false);
        assertNull(QueryServiceHelper.queryOne("tsate_sign_info", "id", new QFilter[]{new QFilter("sbbid", "=", "900002")}));
        assertEquals(1, ServiceRecords.getEvents().size());
    }
}
