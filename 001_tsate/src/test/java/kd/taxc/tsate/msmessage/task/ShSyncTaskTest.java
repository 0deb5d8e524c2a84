package kd.taxc.tsate.msmessage.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S8 神州云合税号同步（taxc/tsate/ShMessageSendPlugin 在线程池中执行 ShSyncTask）
 */
class ShSyncTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    @Test
    void orgSyncEndsAtSzyhAndMarksRecordAndStatusFailed() {
        Map<String, Object> params = new HashMap<>();
        params.put("flag", "syn_sh_submit");
        params.put("org_ids", Collections.singletonList(100001L));
        ApiResult result = (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin",
                "doCustomService", new Object[]{params});

        assertFalse(result.getSuccess());
        assertEquals("税号同步完成：共 1 个，失败 1 个", result.getMessage());
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,logdetail",
                new QFilter[]{new QFilter("id", "=", 100711L)});
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("logdetail").endsWith("纳税人识别号：91110000TEST00001X"));
        assertEquals("3", QueryServiceHelper.queryOne("tsate_declare_dynsh", "status",
                new QFilter[]{new QFilter("id", "=", 100701L)}).getString("status"));
    }
}
