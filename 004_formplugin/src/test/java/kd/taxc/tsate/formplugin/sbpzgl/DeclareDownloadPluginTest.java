/*
 * Tests the direct-download dialog that opens from the declaration voucher list. It fills in org,
 * channel, voucher type, return type and tax period, then presses OK. A valid request writes one
 * WSPZ task record, dispatches one download job whose parameters come from that record and the
 * org's taxpayer id, closes the dialog and shows success on the parent list. A period that is not
 * a month or a quarter, or a period whose voucher is already archived, is refused before any
 * record or job is created.
 */
package kd.taxc.tsate.formplugin.sbpzgl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U14 直连下载：从申报凭证列表打开，按所选凭证类型建任务记录并派发下载作业
 */
class DeclareDownloadPluginTest {

    /**
     * Primary key of the declaration voucher task type in the sample data, passed as the
     * multi-select tasktype value.
     */
    private static final long WSPZ_ID = 1474510267038692352L;

    /**
     * The parent list is kept in a field so that tests can read the success message it shows after
     * the dialog closes.
     */
    private ViewDriver parent;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    /** 在凭证列表点“直连下载”，在弹出的界面上选组织、账无忧渠道、申报凭证、增值税一般纳税人与所属期，点确定 */
    ViewDriver download(String skssqq, String skssqz) {
        parent = ViewDriver.list("tsate_sbpz_admin", new HashMap<>(), SbpzDownloadPlugin.class).open();
        // The zlxz operation on the parent opens the dialog, which child(0) then drives with its
        // own plugin.
        parent.operation("zlxz");
        ViewDriver dialog = parent.child(0, DeclareDownloadPlugin.class).open();
        // The channel (1), the voucher type and the return type are fixed, so only the tax period
        // varies between tests.
        dialog.setValue("org", 100001L).setValue("declarechannel", 1L).setValue("tasktype", new Object[]{WSPZ_ID}).setValue("declaretype", "zzsybnsr")
                .setValue("skssqq", skssqq).setValue("skssqz", skssqz);
        return dialog.click("btnok");
    }

    static int wspzRecords() {
        return QueryServiceHelper.query("tsate_declare_record", "id",
                new QFilter[]{new QFilter("executetype", "=", "WSPZ")}).size();
    }

    @Test
    @SuppressWarnings("unchecked")
    void okCreatesRecordAndJobAndCloses() {
        ViewDriver dialog = download("2024-11-01", "2024-11-30");

        assertEquals(1, ServiceRecords.getJobs().size());
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("wspz", params.get("key"));
        // The supplier parameter is the chosen declarechannel 1 as a string.
        assertEquals("1", params.get("supplier"));
        assertEquals("6", params.get("voucherType"));
        assertEquals("zzsybnsr", params.get("declareTypeNumber"));
        // The filing period is the month after the period end: 2024-11-01..2024-11-30 gives sbqj
        // "2024-12" in the job and 2024-12-01 on the record.
        assertEquals("2024-12", params.get("sbqj"));
        assertEquals("91110000TEST00001X", params.get("nsrsbh"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record",
                "executetype,executestatus,channel,declarechannel,type,skssqq,sbqj",
                new QFilter[]{new QFilter("id", "=", params.get("recordid"))});
        assertEquals("WSPZ", record.getString("executetype"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals(1L, record.getLong("declarechannel"));
        assertEquals("zzsybnsr", record.getString("type"));
        assertEquals("2024-12-01", DateUtils.format(record.getDate("sbqj")));
        // OK must both close the dialog and show the success message on the parent list.
        assertTrue(dialog.getState().isClosed());
        assertEquals("申报凭证下载任务提交成功。", parent.getState().texts("success").get(0));
    }

    @Test
    void wrongPeriodOrArchivedVoucherBlocksDownload() {
        // 增值税一般纳税人只能按月或按季下载
        ViewDriver year = download("2024-01-01", "2024-12-31");
        // A full calendar year is refused for this return type, which allows only monthly or
        // quarterly periods.
        assertTrue(year.getState().texts("error").get(0).startsWith("所属税期需为"));
        // 同一所属期的申报凭证已归档
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        voucher.set("name", "申报凭证");
        voucher.set("org", 100001L);
        voucher.set("declaretype", "zzsybnsr");
        voucher.set("isarchive", "1");
        voucher.set("skssqq", DateUtils.stringToDate("2024-11-01", "yyyy-MM-dd"));
        voucher.set("skssqz", DateUtils.stringToDate("2024-11-30", "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        ViewDriver archived = download("2024-11-01", "2024-11-30");
        assertTrue(archived.getState().texts("error").get(0).contains("数据且已归档"));
        // Neither refusal may leave a WSPZ record or a job.
        assertEquals(0, wspzRecords());
        assertTrue(ServiceRecords.getJobs().isEmpty());
    }
}
