/*
 * Tests the helper that queues tax-bureau cancel-status sync jobs, and the check that decides
 * which returns may be synced. Each test starts from a reset data store loaded with the declare
 * sample and an empty list of recorded calls, so job counts start at zero. The first test reads
 * back the queued jobs and their declare records. The second edits a return before it validates.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tsate.SyncCancelStatusServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S6d 同步税局作废状态服务：经 bdtaxr 的 SyncCancelStatusServiceHelper 调用（平台上的调用方）
 */
class SyncCancelStatusServiceImplTest {

    @BeforeEach
    void setUp() {
        // Reset before loading so rows saved by an earlier test, such as the paystatus change
        // below, do not carry into the next one.
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    @Test
    void syncTaskUsesTheSupportingChannelOfEachReturn() {
        // sendTask returns one info map per return, and result is keyed by return id for the
        // checks below.
        List<Map<String, Object>> infos = SyncCancelStatusServiceHelper.sendTask(Arrays.asList(500002L, 500004L, 500006L)).getData();
        Map<Long, Map<String, Object>> result = DirectDeclareServiceImplTest.bySbbid(infos);
        assertEquals(Boolean.FALSE, result.get(500002L).get("isfail"));
        assertEquals(Boolean.FALSE, result.get(500004L).get("isfail"));
        // 云账房不支持同步作废状态
        assertEquals(Boolean.TRUE, result.get(500006L).get("isfail"));
        // Only the two supported returns queue a job, so three ids give two jobs.
        assertEquals(2, ServiceRecords.getJobs().size());
        for (Map<String, Object> job : ServiceRecords.getJobs()) {
            Map<String, Object> params = (Map<String, Object>) job.get("params");
            assertEquals("tbzt", params.get("key"));
            // 申报表按类型配置的渠道优先：增值税走账无忧，企业所得税走企享云
            assertEquals("500002".equals(params.get("businessId")) ? "1" : "8", params.get("supplier"));
            // Each job's recordid must point to a declare record whose task type is TBZT, which
            // ties the queued job to the record the helper wrote.
            DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "tasktype.number",
                    new QFilter[]{new QFilter("id", "=", params.get("recordid"))});
            assertEquals("TBZT", record.getString("tasktype.number"));
        }
    }

    @Test
    void onlyDirectlyDeclaredUnpaidReturnsCanBeSynced() {
        // Mark 500006 as paid and save it so validation sees the change. Of the three ids, 500002
        // passes and each of the other two yields one error, hence a size of 2.
        DynamicObject paid = BusinessDataServiceHelper.loadSingle(500006L, "tcvat_nsrxx");
        paid.set("paystatus", "paid");
        SaveServiceHelper.save(new DynamicObject[]{paid});
        Map<Long, String> erros = SyncCancelStatusServiceHelper.validateSyncData(Arrays.asList(500001L, 500002L, 500006L)).getData();
        assertEquals(2, erros.size());
        assertTrue(erros.get(500001L).startsWith("仅申报状态为成功且申报方式为直连申报的"));
        assertTrue(erros.get(500006L).startsWith("缴款状态为成功的不能获取税局作废状态"));
    }
}
