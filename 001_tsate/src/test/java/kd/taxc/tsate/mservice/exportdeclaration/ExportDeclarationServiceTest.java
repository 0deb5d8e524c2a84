package kd.taxc.tsate.mservice.exportdeclaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S4 出口报关单下载：同步时新建任务记录并调用 CMS，异步时派发作业，作业经 MessageSendPlugin 回到同步下载
 */
class ExportDeclarationServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tsate", "ExportDeclarationService", method, args);
    }

    static DynamicObjectCollection newRecords() {
        return QueryServiceHelper.query("tsate_declare_record", "id,executestatus,deallog,channel",
                new QFilter[]{new QFilter("executetype", "=", "CKBGDXZ"), new QFilter("id", "!=", 500010L)});
    }

    static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void syncDownloadRecordsCmsFailure() throws Exception {
        call("downloadExportDeclaration", 100001L, date("2024-05-01"), date("2024-05-02"), null, null, Boolean.TRUE);
        DynamicObjectCollection records = newRecords();
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals("3", record.getString("executestatus"));
        assertEquals("9", record.getString("channel"));
        assertTrue(record.getString("deallog").contains("CONNECTION REFUSED"), record.getString("deallog"));
    }

    @Test
    void asyncDownloadDispatchesJobThatMessageSendPluginRuns() throws Exception {
        call("downloadExportDeclaration", 100001L, date("2024-05-01"), date("2024-05-02"), "D001", "1", Boolean.FALSE);
        assertEquals(0, newRecords().size());
        Map<String, Object> job = ServiceRecords.getJobs().get(0);
        assertEquals("kd.taxc.tsate.formplugin.task.DirectDeclareTask", job.get("taskClassname"));
        @SuppressWarnings("unchecked")
        Map<String, Object> params = new HashMap<>((Map<String, Object>) job.get("params"));
        assertEquals("CKBGDXZ", params.get("key"));
        // 作业受许可校验，这里按 DirectDeclareTask 的分发直接交给 MessageSendPlugin
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
        assertEquals("3", newRecords().get(0).getString("executestatus"));
    }

    @Test
    void formNumberNeedsCmsConfigAndSource() {
        assertEquals("tsate_export_form_cms", call("getBusinessFormNumber"));
        DeleteServiceHelper.delete("tsate_param_setting", new QFilter[]{new QFilter("key", "=", "by_passWord")});
        assertEquals("", call("getBusinessFormNumber"));
    }
}
