/*
 * Tests the tax-bureau user synchronisation list: retrying a failed user, refusing retry or modify
 * for a user still syncing, and opening the user picker filtered to users not yet synced. A retry
 * resets the user's status to running, writes a TBYH task record keyed by the user's number, and
 * dispatches a job. The retry test then runs that job directly to check that both the user and the
 * record end up synced.
 */
package kd.taxc.tsate.formplugin.synchronal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U17 电子税务局用户同步列表：重试、选择用户、修改
 */
class UserSynchronalPluginTest {

    @BeforeEach
    void setUp() {
        // The sample is loaded through the local supplier server, which the retry test depends on
        // when it runs the sync job itself.
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/records.json");
    }

    static ViewDriver open(Object... pks) {
        ViewDriver driver = ViewDriver.list("tsate_declare_dynuser", new HashMap<>(), UserSynchronalPlugin.class);
        driver.select(pks);
        return driver.open();
    }

    static String dynuserStatus(long id) {
        return QueryServiceHelper.queryOne("tsate_declare_dynuser", "status", new QFilter[]{new QFilter("id", "=", id)})
                .getString("status");
    }

    static DynamicObjectCollection newTbyhRecords() {
        return QueryServiceHelper.query("tsate_declare_record", "id,executestatus,channel,sbbid,tasktype.number,logdetail",
                new QFilter[]{new QFilter("executetype", "=", "TBYH").and(new QFilter("id", "!=", 100421L))});
    }

    @Test
    @SuppressWarnings("unchecked")
    void retryRestartsFailedUserAndTheJobSyncsItAtSzyh() {
        open(100411L).operation("dynretry");

        // Retrying failed user 100411 puts it back to running ("1") and writes a record on channel
        // "3" whose sbbid is the user number U001.
        assertEquals("1", dynuserStatus(100411L));
        DynamicObject record = newTbyhRecords().get(0);
        assertEquals("1", record.getString("executestatus"));
        assertEquals("3", record.getString("channel"));
        assertEquals("U001", record.getString("sbbid"));
        assertEquals("TBYH", record.getString("tasktype.number"));
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("syn_user_retry", params.get("flag"));
        // The job parameters hold the bos user id 100401 and the new record id, each as a
        // one-element list, under the flag syn_user_retry.
        assertEquals(Collections.singletonList(100401L), params.get("user_ids"));
        assertEquals(Collections.singletonList(record.getLong("id")), params.get("records"));

        // 过了许可校验，作业交给用户同步服务，神州云合按集团初始化用户：用户与记录都为已同步
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
        assertEquals("2", dynuserStatus(100411L));
        record = newTbyhRecords().get(0);
        assertEquals("2", record.getString("executestatus"));
        assertTrue(record.getString("logdetail").startsWith("工号：U001"));
    }

    @Test
    void runningUsersAreNotRetriedNorModified() {
        ViewDriver running = open(100412L);
        running.operation("dynretry");
        // A running user is refused by name, no record is written and the status stays "1".
        assertEquals("数据同步中，请勿重复提交： 王五", running.getState().texts("error").get(0).trim());
        assertEquals("1", dynuserStatus(100412L));
        assertTrue(newTbyhRecords().isEmpty());

        // Modify fails for a running user but succeeds for a failed one.
        OperationResult modifyRunning = open(100412L).operation("modify");
        assertFalse(modifyRunning.isSuccess());
        OperationResult modifyFailed = open(100411L).operation("modify");
        assertTrue(modifyFailed.isSuccess());

        // 选择用户：只列出还没同步过的用户
        ViewDriver list = open();
        list.operation("synbar");
        ListShowParameter picker = (ListShowParameter) list.getState().getShownForms().get(0);
        assertEquals("bos_usesynrtreelistf7", picker.getFormId());
        // The picker filter keeps only users that have no sync row yet, which in the sample is
        // user 100402.
        assertEquals("id in (100402)", String.valueOf(picker.getListFilterParameter().getFilter()));
    }
}
