/*
 * Checks the timed status-sync task. execute stops at the licence check and leaves running records
 * untouched. doExecute polls every running record of each task type and asks its channel for the
 * result. In the first test, the pending tasks are first sent through the message service so that
 * the poll can look them up by task number. Records created less than a minute before the poll are
 * skipped.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * T1 定时同步状态：许可校验不通过时不做事；校验之后按任务类型轮询执行中的任务（isQuery），经微服务到各渠道
 */
class SyncDeclareStatusTaskTest {

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /** S1 经企享云下发的任务（同步税局状态 500008、完税凭证 500004），T1 之后按任务号查询 */
    private static void sendToQxy(String params) {
        // The caller's params are added after the fixed fields (supplier "8", org 100001, period
        // April 2024), so they must start with a quoted key; the JSON is parsed into a Map and
        // passed to doCustomService.
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{
            JSON.parseObject("{\"supplier\":\"8\",\"org\":100001,\"skssqq\":\"2024-04-01\",\"skssqz\":\"2024-04-30\"," + params + "}", Map.class)});
    }

    static DynamicObject record(long id) {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,logdetail",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void licenceCheckStopsTaskAndDoExecutePollsRunningTasks() {
        // With the licence check failing, record 500008 stays at "1" even though it is due for
        // polling.
        new SyncDeclareStatusTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1", record(500008).getString("executestatus"));

        // Both tasks must be sent before doExecute runs, because the poll finds them only by the
        // task numbers this sending records.
        sendToQxy("\"key\":\"tbzt\",\"recordid\":500008,\"businessId\":900002,\"type\":\"zzsybnsr\"");
        sendToQxy("\"key\":\"wspz\",\"recordid\":500004,\"sbqj\":\"2024-05-10\",\"typeNumber\":\"zzsybnsr\"");
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        // 企享云同步税局状态：税局记录 2024-04 增值税已申报，任务完成
        assertEquals("2", record(500008).getString("executestatus"));
        // 账无忧完税凭证：账无忧按税局的缴款记录给出完税证明，记录成功
        assertEquals("2", record(500009).getString("executestatus"));
        // 企享云完税凭证：税局的缴款生成完税证明，存为申报凭证附件（同一所属期的凭证只留最后一份附件）
        assertEquals("2", record(500004).getString("executestatus"));
        // One attachment remains, because for a voucher with the same period only the last
        // attachment is kept.
        assertEquals(1, QueryServiceHelper.query("bos_attachment", "id", new QFilter[]{new QFilter("fbilltype", "=", "tsate_sbpz_admin")}).size());
    }

    @Test
    void tasksCreatedWithinAMinuteAreNotPolled() {
        DynamicObject tbzt = BusinessDataServiceHelper.loadSingle(500008L, "tsate_declare_record");
        // A createtime of now puts the record inside the one-minute window, so the poll skips it
        // and the status stays "1".
        tbzt.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{tbzt});
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("1", record(500008).getString("executestatus"));
    }
}
