/*
 * Covers the history declaration list, whose compare and override actions act on bureau
 * declaration rows in bdtaxr_taxbureau_sbb, and the history download dialog that creates download
 * records and jobs. Compare refuses rows already comparing. Override accepts only diff rows and
 * needs a Yes confirm before it creates the enterprise declaration. The download dialog requires
 * whole months and asks for a confirm when a period was downloaded before. It refuses a period
 * that already has a running download. Each test starts from the checklist sample in a reset
 * store, and status reads single fields back by id.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U10 历史申报数据列表（比对、覆盖）与 U11 历史申报数据下载弹窗
 */
class HistoryPluginsTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/checklist.json"));
    }

    static ViewDriver list(Object... pks) {
        return ViewDriver.list("tsate_declare_history", new HashMap<>(), HistoryListPlugin.class).select(pks).open();
    }

    static String status(long id, String field) {
        // Reads one named field, so each assertion states the field it checks.
        return QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", field, new QFilter[]{new QFilter("id", "=", id)})
                .getString(field);
    }

    @Test
    void compareCallsBureauCompare() {
        ViewDriver driver = list(5100000001L);
        // For row 5100000001 the compare has already finished when the operation returns, so the
        // status can be checked at once.
        driver.operation("comparedata");
        // 企业自己的申报表 210001 与税局数据一致
        assertEquals("same", status(5100000001L, "comparestatus"));
        assertEquals("数据比对中，请稍后刷新界面查看比对结果", driver.getState().texts("success").get(0));
    }

    @Test
    void compareAndOverrideRules() {
        DataStore.loadJson("{\"bdtaxr_taxbureau_sbb\": [{\"id\": 5100000002, \"org\": 5000000001, \"type\": \"zzsybnsr\","
                + " \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\", \"comparestatus\": \"comparing\"},"
                + " {\"id\": 5100000003, \"org\": 5000000001, \"type\": \"zzsybnsr\", \"skssqq\": \"2024-03-01\", \"skssqz\": \"2024-03-31\","
                + " \"comparestatus\": \"diff\", \"convertstatus\": \"undo\"}]}");
        ViewDriver comparing = list(5100000002L);
        comparing.operation("comparedata");
        // A row in the comparing state blocks compare, and since it is not diff the override is
        // refused too. Errors accumulate, so the second one sits at index 1.
        assertTrue(comparing.getState().texts("error").get(0).startsWith("存在比对中的数据，请勿重复操作"));
        comparing.operation("overridedata");
        assertTrue(comparing.getState().texts("error").get(1).startsWith("仅差异比对结果为有差异"));
        assertEquals("comparing", status(5100000002L, "comparestatus"));

        ViewDriver diff = list(5100000003L);
        diff.operation("overridedata");
        // The override runs only after the overrideData confirm is answered Yes. Then
        // convertstatus becomes success and one enterprise declaration exists for that period.
        diff.confirm("overrideData", MessageBoxResult.Yes);
        assertEquals("success", status(5100000003L, "convertstatus"));
        // 覆盖按税局数据新建了企业申报表
        assertEquals(1, QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{new QFilter("skssqq", "=",
                DateUtils.stringToDate("2024-03-01"))}).size());
    }

    static ViewDriver openDownload() {
        ViewDriver parent = list();
        // The parent list inits its filter container with org.name before the download operation
        // opens the dialog as its first child.
        parent.filterContainerInit(new String[]{"org.name"}, null);
        parent.operation("downloadhistory");
        ViewDriver dialog = parent.child(0, HistoryDownloadPlugin.class);
        dialog.open();
        return dialog;
    }

    static DynamicObjectCollection records(String taskType) {
        return QueryServiceHelper.query("tsate_declare_record", "id,org,skssqq,skssqz,type,channel,executestatus",
                new QFilter[]{new QFilter("tasktype.number", "=", taskType)});
    }

    @Test
    void downloadAfterConfirmCreatesRecordAndJob() {
        ViewDriver dialog = openDownload();
        dialog.setValue("startdate", DateUtils.stringToDate("2024-01-01"));
        dialog.setValue("enddate", DateUtils.stringToDate("2024-01-31"));
        // The chosen month already has a direct download, so submit stops at a confirm and nothing
        // is created until Yes is given.
        dialog.click("submit");
        // 该期已下载过：先确认
        assertTrue(dialog.getState().lastConfirm("downloadhistory").getMessage().startsWith("已存在直连下载的记录"));
        assertEquals(0, records("LSXZ").size());
        dialog.confirm("downloadhistory", MessageBoxResult.Yes);

        DynamicObject record = records("LSXZ").get(0);
        assertEquals("1", record.getString("channel"));
        assertEquals("zzsybnsr", record.getString("type"));
        // Channel and type were not set by the test, so they come from the dialog's initial values
        // and the org's data. The record keeps the chosen period end.
        assertEquals("2024-01-31", DateUtils.format(record.getDate("skssqz")));
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("lsxz", params.get("key"));
        assertEquals("1", params.get("supplier"));
        assertEquals("2024-01-01", params.get("skssqq"));
        assertEquals(record.getLong("id"), params.get("recordid"));
        assertEquals("数据下载中，请稍后刷新界面查看申报结果或前往报税任务监控查看进度。",
                ((FormView) dialog.getView().getParentView()).getState().texts("success").get(0));

        // 作业过了许可校验：账无忧（服务商替身服务器）按税局记录给出该期申报数据，写入税局申报表，记录成功
        SupplierServer.local().loadSample("/sample/checklist.json");
        // Runs the job in-process with the queued params. The period data lands in the bureau row,
        // setting its modifytime, and the record reaches status 2.
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
        assertEquals("2", records("LSXZ").get(0).getString("executestatus"));
        assertTrue(status(5100000001L, "modifytime") != null);
    }

    @Test
    void downloadRules() {
        ViewDriver dialog = openDownload();
        dialog.setValue("startdate", DateUtils.stringToDate("2024-01-02"));
        dialog.setValue("enddate", DateUtils.stringToDate("2024-02-29"));
        dialog.click("submit");
        // A start on the second day is refused even though the end is a month end, because both
        // ends must be exact month boundaries.
        assertEquals("税期起止日期请分别选择月份的第一天和最后一天。", dialog.getState().texts("error").get(0));

        // 期初数据走 QCXZ，两个月各一条
        dialog.setValue("declaredatatype", "0");
        dialog.setValue("startdate", DateUtils.stringToDate("2024-04-01"));
        dialog.setValue("enddate", DateUtils.stringToDate("2024-05-31"));
        // With declaredatatype 0, the two whole months give two QCXZ records, one per month, under
        // the job key qcxz.
        dialog.click("submit");
        assertEquals(2, records("QCXZ").size());
        assertEquals("qcxz", ((Map<String, Object>) ServiceRecords.getJobs().get(0).get("params")).get("key"));

        // 同期历史数据下载执行中：不再下发
        DataStore.loadJson("{\"tsate_declare_record\": [{\"id\": 200002, \"org\": 5000000001, \"executestatus\": \"1\","
                + " \"tasktype\": 1489098237402113024, \"type\": \"zzsybnsr\", \"skssqq\": \"2024-06-01\", \"skssqz\": \"2024-06-30\"}]}");
        // A running record for the June period blocks the download, so the job count stays at the
        // two queued earlier.
        ViewDriver again = openDownload();
        again.setValue("startdate", DateUtils.stringToDate("2024-06-01"));
        again.setValue("enddate", DateUtils.stringToDate("2024-06-30"));
        again.click("submit");
        assertTrue(again.getState().texts("error").get(0).endsWith("存在正在下载的任务，请勿重复操作"));
        assertEquals(2, ServiceRecords.getJobs().size());
    }
}
