/*
 * Calls ExportDeclarationService.downloadExportDeclaration through DispatchServiceHelper and
 * checks the CKBGDXZ declare records it creates, the stored CMS token and the job it dispatches. A
 * sync call creates one record that stays at "1", with the declaration list in detaillog_tag. An
 * async call creates no record and leaves a DirectDeclareTask job; the test then hands that job's
 * params to MessageSendPlugin itself. newRecords leaves out id 500010, so counts see only records
 * made by these calls.
 */
package kd.taxc.tsate.mservice.exportdeclaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.token.ApiTokenService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S4 出口报关单下载：同步时新建任务记录，经 CMS 替身取得报关单清单记入任务（由 T8 续传下载）；异步时派发作业，作业经 MessageSendPlugin 回到同步下载
 */
class ExportDeclarationServiceTest {

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * The varargs array is passed straight through as the argument list of the named service
     * method.
     */
    static Object call(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tsate", "ExportDeclarationService", method, args);
    }

    /**
     * Reads CKBGDXZ records other than 500010, with the fields the tests check.
     */
    static DynamicObjectCollection newRecords() {
        return QueryServiceHelper.query("tsate_declare_record", "id,executestatus,deallog,channel,detaillog_tag",
                new QFilter[]{new QFilter("executetype", "=", "CKBGDXZ"), new QFilter("id", "!=", 500010L)});
    }

    /**
     * Parses the date in the default time zone, giving midnight of that day.
     */
    static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    static DynamicObject syncDownload() throws Exception {
        // Arguments: org 100001, 2024-05-01 to 2024-05-02, no declaration number or status
        // (nulls), and Boolean.TRUE for the sync path. Exactly one new record is required.
        call("downloadExportDeclaration", 100001L, date("2024-05-01"), date("2024-05-02"), null, null, Boolean.TRUE);
        DynamicObjectCollection records = newRecords();
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    void syncDownloadRecordsTheListForTheSyncTask() throws Exception {
        DynamicObject record = syncDownload();
        assertEquals("1", record.getString("executestatus"));
        // The sync record is stored under channel "9".
        assertEquals("9", record.getString("channel"));
        JSONObject detail = JSON.parseObject(record.getString("detaillog_tag"));
        // The list from the server has total 3, and all 3 entries are kept in downLoadData.
        assertEquals(3, (int) detail.getInteger("total"));
        assertEquals(3, detail.getJSONArray("downLoadData").size());
    }

    @Test
    void unknownTokenIsRenewedOnce() throws Exception {
        // Stores "old-token", which the server does not know. The download still succeeds, and the
        // stored token is replaced by a different one.
        ApiTokenService.updateOrSaveToken(SupplierEnum.CMS, "old-token");
        assertEquals("1", syncDownload().getString("executestatus"));
        assertNotEquals("old-token", ApiTokenService.getEnableToken(SupplierEnum.CMS));
    }

    @Test
    void wrongLoginFailsTheRecord() throws Exception {
        // Loads the by_passWord parameter and saves it as "wrong". Token retrieval then fails, and
        // the record ends at "3" with "调用获取TOKEN异常" in deallog.
        DynamicObject pwd = BusinessDataServiceHelper.loadSingle("tsate_param_setting", "key,value", new QFilter[]{new QFilter("key", "=", "by_passWord")});
        pwd.set("value", "wrong");
        SaveServiceHelper.update(pwd);
        DynamicObject record = syncDownload();
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("deallog").contains("调用获取TOKEN异常"), record.getString("deallog"));
    }

    @Test
    void asyncDownloadDispatchesJobThatMessageSendPluginRuns() throws Exception {
        // Declaration number "D001", status "1" and Boolean.FALSE select the async path: no record
        // exists yet, and the first recorded job carries the request.
        call("downloadExportDeclaration", 100001L, date("2024-05-01"), date("2024-05-02"), "D001", "1", Boolean.FALSE);
        assertEquals(0, newRecords().size());
        Map<String, Object> job = ServiceRecords.getJobs().get(0);
        assertEquals("kd.taxc.tsate.formplugin.task.DirectDeclareTask", job.get("taskClassname"));
        @SuppressWarnings("unchecked")
        Map<String, Object> params = new HashMap<>((Map<String, Object>) job.get("params"));
        assertEquals("CKBGDXZ", params.get("key"));
        // 作业受许可校验，这里按 DirectDeclareTask 的分发直接交给 MessageSendPlugin
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{params});
        // CMS 按报关单号 D001、状态 1 筛选，税局记录里没有这样的报关单
        assertEquals("3", newRecords().get(0).getString("executestatus"));
        assertTrue(newRecords().get(0).getString("deallog").contains("根据条件未找到报关单"));
    }

    @Test
    void formNumberNeedsCmsConfigAndSource() {
        // Returns "tsate_export_form_cms" while by_passWord exists, and an empty string once that
        // parameter row is deleted.
        assertEquals("tsate_export_form_cms", call("getBusinessFormNumber"));
        DeleteServiceHelper.delete("tsate_param_setting", new QFilter[]{new QFilter("key", "=", "by_passWord")});
        assertEquals("", call("getBusinessFormNumber"));
    }
}
