/*
 * Covers the credit level list's two-step flow of comparedata then updatetaxmaininfo, and the
 * credit level download dialog opened from that list. The compare writes comparestatus and
 * updatestatus on each selected row, and the update only accepts rows the compare marked as
 * different. The download dialog turns a year range into one job whose downLoadYears lists each
 * calendar year. It refuses to start while a download record is running or when the org has no
 * taxpayer number. Each test starts from the checklist sample in a reset DataStore.
 */
package kd.taxc.tsate.formplugin.creditlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U8 纳税信用等级列表（差异比对、更新纳税主体）与 U9 信用等级下载弹窗
 */
class TaxCreditLevelPluginsTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/checklist.json"));
    }

    static ViewDriver list(Object... pks) {
        // The keys are selected before open. With no keys, every operation sees an empty
        // selection.
        return ViewDriver.list("tsate_credit_level_list", new HashMap<>(), TaxCreditLevelListPlugin.class).select(pks).open();
    }

    static DynamicObject credit(long id) {
        return QueryServiceHelper.queryOne("tsate_credit_level_list", "comparestatus,updatestatus,comparemsg",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void compareThenUpdateWritesTaxMainCredit() {
        ViewDriver driver = list(130001L);
        // Row 130001 differs from tax main 120001, so the compare sets diff and leaves the update
        // as undo, the state the update step needs.
        driver.operation("comparedata");
        assertEquals("diff", credit(130001L).getString("comparestatus"));
        assertEquals("undo", credit(130001L).getString("updatestatus"));
        // The update copies the row's year and level into the tax main's credit entry, here 2023
        // and A, and sets updatestatus to updated.
        driver.operation("updatetaxmaininfo");
        assertEquals("updated", credit(130001L).getString("updatestatus"));
        assertEquals(Arrays.asList("差异比对完成。", "数据更新完成。"), driver.getState().texts("success"));
        DynamicObjectCollection rows = QueryServiceHelper.query("tctb_tax_main",
                "creditentryentity.year,creditentryentity.creditlevel", new QFilter[]{new QFilter("id", "=", 120001L)});
        assertEquals(2023, rows.get(0).getInt("creditentryentity.year"));
        assertEquals("A", rows.get(0).getString("creditentryentity.creditlevel"));
    }

    @Test
    void compareAndUpdateRulesAndResultMapping() {
        // 纳税主体已有相同等级：一致、无需更新；组织无纳税主体：比对失败并记下原因
        DataStore.loadJson("{\"tctb_tax_main\": [{\"id\": 120001, \"number\": \"ORG01\", \"orgid\": 5000000001, \"taxoffice\": 140001,"
                + " \"creditentryentity\": [{\"year\": 2023, \"creditlevel\": \"A\", \"ratingscore\": \"95\"}]}],"
                + " \"bos_org\": [{\"id\": 5000000003, \"number\": \"ORG03\", \"name\": \"无主体公司\"}],"
                + " \"tsate_credit_level_list\": [{\"id\": 130002, \"org\": 5000000003, \"evaluationyear\": \"2023\", \"evaluationlevel\": \"B\","
                + " \"comparestatus\": \"fail\", \"updatestatus\": \"undo\"},"
                + " {\"id\": 130003, \"org\": 5000000001, \"evaluationyear\": \"2022\", \"comparestatus\": \"same\", \"updatestatus\": \"without\"}]}");
        // Tax main 120001 now already holds 2023 and A, so row 130001 compares as same with update
        // without. Row 130002 belongs to an org with no tax main, so it fails with a message
        // naming the tax main.
        ViewDriver driver = list(130001L, 130002L);
        driver.operation("comparedata");
        assertEquals("same", credit(130001L).getString("comparestatus"));
        assertEquals("without", credit(130001L).getString("updatestatus"));
        assertEquals("fail", credit(130002L).getString("comparestatus"));
        assertTrue(credit(130002L).getString("comparemsg").contains("纳税主体"));

        // 已比对一致的不能再比对，也不能更新
        ViewDriver again = list(130003L);
        // Row 130003 is already same. The compare is refused because only unchecked or failed rows
        // qualify, and the update is refused because only diff rows qualify. The two errors arrive
        // in call order.
        again.operation("comparedata");
        again.operation("updatetaxmaininfo");
        List<String> errors = again.getState().texts("error");
        assertTrue(errors.get(0).contains("只有勾选差异比对结果为未比对或比对失败"));
        assertTrue(errors.get(1).contains("只有勾选差异比对结果为有差异"));
        // The unchanged status shows that the refused compare wrote nothing.
        assertEquals("same", credit(130003L).getString("comparestatus"));

        ViewDriver none = list();
        none.operation("comparedata");
        assertEquals("请选择要执行的数据。", none.getState().texts("tip").get(0));
    }

    static ViewDriver openDownload() {
        // The parent list inits its filter container with org.name before the download operation
        // opens the dialog from it.
        ViewDriver parent = ViewDriver.list("tsate_credit_level_list", new HashMap<>(), TaxCreditLevelListPlugin.class).open();
        parent.filterContainerInit(new String[]{"org.name"}, null);
        parent.operation("download");
        // child(0, ...) binds the first view opened by the parent to TaxCreditLevelFormPlugin, and
        // the dialog has to be opened before it can take clicks.
        ViewDriver dialog = parent.child(0, TaxCreditLevelFormPlugin.class);
        dialog.open();
        return dialog;
    }

    @Test
    void downloadDialogCreatesRecordAndDispatchesJob() {
        ViewDriver dialog = openDownload();
        // With its initial values, the dialog creates one running XYDJXZ record on channel 6 and
        // one job for that record.
        dialog.click("btnok");

        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record",
                "id,org,executestatus,tasktype.number,channel", new QFilter[]{new QFilter("executetype", "=", "XYDJXZ")});
        assertEquals(5000000001L, record.getLong("org"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals("XYDJXZ", record.getString("tasktype.number"));
        assertEquals("6", record.getString("channel"));
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("xydjxz", params.get("key"));
        assertEquals("6", params.get("supplier"));
        assertEquals("91450100MA5KTEST01", params.get("nsrsbh"));
        assertEquals(record.getLong("id"), params.get("recordid"));
        // The default range is last year alone, computed the same way here so the check does not
        // depend on the run date.
        String lastYear = DateUtils.format(DateUtils.addYear(new java.util.Date(), -1), "yyyy");
        assertEquals(Arrays.asList(lastYear), params.get("downLoadYears"));
        // On success the dialog closes, and the message appears on the parent list rather than on
        // the dialog.
        assertTrue(dialog.getState().isClosed());
        assertTrue(((FormView) dialog.getView().getParentView()).getState().texts("success").get(0).startsWith("纳税人信用等级下载中"));
    }

    @Test
    void downloadDialogRules() {
        ViewDriver dialog = openDownload();
        dialog.setValue("beginyear", DateUtils.stringToDate("2023-06-01"));
        dialog.setValue("endyear", DateUtils.stringToDate("2022-06-01"));
        // A begin year after the end year is refused before any record or job is made.
        dialog.click("btnok");
        assertEquals("评价年度起大于评价年度止，请调整", dialog.getState().texts("error").get(0));

        // 年度区间逐年下发，按日历年取年度（年末几天也不会算成下一年）
        dialog.setValue("beginyear", DateUtils.stringToDate("2023-12-31"));
        dialog.setValue("endyear", DateUtils.stringToDate("2025-06-01"));
        // A begin date on the last day of a year still counts as that year, so the range yields
        // three years in a single job.
        dialog.click("btnok");
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals(Arrays.asList("2023", "2024", "2025"), params.get("downLoadYears"));

        // 已有执行中的信用等级下载：不再下发
        ViewDriver second = openDownload();
        // The first download's record is still running, so the second dialog adds no job and the
        // count stays at 1.
        second.click("btnok");
        assertEquals(1, ServiceRecords.getJobs().size());
        assertTrue(second.getState().texts("message").get(0).contains("1个税务组织的纳税人信用等级信息正在下载中"));

        // 组织没有纳税人识别号
        DeleteServiceHelper.delete("tsate_declare_record", new QFilter[]{new QFilter("executetype", "=", "XYDJXZ")});
        // With the running record removed, the org is reloaded as a tax org row with no taxpayer
        // number, which must stop the dialog with that error.
        DataStore.loadJson("{\"bastax_taxorg\": [{\"id\": 5000000001, \"number\": \"ORG01\", \"org\": 5000000001,"
                + " \"istaxpayer\": true, \"status\": \"1\"}]}");
        ViewDriver noTaxNo = openDownload();
        noTaxNo.click("btnok");
        assertEquals("选择的组织不存在纳税人识别号，无法进行信用等级下载", noTaxNo.getState().texts("error").get(0));
    }
}
