/*
 * Tests the original one-click filing list plugin against a sample return set filtered by tax
 * authority and return type. The tests check the status rules for direct filing, payment, voiding,
 * status sync, scheduled payment and offline confirmation. On success they verify the side
 * effects: the return fields, the task records written per return, the jobs dispatched, and the
 * status-change events. When a rule refuses an action, assertError checks that no confirmation box
 * appears and that no job or event is recorded.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.store.Values;
import standin.view.ViewDriver;

/**
 * U1 一键报税列表：直连申报、缴款、作废、同步状态与线下确认的规则
 */
class TaxTsateDeclareListPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        // Every test starts from the same sample, so return 500001 begins as "editing" with tax
        // due and 500002 begins as a declared direct filing.
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /** 按浙江税务局与增值税一般纳税人过滤（账无忧渠道）打开列表 */
    static ViewDriver open(String taxOrgan, Object... pks) {
        // Both control filters are needed: the return type zzsybnsr and the tax authority id
        // together pick the channel whose buttons and rules apply.
        ViewDriver driver = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareListPlugin.class)
                .controlFilter("type", "zzsybnsr").controlFilter("taxauthority.id", taxOrgan);
        driver.select(pks);
        return driver.open();
    }

    static ViewDriver open(Object... pks) {
        // The no-organ overload uses the tax authority of the default channel, so most tests share
        // one channel setup.
        return open("1010868748401298555", pks);
    }

    /**
     * Reads the five declaration and payment fields that the rule tests inspect after each action.
     */
    static DynamicObject declare(long id) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus,declaretype,paystatus,paytype,paydate",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    static DynamicObjectCollection records(String sbbid) {
        // Returns every task record for one return, keyed by the return id as a string, in the
        // order the tests expect them to have been written.
        return QueryServiceHelper.query("tsate_declare_record", "id,executestatus,tasktype.number,channel",
                new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }

    @Test
    void directDeclareConfirmedSubmitsReturnAndDispatchesJob() {
        ViewDriver driver = open(500001L);
        driver.operation("directdeclare");
        // The confirmation message must quote the tax due of 500001 as "1200.00" before anything
        // is submitted.
        assertTrue(driver.getState().lastConfirm("directdeclare").getMessage().contains("1200.00"));
        driver.confirm("directdeclare", MessageBoxResult.Yes);

        // A Yes answer marks the return submitted with declaretype "1" (direct) and writes a ZLSB
        // record that is executing ("1") on channel "1".
        assertEquals("submitted", declare(500001L).getString("declarestatus"));
        assertEquals("1", declare(500001L).getString("declaretype"));
        DynamicObject record = records("500001").get(0);
        assertEquals("ZLSB", record.getString("tasktype.number"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals("1", record.getString("channel"));
        List<Map<String, Object>> jobs = ServiceRecords.getJobs();
        assertEquals(1, jobs.size());
        assertEquals("kd.taxc.tsate.formplugin.task.DirectDeclareTask", jobs.get(0).get("taskClassname"));
        Map<String, Object> params = (Map<String, Object>) jobs.get(0).get("params");
        assertEquals("directdeclare", params.get("key"));
        // The job carries the new record id as recordid, so the task can update that record when
        // it finishes.
        assertEquals(record.getLong("id"), params.get("recordid"));
        // One event is published whose JSON payload records the new status "submitted".
        assertTrue(String.valueOf(ServiceRecords.getEvents().get(0).get("payload")).contains("\"newStatus\":\"submitted\""));
        assertTrue(driver.getState().texts("success").get(0).startsWith("申报中"));
    }

    @Test
    void cancelledConfirmChangesNothing() {
        ViewDriver driver = open(500001L);
        driver.operation("directdeclare");
        driver.confirm("directdeclare", MessageBoxResult.Cancel);
        assertEquals("editing", declare(500001L).getString("declarestatus"));
        // Cancel must leave the return untouched: no record, no job, and status still "editing".
        assertTrue(records("500001").isEmpty());
        assertTrue(ServiceRecords.getJobs().isEmpty());
    }

    @Test
    void filingAndPaymentRulesRefuseWrongStatuses() {
        // 已申报的不能再发送申报；未申报的不能发送缴款、作废、同步作废状态
        assertError(open(500002L), "directdeclare", "只有申报状态未申报或申报失败可发送申报");
        assertError(open(500001L), "fastpay", "只有申报状态为申报成功可发送缴款");
        assertError(open(500001L), "undo", "仅申报状态为申报成功且缴款状态为");
        // Status sync is refused for 500001 because it is neither a successful declaration nor a
        // direct filing.
        ViewDriver sync = open(500001L).itemClick("refreshstatus");
        assertTrue(sync.getState().texts("error").get(0).startsWith("仅申报状态为成功且申报方式为直连申报的"));
        // 预约缴款日期已过的不能发送申报
        DynamicObject row = BusinessDataServiceHelper.loadSingle(500001L, "tcvat_nsrxx");
        row.set("paytype", "2");
        row.set("paydate", Values.toDate("now-2d"));
        SaveServiceHelper.save(new DynamicObject[]{row});
        assertError(open(500001L), "directdeclare", "直连申报日期不能大于预约缴款日期");
        // 直连申报的不能线下取消申报
        assertError(open(500002L), "cancelapply", "只有申报方式为手工申报可取消申报");
        // None of the refused operations above may leave a job or an event behind.
        assertTrue(ServiceRecords.getJobs().isEmpty());
        assertTrue(ServiceRecords.getEvents().isEmpty());
    }

    /**
     * Each refusal must appear as an error text and never as a confirmation box, and the state
     * summary is printed if the message does not match.
     */
    private static void assertError(ViewDriver driver, String operation, String text) {
        driver.operation(operation);
        assertTrue(driver.getState().getConfirms().isEmpty(), operation);
        assertTrue(driver.getState().texts("error").get(0).startsWith(text), driver.getState().summary());
    }

    @Test
    void syncStatusAndUndoDispatchQueryAndVoidJobs() {
        // The sync and the void each write their own record, so 500002 ends up with TBZT first and
        // SBZF second.
        open(500002L).itemClick("refreshstatus");
        ViewDriver driver = open(500002L);
        driver.operation("undo");
        driver.confirm("undo", MessageBoxResult.Yes);

        DynamicObjectCollection records = records("500002");
        assertEquals(2, records.size());
        assertEquals("TBZT", records.get(0).getString("tasktype.number"));
        assertEquals("SBZF", records.get(1).getString("tasktype.number"));
        List<Map<String, Object>> jobs = ServiceRecords.getJobs();
        Map<String, Object> tbzt = (Map<String, Object>) jobs.get(0).get("params");
        assertEquals("tbzt", tbzt.get("key"));
        // The sync job is sent as a query (isQuery true), and the region parameter sbdq comes from
        // the channel's tax authority.
        assertEquals(Boolean.TRUE, tbzt.get("isQuery"));
        assertEquals("zhejiang", tbzt.get("sbdq"));
        assertEquals("undo", ((Map<String, Object>) jobs.get(1).get("params")).get("key"));
        // 作废只下发任务，申报状态由渠道结果回写
        assertEquals("declared", declare(500002L).getString("declarestatus"));
    }

    @Test
    void manualDeclareWithoutTaxDueNeedsNoPaymentAndCancelRestores() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(500001L, "tcvat_nsrxx");
        // With zero tax due (bqybtse), manual declaration sets paystatus to "nopay", and
        // cancelling restores it to "unpaid".
        row.set("bqybtse", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{row});
        open(500001L).operation("apply");
        assertEquals("declared", declare(500001L).getString("declarestatus"));
        assertEquals("0", declare(500001L).getString("declaretype"));
        assertEquals("nopay", declare(500001L).getString("paystatus"));

        open(500001L).operation("cancelapply");
        assertEquals("editing", declare(500001L).getString("declarestatus"));
        assertEquals("unpaid", declare(500001L).getString("paystatus"));
        // Two events are expected, one from apply and one from cancelapply.
        assertEquals(2, ServiceRecords.getEvents().size());
    }

    @Test
    void scheduledPayDateAndItsCancellation() {
        ViewDriver driver = open(500001L);
        driver.operation("yyjk");
        assertEquals("tsate_paydate_confirm", driver.getState().getShownForms().get(0).getFormId());
        // Closing the date dialog under payDateConfirm with a date sets paytype "2" and stores
        // that date as paydate.
        driver.closedCallBack("payDateConfirm", Values.toDate("2030-06-15"));
        assertEquals("2", declare(500001L).getString("paytype"));
        assertEquals("2030-06-15", Values.format(declare(500001L).getDate("paydate")));
        // 已申报的不能预约
        assertError(open(500002L), "yyjk", "只有未申报、申报失败的数据才能预约缴款");

        open(500001L).operation("cancelyyjk");
        // Cancelling the schedule clears paytype to an empty string and paydate to null.
        assertEquals("", declare(500001L).getString("paytype"));
        assertNull(declare(500001L).getDate("paydate"));
    }

    @Test
    void buttonsFollowTheChannelOfTheTaxOffice() {
        // Opening with no selection is enough to compute button visibility, which depends only on
        // the tax authority's channel.
        Map<String, Boolean> zwy = open("1010868748401298555").getState().getVisible();
        assertEquals(Boolean.TRUE, zwy.get("yyjk"));
        assertEquals(Boolean.TRUE, zwy.get("refreshstatus"));
        assertEquals(Boolean.FALSE, zwy.get("szyhplatform"));
        // 云账房：申报、缴款、作废，不能预约缴款与同步状态
        Map<String, Boolean> yzf = open("200003").getState().getVisible();
        assertEquals(Boolean.TRUE, yzf.get("undo"));
        assertEquals(Boolean.FALSE, yzf.get("yyjk"));
        assertEquals(Boolean.FALSE, yzf.get("refreshstatus"));
    }

    @Test
    void szyhPlatformOpensTheSsoUrlWithTheIssuedToken() {
        // The store is cleared again so that the sample is loaded only through the local supplier
        // server.
        DataStore.reset();
        SupplierServer server = SupplierServer.local();
        server.loadSample("/sample/declare.json");
        ViewDriver driver = open();
        driver.operation("szyhplatform");
        String url = driver.getState().texts("openUrl").get(0);
        // The opened URL carries a security_token query parameter, and the server must map that
        // token back to the expected client.
        assertEquals("cloudcc:tsate-test", server.getBureau().tokenClient(url.replaceAll(".*security_token=(\\w+).*", "$1")));
    }
}
