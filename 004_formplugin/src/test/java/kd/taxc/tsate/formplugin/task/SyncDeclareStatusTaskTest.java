package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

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
import standin.supplier.SupplierServer;

/**
 * T1 定时同步状态：许可校验不通过时不做事；校验之后按任务类型轮询执行中的任务（isQuery），经微服务到各渠道
 */
class SyncDeclareStatusTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    static DynamicObject record(long id) {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,logdetail",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void licenceCheckStopsTaskAndDoExecutePollsRunningTasks() {
        SupplierServer.local().loadSample("/sample/channels.json");
        new SyncDeclareStatusTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("1", record(500008).getString("executestatus"));

        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        // 企享云同步税局状态：没有企享云任务号，任务失败待重新发起
        assertEquals("3", record(500008).getString("executestatus"));
        assertTrue(record(500008).getString("logdetail").contains("未查找到企享云任务记录"));
        // 账无忧完税凭证：账无忧（服务商替身服务器）按税局的缴款记录给出完税证明，记录成功
        assertEquals("2", record(500009).getString("executestatus"));
        // 企享云完税凭证有任务号：查询企享云失败时保持执行中，下次再查
        assertEquals("1", record(500004).getString("executestatus"));
    }

    @Test
    void tasksCreatedWithinAMinuteAreNotPolled() {
        DynamicObject tbzt = BusinessDataServiceHelper.loadSingle(500008L, "tsate_declare_record");
        tbzt.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{tbzt});
        new SyncDeclareStatusTask().doExecute(RequestContext.get(), new HashMap<>());
        assertEquals("1", record(500008).getString("executestatus"));
    }
}
