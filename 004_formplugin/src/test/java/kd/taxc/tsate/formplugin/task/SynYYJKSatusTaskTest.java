/*
 * Checks the task that syncs scheduled-payment status. doExecute finds declarations whose pay date
 * has arrived and passes each to a status-sync service. When the service accepts a declaration, a
 * TBZT declare record is written and one job is dispatched, carrying that record's id. A
 * declaration that is not yet due, or that the service rejects, produces neither a record nor a
 * job.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.store.Values;

/**
 * T7 同步预约缴款状态：预约日期已到的预约缴款申报表经 bdtaxr 同步作废状态服务下发同步任务
 */
class SynYYJKSatusTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    private static void run() {
        new SynYYJKSatusTask().doExecute(RequestContext.get(), new HashMap<>());
    }

    /**
     * Loads one tcvat_nsrxx row, changes a single field and saves it, so each case changes only
     * one thing in the sample declaration.
     */
    private static void set(long id, String field, Object value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "tcvat_nsrxx");
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void dueScheduledPaymentGetsStatusSyncTask() {
        // In the sample, declaration 500003 is already due, so one run is enough to produce the
        // task.
        run();
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,tasktype.number,channel,executestatus",
                new QFilter[]{new QFilter("sbbid", "=", "500003")});
        assertEquals("TBZT", record.getString("tasktype.number"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(1, ServiceRecords.getJobs().size());
        // The job params link the job back to the record: key tbzt, supplier "1", the declaration
        // id as a string in businessId, and the record id in recordid.
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("tbzt", params.get("key"));
        assertEquals("1", params.get("supplier"));
        assertEquals("500003", params.get("businessId"));
        assertEquals(record.getLong("id"), params.get("recordid"));
    }

    @Test
    void notDueOrNotDirectlyDeclaredIsSkipped() {
        // 预约日期未到：不查出
        set(500003L, "paydate", Values.toDate("now+2d"));
        run();
        assertTrue(ServiceRecords.getJobs().isEmpty());
        // 日期已到但为线下申报：同步服务校验不通过，不下发
        set(500003L, "paydate", Values.toDate("now-1d"));
        set(500003L, "declaretype", "0");
        run();
        assertTrue(ServiceRecords.getJobs().isEmpty());
        // A rejected declaration also leaves no declare record, not just no job.
        assertTrue(QueryServiceHelper.query("tsate_declare_record", "id", new QFilter[]{new QFilter("sbbid", "=", "500003")}).isEmpty());
    }
}
