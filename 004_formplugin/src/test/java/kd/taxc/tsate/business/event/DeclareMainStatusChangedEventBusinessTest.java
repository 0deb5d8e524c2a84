/*
 * Checks that a manual declare on the declaration list publishes one status-change event, and that
 * the event data builder reports only the statuses that really changed. Each test starts from a
 * reset DataStore, an empty ServiceRecords and the declare sample, so event counts start at zero.
 * The first test drives the list through ViewDriver and reads the published payload back. The
 * second calls the static copy, build and send methods of DeclareMainStatusChangedEventBusiness
 * directly.
 */
package kd.taxc.tsate.business.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.formplugin.declare.TaxTsateDeclareListPlugin;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * E1 申报主表状态变更事件：由一键报税列表的线下确认申报发出
 */
class DeclareMainStatusChangedEventBusinessTest {

    @BeforeEach
    void setUp() {
        // Both resets come before the load, so records or events left by an earlier test cannot
        // raise the counts asserted here.
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    @Test
    void manualDeclareOnTheListPublishesStatusChange() {
        ViewDriver list = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareListPlugin.class);
        list.select(500001L);
        // The apply operation on the opened list changes the selected declaration's status, and
        // that change publishes the event checked below.
        list.open().operation("apply");

        List<Map<String, Object>> events = ServiceRecords.getEvents();
        assertEquals(1, events.size());
        assertEquals(DeclareMainStatusChangedEventBusiness.EVENT_NUMBER, events.get(0).get("number"));
        // The payload is kept as text and parsed with fastjson, so every field below is compared
        // as a string, the numeric ids included.
        JSONObject payload = JSON.parseObject(String.valueOf(events.get(0).get("payload")));
        assertEquals(1, payload.getJSONArray("changeData").size());
        JSONObject change = payload.getJSONArray("changeData").getJSONObject(0);
        assertEquals("declarestatus", change.getString("changeType"));
        assertEquals("editing", change.getString("oldStatus"));
        assertEquals("declared", change.getString("newStatus"));
        assertEquals("500001", change.getString("sbbId"));
        assertEquals("100001", change.getString("orgId"));
        assertEquals("zzsybnsr", change.getString("declareType"));
        assertEquals("2024-05-01", change.getString("skssqq"));
    }

    @Test
    void onlyChangedKnownStatusesBecomeEventData() {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(500001L, "tcvat_nsrxx");
        // copyData gives an unchanged snapshot, so the empty result shows the builder compares old
        // against new rather than reporting every status field.
        DynamicObject old = DeclareMainStatusChangedEventBusiness.copyData(declare);
        assertTrue(DeclareMainStatusChangedEventBusiness.buildEventData(old, declare).isEmpty());
        declare.set("declarestatus", "declared");
        declare.set("paystatus", "nopay");
        // Two status fields now differ, declarestatus and paystatus, so two entries are expected,
        // one per changed field.
        assertEquals(2, DeclareMainStatusChangedEventBusiness.buildEventData(old, declare).size());
        // 旧状态为空（新建的申报表）不算变更
        old.set("paystatus", null);
        // Clearing only the old paystatus removes that entry and keeps the declarestatus one, so
        // the count drops from 2 to 1.
        assertEquals(1, DeclareMainStatusChangedEventBusiness.buildEventData(old, declare).size());
        // 批量：按主键配对新旧数据
        DeclareMainStatusChangedEventBusiness.batchConvertDataAndSendEvent(Collections.singletonList(old),
                Collections.singletonList(BusinessDataServiceHelper.loadSingle(500002L, "tcvat_nsrxx")));
        // Neither the batch call, whose old and new lists carry different keys (500001 against
        // 500002), nor a send with an empty list may publish an event.
        DeclareMainStatusChangedEventBusiness.convertDataAndSendEvent(Collections.emptyList());
        assertTrue(ServiceRecords.getEvents().isEmpty());
    }
}
