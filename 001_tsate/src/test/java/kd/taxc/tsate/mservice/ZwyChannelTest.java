/*
 * Sends channel "1" requests through MessageSendPlugin to a local SupplierServer whose bureau
 * holds the sample taxpayer's records. It checks the declare records, the declaration rows and the
 * attachments that get saved. req builds most requests for one month of 2024, and the other
 * helpers read rows back. Several operations run in two steps: a first request leaves the record
 * at "1", and a second with isQuery true brings it to "2". The server stays in a field so
 * declareThenPay can read the bureau's declaration.
 */
package kd.taxc.tsate.mservice;

import static kd.taxc.tsate.mservice.MessageSendPluginTest.assertFailed;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.record;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.row;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S1 消息入口经账无忧（渠道 1）各操作到服务商替身服务器：样例纳税人 91440300TEST00001X 的税局记录有 2024-04 已申报、已缴款的增值税（系统中未记缴款）
 */
class ZwyChannelTest {

    /**
     * Kept from setUp so tests can reach server.getBureau().
     */
    private SupplierServer server;

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /** 2024 年某月增值税的请求：4 月为申报表 900002（已申报），5 月为 900001（已提交） */
    static String req(String key, long recordId, int month, String more) {
        // month is expected to be one digit: 4 gives "2024-04", while 10 would give "2024-010".
        String period = "2024-0" + month;
        // businessId is 900002 for April, 900005 for July and 900001 for any other month. The
        // period ends on the 30th only for April and on the 31st otherwise. `more` is inserted
        // just before the closing brace, so it has to start with a comma, as in
        // ",\"isQuery\":true".
        return "{\"key\":\"" + key + "\",\"supplier\":\"1\",\"org\":100001,\"recordid\":" + recordId + ",\"businessId\":"
                + (month == 4 ? 900002 : month == 7 ? 900005 : 900001) + ",\"type\":\"zzsybnsr\",\"skssqq\":\"" + period + "-01\",\"skssqz\":\"" + period
                + (month == 4 ? "-30" : "-31") + "\",\"sbqj\":\"2024-05-10\",\"declareTypeNumber\":\"zzsybnsr\",\"messageId\":\"M1\","
                + "\"transrc\":\"tsate\",\"sbdq\":\"guangdong\"" + more + "}";
    }

    /**
     * Reads one field of the given declaration row, for example status(900001, "declarestatus").
     */
    static String status(long sbbId, String field) {
        return row("tcvat_nsrxx", field, sbbId).getString(field);
    }

    /**
     * Reads every attachment name with no filter. Tests that index into the list rely on the query
     * returning rows in the order they were saved.
     */
    static DynamicObjectCollection vouchers() {
        return QueryServiceHelper.query("bos_attachment", "fattachmentname", new QFilter[0]);
    }

    @Test
    void verifyChecksTheLoginAgainstTheBureau() {
        // 未传渠道时取申报表的申报渠道配置（账无忧）
        send("{\"key\":\"verify\",\"businessId\":900002,\"org\":100001,\"recordid\":500001}");
        assertEquals("2", record(500001).getString("executestatus"));
        // A successful login sets validatestatus "1" on config 400001, the config used for
        // declaration 900002.
        assertEquals("1", row("tsate_declare_config", "validatestatus", 400001).getString("validatestatus"));

        DynamicObject config = BusinessDataServiceHelper.loadSingle(400001L, "tsate_declare_config");
        // Saving a wrong tax password makes the next verify fail with "电子税务局登录失败" and turns
        // validatestatus to "2".
        config.set("taxpassword", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        send("{\"key\":\"verify\",\"supplier\":\"1\",\"org\":100001,\"recordid\":500007}");
        assertFailed(500007, "电子税务局登录失败");
        assertEquals("2", row("tsate_declare_config", "validatestatus", 400001).getString("validatestatus"));
    }

    @Test
    void declareThenPay() {
        send(req("directdeclare", 500006, 5, ""));
        assertEquals("declared", status(900001, "declarestatus"));
        assertEquals("2", record(500006).getString("executestatus"));
        // After the May declaration the bureau holds amount 1200.50 for that period. toPlainString
        // keeps both decimals, so "1200.50" matches exactly.
        assertEquals("1200.50", server.getBureau().findDeclaration("91440300TEST00001X", "zzsybnsr",
                "2024-05-01", "2024-05-31").getBigDecimal("amount").toPlainString());
        // Payment reuses record 500006 and the same May declaration 900001.
        send(req("fastpay", 500006, 5, ""));
        assertEquals("paid", status(900001, "paystatus"));
    }

    @Test
    void reliefOptionIsSavedAsFeedback() {
        // 期末留抵税额大于 0：账无忧等待选择是否申请留抵退税（状态 5），反馈记下并发布事件
        DataStore.load(getClass().getResourceAsStream("/sample/zwy-ldts.json"));
        // Month 7 selects declaration 900005 from zwy-ldts.json. The record stays at "1", the
        // saved feedback contains "qmldse", and the first event is taxc_tsate_fkxx_changed.
        send(req("directdeclare", 500119, 7, ""));
        assertEquals("1", record(500119).getString("executestatus"));
        String feedback = QueryServiceHelper.queryOne("tsate_sign_info", "sjfkxx_tag",
                new QFilter[]{new QFilter("sbbid", "=", "900005")}).getString("sjfkxx_tag");
        assertTrue(feedback.contains("\"qmldse\""), feedback);
        assertEquals("taxc_tsate_fkxx_changed", ServiceRecords.getEvents().get(0).get("number"));
    }

    @Test
    void statusSyncFetchesOpeningDataFirst() {
        // The first tbzt request leaves the record at "1". The refresh then finishes it at "2" and
        // marks April declaration 900002 as declared.
        send(req("tbzt", 500113, 4, ""));
        assertEquals("1", record(500113).getString("executestatus"));
        send(req("tbzt", 500113, 4, ",\"isQuery\":true"));
        assertEquals("2", record(500113).getString("executestatus"));
        assertEquals("declared", status(900002, "declarestatus"));
    }

    @Test
    void voucherNeedsThePaymentAndReturnFileTheDeclaration() {
        // The May voucher of type 6 fails because the bureau has no payment for that period. The
        // April declaration file of type 7 succeeds and saves an attachment whose name ends with
        // "申报表文件.pdf".
        send(req("wspz", 500009, 5, ",\"voucherType\":\"6\""));
        assertFailed(500009, "税局无该所属期的缴款记录");
        send(req("sbbfile", 500114, 4, ",\"voucherType\":\"7\""));
        assertEquals("2", record(500114).getString("executestatus"));
        assertTrue(vouchers().get(0).getString("fattachmentname").endsWith("申报表文件.pdf"));
    }

    @Test
    void screenshotsOfDeclarationAndPayment() {
        // Both screenshot requests use April. The second saved attachment, taken from the kkjt
        // request, has to end with "缴款.pdf".
        send(req("sbjt", 500111, 4, ""));
        send(req("kkjt", 500112, 4, ""));
        assertEquals("2", record(500111).getString("executestatus"));
        assertEquals("2", record(500112).getString("executestatus"));
        assertTrue(vouchers().get(1).getString("fattachmentname").endsWith("缴款.pdf"));
    }

    @Test
    void historyAndOpeningDataAreSavedAfterTheirTask() {
        // 未发起获取任务时账无忧答 1003（获取中），记录保持执行中
        send(req("lsxz", 500115, 4, ",\"isQuery\":true"));
        assertEquals("1", record(500115).getString("executestatus"));
        // Without isQuery the history request completes at "2". After it, the opening-data request
        // also completes and saves a bdtaxr_taxbureau_sbb row with datatype "0".
        send(req("lsxz", 500115, 4, ""));
        assertEquals("2", record(500115).getString("executestatus"));
        send(req("qcxz", 500116, 4, ""));
        assertEquals("2", record(500116).getString("executestatus"));
        assertEquals("0", QueryServiceHelper.queryOne("bdtaxr_taxbureau_sbb", "datatype", new QFilter[0]).getString("datatype"));
    }

    @Test
    void verificationIsDownloadedOnRefresh() {
        // The first verification request leaves the record at "1". The refresh with isQuery true
        // completes it and saves a tsate_taxtype_verify row with taxlimit "06".
        send("{\"key\":\"sfzhdxx\",\"supplier\":\"1\",\"org\":100001,\"recordid\":500117}");
        assertEquals("1", record(500117).getString("executestatus"));
        send("{\"key\":\"sfzhdxx\",\"supplier\":\"1\",\"org\":100001,\"recordid\":500117,\"isQuery\":true}");
        assertEquals("2", record(500117).getString("executestatus"));
        assertEquals("06", QueryServiceHelper.queryOne("tsate_taxtype_verify", "taxlimit", new QFilter[0]).getString("taxlimit"));
    }

    @Test
    void filingMattersShowWhatIsDeclared() {
        // The long taskId is parsed by fastjson as a Long. The first checklist line must have sbzt
        // "1" and the second "0".
        send("{\"key\":\"sbsxxz\",\"supplier\":\"1\",\"org\":100001,\"recordid\":500118,\"taskCode\":\"SBSXXZ\",\"taxorgid\":100001,"
                + "\"operatorid\":1,\"operatetime\":1715000000000,\"taskId\":1513647653735701504,\"datasource\":\"1\"}");
        assertEquals("2", record(500118).getString("executestatus"));
        DynamicObjectCollection lines = QueryServiceHelper.query("tsate_checklist_group", "checklist.sbzt",
                new QFilter[0]);
        assertEquals("1", lines.get(0).getString("checklist.sbzt"));
        assertEquals("0", lines.get(1).getString("checklist.sbzt"));
    }
}
