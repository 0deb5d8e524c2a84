/*
 * Exercises the tax bureau login verification action on the declare config list. Running sjyz on a
 * selected config creates an SJYZ execution record, marks the config as verifying and queues one
 * DirectDeclareTask job. The job's parameters then drive the verification itself. The open, row
 * and onlyJobParams helpers all read the DataStore and ServiceRecords state that setUp resets, so
 * each test sees only its own records and jobs. The second test covers the guards: no selection, a
 * config already verifying, and the refresh path that queues a query job for an existing record.
 */
package kd.taxc.tsate.formplugin.baseinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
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
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U4 申报属性配置列表：税局登录验证（账无忧）
 */
class DeclareInfoConfigListPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    /**
     * The keys are selected before open, so the plugin sees them when the list is shown. Calling
     * it with no keys gives an empty selection.
     */
    static ViewDriver open(Object... pks) {
        ViewDriver driver = ViewDriver.list("tsate_declare_config", new HashMap<>(), DeclareInfoConfigListPlugin.class);
        driver.select(pks);
        return driver.open();
    }

    static DynamicObject row(String entity, String fields, Object id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> onlyJobParams() {
        assertEquals(1, ServiceRecords.getJobs().size());
        // Fails unless exactly one job was queued, then returns that job's params map through an
        // unchecked cast.
        return (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
    }

    @Test
    void verifyCreatesSjyzRecordAndJobThatPassesAtZwy() {
        ViewDriver driver = open(100101L);
        driver.operation("sjyz");

        // Value 3 is the state the list writes while verification runs. The second test saves the
        // same value to block a repeat.
        assertEquals("3", row("tsate_declare_config", "validatestatus", 100101L).getString("validatestatus"));
        Map<String, Object> params = onlyJobParams();
        Long recordId = (Long) params.get("recordid");
        DynamicObject record = row("tsate_declare_record", "executetype,executestatus,channel,org", recordId);
        assertEquals("SJYZ", record.getString("executetype"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals("1", record.getString("channel"));
        assertEquals("verify", params.get("key"));
        assertEquals("1", params.get("supplier"));
        assertEquals("zzsybnsr", params.get("type"));
        assertEquals("91110000TEST00001X", params.get("nsrsbh"));
        // The expected period is the whole month before today, built the same way here so the test
        // passes on any run date. It runs from the first to the last day of that month, formatted
        // as yyyy-MM-dd.
        Date lastMonth = DateUtils.addMonth(new Date(), -1);
        assertEquals(DateUtils.format(DateUtils.getFirstDateOfMonth(lastMonth), "yyyy-MM-dd"), params.get("skssqq"));
        assertEquals(DateUtils.format(DateUtils.getLastDateOfMonth(lastMonth), "yyyy-MM-dd"), params.get("skssqz"));
        assertTrue(driver.getState().texts("success").get(0).startsWith("验证中"));

        // 过了许可校验，作业把验证发到账无忧（服务商替身服务器）：登录与税局记录一致，任务成功、配置为验证通过
        SupplierServer.local().loadSample("/sample/records.json");
        // Runs the queued job in-process with the same params. Afterwards the record has moved
        // from 1 to 2 and the config from 3 to 1.
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
        assertEquals("2", row("tsate_declare_record", "executestatus", recordId).getString("executestatus"));
        assertEquals("1", row("tsate_declare_config", "validatestatus", 100101L).getString("validatestatus"));
    }

    @Test
    void verifyNeedsSelectionAndIsNotRepeatedWhileRunning() {
        ViewDriver none = open();
        none.operation("sjyz");
        assertEquals("请先选择需要执行的记录", none.getState().texts("tip").get(0));

        DynamicObject config = BusinessDataServiceHelper.loadSingle(100101L, "tsate_declare_config");
        config.set("validatestatus", "3");
        // Saving validatestatus 3 puts the config in the verifying state, which the next sjyz must
        // refuse.
        SaveServiceHelper.save(new DynamicObject[]{config});
        ViewDriver running = open(100101L);
        running.operation("sjyz");
        assertTrue(running.getState().texts("tip").get(0).startsWith("选择的记录都在验证中"));
        assertTrue(ServiceRecords.getJobs().isEmpty());
        // Only the single SJYZ record already in the sample remains, so the refused run created no
        // record.
        assertEquals(1, QueryServiceHelper.query("tsate_declare_record", "id",
                new QFilter[]{new QFilter("executetype", "=", "SJYZ")}).size());

        // 刷新：验证中的配置，对本月执行中的 SJYZ 记录发查询作业
        open().itemClick("tblrefresh");
        Map<String, Object> params = onlyJobParams();
        // The refresh reuses the existing record 100202 instead of creating one, and isQuery flags
        // the job as a status query. formPkId carries the config id so the result can be written
        // back to it.
        assertEquals(100202L, params.get("recordid"));
        assertEquals(Boolean.TRUE, params.get("isQuery"));
        assertEquals("verify", params.get("key"));
        assertEquals(100101L, params.get("formPkId"));
    }
}
