/*
 * Checks three scheduled download tasks: declaration matters, tax-type verification and credit
 * level. Each doExecute picks the organisations that match its channel, writes one declare record
 * under its task-type number and hands the download to the supplier server loaded in setUp. The
 * record status shows whether the result was saved at once or is collected later, as the
 * verification list refresh does. execute runs a licence check before that work, and the last test
 * shows it stops all three tasks before they write a record.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.formplugin.verification.VerificationListPlugin;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * T4 申报事项下载、T5 税费种核定信息下载、T6 信用等级下载：按渠道挑组织、建任务记录、经渠道发到服务商替身服务器
 */
class DownloadTasksTest {

    @BeforeEach
    void setUp() {
        // The store and the service log are emptied before the sample is loaded, so each test
        // starts from the same rows and sees no jobs left by an earlier test.
        DataStore.reset();
        ServiceRecords.clear();
        SupplierServer.local().loadSample("/sample/checklist.json");
    }

    /**
     * Leaves out record 200001, which is already there, so the counts cover only records the task
     * under test created; an empty collection means the task created none.
     */
    static DynamicObjectCollection records(String taskType) {
        return QueryServiceHelper.query("tsate_declare_record", "id,org,channel,executestatus,logdetail,detaillog",
                new QFilter[]{new QFilter("tasktype.number", "=", taskType), new QFilter("id", "!=", 200001L)});
    }

    @Test
    void checklistTaskOnlyForGxsjOrgsSavesBureauMatters() {
        // doExecute is called directly so the task skips the licence check that execute runs (see
        // licenceCheckStopsScheduledRuns).
        new SbsxDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        DynamicObjectCollection records = records("SBSXXZ");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(5000000001L, record.getLong("org"));
        assertEquals("6", record.getString("channel"));
        // The record is already at status "2" after doExecute, while the verification task below
        // stays at "1" until the list refresh collects its result.
        assertEquals("2", record.getString("executestatus"));
        // 税局的当期申报事项：增值税按月，上月未申报
        DynamicObject matter = QueryServiceHelper.queryOne("tsate_checklist_group", "checklist.sbsx,checklist.sbzt",
                new QFilter[]{new QFilter("id", "!=", 230001L)});
        // Row 230001 is left out of the query above, so queryOne returns the matter this task
        // saved.
        assertEquals("增值税申报", matter.getString("checklist.sbsx"));
        assertEquals("0", matter.getString("checklist.sbzt"));
    }

    @Test
    void verificationTaskOnlyForSzyhOrYzfOrgsAndTheRefreshSavesTheBureausItems() {
        new SzhdxxDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        DynamicObject record = records("SFZHDXX").get(0);
        assertEquals(5000000002L, record.getLong("org"));
        assertEquals("3", record.getString("channel"));
        // Status "1" means the result has not been collected yet; the list refresh below is what
        // moves it to "2".
        assertEquals("1", record.getString("executestatus"));
        // 核定列表的刷新按采集任务号取结果：税局登记的增值税（商业、按月）替换组织原有的核定结果
        ViewDriver.list("tsate_taxtype_verify", new HashMap<>(), VerificationListPlugin.class).open().itemClick("tblrefresh");
        assertEquals("2", records("SFZHDXX").get(0).getString("executestatus"));
        DynamicObject verify = QueryServiceHelper.queryOne("tsate_taxtype_verify", "id,zspm,taxlimit",
                new QFilter[]{new QFilter("org", "=", 5000000002L)});
        assertEquals(250001L, verify.getLong("zspm"));
        assertEquals("month", verify.getString("taxlimit"));
    }

    @Test
    void creditLevelTaskYearsParameter() {
        // downloadyears "2" asks for two evaluation years counted back from last year; a run
        // during 2025 would fetch 2024 and 2023, one row each.
        new CreditLevelDownLoadTask().doExecute(RequestContext.get(), Collections.singletonMap("downloadyears", "2"));
        DynamicObjectCollection records = records("XYDJXZ");
        assertEquals(1, records.size());
        assertEquals("6", records.get(0).getString("channel"));
        assertEquals("2", records.get(0).getString("executestatus"));
        // 从上一年起往前取两个年度，各存一行税局的评价结果
        int lastYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1;
        assertEquals(2, QueryServiceHelper.query("tsate_credit_level_list", "id", new QFilter[]{new QFilter("evaluationyear", "in",
                new String[]{String.valueOf(lastYear), String.valueOf(lastYear - 1)})}).size());

        // With "0" years no new record is written, so the count stays at the one from the first
        // run.
        new CreditLevelDownLoadTask().doExecute(RequestContext.get(), Collections.singletonMap("downloadyears", "0"));
        assertEquals(1, records("XYDJXZ").size());
        // A value that does not parse as an integer makes the task throw KDException before any
        // record is created.
        KDException error = assertThrows(KDException.class, () -> new CreditLevelDownLoadTask()
                .doExecute(RequestContext.get(), Collections.singletonMap("downloadyears", "x")));
        assertTrue(error.getMessage().contains("请输入参数类型为整数"));
    }

    @Test
    void licenceCheckStopsScheduledRuns() {
        Map<String, Object> params = new HashMap<>();
        params.put("downloadyears", "1");
        // execute goes through the licence check; downloadyears is only read by the credit-level
        // task.
        new SbsxDownloadTask().execute(RequestContext.get(), params);
        new SzhdxxDownloadTask().execute(RequestContext.get(), params);
        new CreditLevelDownLoadTask().execute(RequestContext.get(), params);
        // Only the row that was already in the store remains, so none of the three runs added a
        // record.
        assertEquals(1, QueryServiceHelper.query("tsate_declare_record", "id", null).size());
    }
}
