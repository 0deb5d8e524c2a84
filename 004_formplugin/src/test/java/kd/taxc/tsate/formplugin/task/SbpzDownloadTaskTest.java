/*
 * Checks the voucher and return-file download tasks. Each finds this month's declared returns,
 * writes a declare record per return and channel, and sends the download to the channel;
 * executetype WSPZ or SBBFILE tells the two kinds of record apart. A return is skipped when a
 * voucher of the same name, period and declare type was already created this month. A return is
 * also skipped when its channel configuration is disabled. execute is shown to stop at the licence
 * check, so the working tests call doExecute.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * T2 申报凭证下载任务、T3 申报表文件下载任务：本月已申报的申报表，按渠道建任务记录并把下载发给渠道
 */
class SbpzDownloadTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    /**
     * Selects records by executetype and returns all the fields the tests assert on, including
     * logdetail for failure messages.
     */
    static DynamicObjectCollection records(String executeType) {
        return QueryServiceHelper.query("tsate_declare_record", "org,executestatus,channel,type,skssqq,skssqz,logdetail",
                new QFilter[]{new QFilter("executetype", "=", executeType)});
    }

    /** 本月已下载的同一所属期、同一申报类型的凭证 */
    static void downloaded(String name) {
        // The voucher is built to match the sample return (org 100001, type zzsybnsr, period
        // 2024-11-01 to 2024-11-30), so the tasks treat that return as already downloaded.
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        voucher.set("name", name);
        voucher.set("org", 100001L);
        voucher.set("datasource", "1");
        voucher.set("declaretype", "zzsybnsr");
        // A createtime of now places the voucher in the current month, which is the window the
        // skip check uses.
        voucher.set("createtime", new Date());
        voucher.set("skssqq", DateUtils.stringToDate("2024-11-01", "yyyy-MM-dd"));
        voucher.set("skssqz", DateUtils.stringToDate("2024-11-30", "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{voucher});
    }

    @Test
    void paidReturnOfThisMonthGetsVoucherFromZwy() {
        // The supplier server is loaded with the same sample as the store, so its records line up
        // with the declared return.
        SupplierServer.local().loadSample("/sample/records.json");
        // 平台启动时止于许可校验
        new SbpzDownloadTask().execute(RequestContext.get(), new HashMap<>());
        assertTrue(records("WSPZ").isEmpty());

        new SbpzDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        DynamicObjectCollection records = records("WSPZ");
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(100001L, record.getLong("org"));
        assertEquals("1", record.getString("channel"));
        assertEquals("zzsybnsr", record.getString("type"));
        assertEquals("2024-11-01", DateUtils.format(record.getDate("skssqq")));
        // 账无忧（服务商替身服务器）按税局的缴款记录给出完税证明，凭证存为申报凭证
        assertEquals("2", record.getString("executestatus"), record.getString("logdetail"));
        // Two vouchers come from the sample, so a third one means the download was saved.
        assertEquals(3, QueryServiceHelper.query("tsate_sbpz_admin", "id", new QFilter[0]).size()); // 样例已有两张
    }

    @Test
    void declaredReturnOfThisMonthGetsReturnFileFromZwy() {
        SupplierServer.local().loadSample("/sample/records.json");
        new SbbfileDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        DynamicObjectCollection records = records("SBBFILE");
        assertEquals(1, records.size());
        assertEquals("1", records.get(0).getString("channel"));
        assertEquals("zzsybnsr", records.get(0).getString("type"));
        assertEquals("2", records.get(0).getString("executestatus"), records.get(0).getString("logdetail"));
    }

    @Test
    void alreadyDownloadedOrUnconfiguredReturnsAreSkipped() {
        // Both names are saved because each task checks only for the voucher named after its own
        // kind of download.
        downloaded("申报凭证");
        downloaded("申报表文件");
        new SbpzDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        new SbbfileDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        assertTrue(records("WSPZ").isEmpty());
        assertTrue(records("SBBFILE").isEmpty());

        // The store is reset to drop the vouchers added above, so the only remaining reason to
        // skip is the disabled channel config 100061.
        DataStore.reset();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
        DynamicObject config = BusinessDataServiceHelper.loadSingle(100061L, "tsate_declare_channel");
        config.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{config});
        new SbpzDownloadTask().doExecute(RequestContext.get(), new HashMap<>());
        assertTrue(records("WSPZ").isEmpty());
    }
}
