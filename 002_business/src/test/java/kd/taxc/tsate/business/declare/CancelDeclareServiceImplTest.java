/*
 * Tests of the void service on the declare sample. sendTask must refuse a return whose channel
 * cannot void. For a supported channel it must create an SBZF record and dispatch one undo job
 * carrying the taxpayer id. validateCancelData must flag the return that is not in the
 * declared-and-unpaid state.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S6c 申报作废服务：只有云账房、广西电子税局、企享云渠道可作废
 */
class CancelDeclareServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    @Test
    void voidIsSentOnlyForSupportingChannels() {
        // Results are indexed by return id with the helper from the direct-declare test.
        Map<Long, Map<String, Object>> result = DirectDeclareServiceImplTest.bySbbid(
                new CancelDeclareServiceImpl().sendTask(Arrays.asList(500002L, 500006L)));
        // 500002 账无忧不支持作废；500006 云账房
        assertEquals(Boolean.TRUE, result.get(500002L).get("isfail"));
        // The text ends with the base class's unsupported-channel message, after the return
        // description.
        assertTrue(((String) result.get(500002L).get("failmsg")).endsWith("所配置的申报渠道不支持该操作。"));
        assertEquals(Boolean.FALSE, result.get(500006L).get("isfail"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,tasktype.number,channel",
                new QFilter[]{new QFilter("sbbid", "=", "500006")});
        assertEquals("SBZF", record.getString("tasktype.number"));
        assertEquals("5", record.getString("channel"));
        // Only the supported return dispatches a job; the refused one dispatches none.
        assertEquals(1, ServiceRecords.getJobs().size());
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("undo", params.get("key"));
        assertEquals("91450100TEST00002X", params.get("nsrsbh"));
    }

    @Test
    void onlyDirectlyDeclaredAndNotPaidReturnsCanBeVoided() {
        // Of the three returns, only 500001 breaks the rule, so the map has one entry.
        Map<Long, String> erros = new CancelDeclareServiceImpl().validateCancelData(Arrays.asList(500001L, 500003L, 500006L));
        assertEquals(1, erros.size());
        assertTrue(erros.get(500001L).startsWith("仅申报状态为申报成功且缴款状态为"));
    }
}
