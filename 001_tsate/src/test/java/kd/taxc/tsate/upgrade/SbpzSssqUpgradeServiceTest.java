/*
 * Runs SbpzSssqUpgradeService.afterExecuteSqlWithResult over the records sample plus two vouchers
 * added by the test. It then reads each voucher's skssqq and skssqz back as "start~end" text. The
 * expected values show what the upgrade does. Vouchers without a period get a whole-month period
 * derived from sbqj, and for some data sources that month is moved back one month. A voucher that
 * already has a start date is left untouched.
 */
package kd.taxc.tsate.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.util.DateUtils;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * G1 申报凭证所属税期升级：按申报期间补税款所属期，神州云合等渠道下载的凭证前移一个月
 */
class SbpzSssqUpgradeServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    /**
     * Returns null when skssqq is empty. Otherwise both dates are formatted with DateUtils.format
     * and joined with ~, for example "2024-03-01~2024-03-31".
     */
    static String period(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("tsate_sbpz_admin", "skssqq,skssqz",
                new QFilter[]{new QFilter("id", "=", id)});
        return row.getDate("skssqq") == null ? null
                : DateUtils.format(row.getDate("skssqq")) + "~" + DateUtils.format(row.getDate("skssqz"));
    }

    /**
     * Saves a qysdsjb voucher for org 100001 and returns the generated id. A null skssqq leaves
     * the period empty, so the upgrade has to fill it.
     */
    static long voucher(String sbqj, String datasource, String skssqq) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("tsate_sbpz_admin");
        row.set("org", 100001L);
        row.set("declaretype", "qysdsjb");
        row.set("datasource", datasource);
        row.set("sbqj", DateUtils.stringToDate(sbqj, "yyyy-MM-dd"));
        row.set("skssqq", skssqq == null ? null : DateUtils.stringToDate(skssqq, "yyyy-MM-dd"));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    @Test
    void periodsAreFilledAndSzyhDownloadsMoveBackAMonth() {
        long uploaded = voucher("2024-03-15", "0", null);
        long done = voucher("2024-03-15", "1", "2023-01-01");

        // Only the "taxc" argument is given; the other three are null.
        UpgradeResult result = new SbpzSssqUpgradeService().afterExecuteSqlWithResult(null, null, "taxc", null);

        assertTrue(result.isSuccess());
        // 账无忧下载的：所属期即申报期间所在月
        assertEquals("2024-02-01~2024-02-29", period(100301L));
        // 神州云合下载的：前移一个月
        assertEquals("2024-02-01~2024-02-29", period(100302L));
        // 手工上传的不前移；已有所属期的不动
        assertEquals("2024-03-01~2024-03-31", period(uploaded));
        // This voucher already had skssqq 2023-01-01. Its skssqz stays null, which shows that rows
        // with a start date are skipped rather than completed.
        assertNull(QueryServiceHelper.queryOne("tsate_sbpz_admin", "skssqz",
                new QFilter[]{new QFilter("id", "=", done)}).getDate("skssqz"));
    }
}
