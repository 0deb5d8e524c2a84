/*
 * Sends declaration, payment, refresh, voucher and filing-matter requests for suppliers "3" and
 * "2" through MessageSendPluginTest.send to a local SupplierServer. It then checks declaration row
 * 900001 and the declare records. setUp gets the server before resetting the stores and loads
 * channels.json through server.loadSample. Each payment or refresh test first sends a
 * directdeclare earlier in the same test.
 */
package kd.taxc.tsate.mservice;

import static kd.taxc.tsate.mservice.MessageSendPluginTest.record;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.row;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S1 神州云合（"3"）与云上城（"2"）经服务商替身服务器：申报、缴款、查询刷新、凭证、申报事项
 */
class SzyhCloudccMessageSendTest {

    /**
     * Shared tail of the declaration and payment requests: declaration 900001, message M1, type
     * zzsybnsr, org 100001 and the period 2024-05-01 to 2024-05-31. It has no leading comma, so
     * callers end their own part with one.
     */
    private static final String PERIOD = "\"businessId\":900001,\"messageId\":\"M1\",\"transrc\":\"tsate\",\"type\":\"zzsybnsr\","
            + "\"org\":100001,\"skssqq\":\"2024-05-01\",\"skssqz\":\"2024-05-31\",\"sbdq\":\"guangdong\"";

    @BeforeEach
    void setUp() {
        // The server is obtained before DataStore.reset, and the sample is then loaded through the
        // server instead of through DataStore.load.
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * Reads one field of declaration row 900001, the row that every PERIOD request points at.
     */
    static String status(String field) {
        return row("tcvat_nsrxx", field, 900001).getString(field);
    }

    @Test
    void szyhDeclaresAndThePlatformDeducts() {
        // A successful declare record ends with executestatus "2", the counterpart of the "3" that
        // assertFailed expects.
        send("{\"key\":\"directdeclare\",\"supplier\":\"3\",\"recordid\":500211," + PERIOD + "}");
        assertEquals("declared", status("declarestatus"));
        assertEquals("2", record(500211).getString("executestatus"));
        send("{\"key\":\"fastpay\",\"supplier\":\"3\",\"recordid\":500212," + PERIOD + "}");
        assertEquals("paid", status("paystatus"));
        assertEquals("2", record(500212).getString("executestatus"));
    }

    @Test
    void szyhRefreshFindsThePayment() {
        send("{\"key\":\"directdeclare\",\"supplier\":\"3\",\"recordid\":500211," + PERIOD + "}");
        // The payment is sent with isQuery true, as a refresh, after the declaration. The row
        // still ends up paid.
        send("{\"key\":\"fastpay\",\"supplier\":\"3\",\"recordid\":500212,\"isQuery\":true," + PERIOD + "}");
        assertEquals("paid", status("paystatus"));
    }

    @Test
    void cloudccDeclaresThenPaysTheDeclaredAmount() {
        send("{\"key\":\"directdeclare\",\"supplier\":\"2\",\"recordid\":500213," + PERIOD + "}");
        assertEquals("declared", status("declarestatus"));
        // A supplier "2" declaration leaves paystatus unpaid. Only the later fastpay, carrying
        // ybtse 1200.5, moves it to paid.
        assertEquals("unpaid", status("paystatus"));
        send("{\"key\":\"fastpay\",\"supplier\":\"2\",\"recordid\":500214,\"ybtse\":1200.5," + PERIOD + "}");
        assertEquals("paid", status("paystatus"));
        assertEquals("2", record(500214).getString("executestatus"));

        // 缴款状态没有写回时，刷新缴款按申报成功的请求查到已缴款
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(900001L, "tcvat_nsrxx");
        // paystatus is saved back as paying, so the following refresh has to find the payment
        // again to set it to paid.
        declare.set("paystatus", "paying");
        SaveServiceHelper.save(new DynamicObject[]{declare});
        send("{\"key\":\"fastpay\",\"supplier\":\"2\",\"recordid\":500214,\"isQuery\":true," + PERIOD + "}");
        assertEquals("paid", status("paystatus"));
    }

    @Test
    void unknownAccessKeyIsRefused() {
        // Loads parameter row 306 with cloudcc_access_id "nobody". The supplier "2" declaration is
        // then refused: the call fails, the row becomes declarefailed, and the record log contains
        // "AccessKeyID 不存在".
        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 306, \"key\": \"cloudcc_access_id\", \"value\": \"nobody\"}]}");
        assertFalse(send("{\"key\":\"directdeclare\",\"supplier\":\"2\",\"recordid\":500213," + PERIOD + "}").getSuccess());
        assertEquals("declarefailed", status("declarestatus"));
        assertTrue(record(500213).getString("logdetail").contains("AccessKeyID 不存在"), record(500213).getString("logdetail"));
    }

    @Test
    void szyhVoucherIsSavedFromTheDeclarationFile() {
        // Voucher request for the April 2024 period of declaration 900002. On success one
        // tsate_sbpz_admin row exists, and exactly one bos_attachment has that row's id as
        // finterid.
        send("{\"key\":\"wspz\",\"supplier\":\"3\",\"org\":100001,\"recordid\":500215,\"skssqq\":\"2024-04-01\","
                + "\"skssqz\":\"2024-04-30\",\"sbqj\":\"2024-05-10\",\"taxtype\":\"1\",\"businessId\":900002}");
        assertEquals("2", record(500215).getString("executestatus"));
        // queryOne with a null filter takes whatever voucher row it finds, so the check depends on
        // this request saving only one.
        DynamicObject voucher = QueryServiceHelper.queryOne("tsate_sbpz_admin", "id,skssqq", null);
        assertEquals(1, QueryServiceHelper.query("bos_attachment", "id",
                new QFilter[]{new QFilter("finterid", "=", voucher.getString("id"))}).size());
    }

    @Test
    void szyhChecklistListsTheMonthsMatters() {
        // Filing-matter request with data source "3". The record must end at "2", and the first
        // checklist row read back must have period start 2024-04-01 and sbzt "1".
        send("{\"key\":\"sbsxxz\",\"supplier\":\"3\",\"org\":100001,\"recordid\":500216,\"taskCode\":\"SBSXXZ\","
                + "\"taxorgid\":100001,\"operatorid\":1,\"operatetime\":1715000000000,\"datasource\":\"3\"}");
        assertEquals("2", record(500216).getString("executestatus"));
        DynamicObject row = QueryServiceHelper.queryOne("tsate_checklist_group", "checklist.skssqq,checklist.sbzt", null);
        // %tF prints the date as yyyy-MM-dd, so the comparison does not depend on the time of day.
        assertEquals("2024-04-01", String.format("%tF", row.getDate("checklist.skssqq")));
        assertEquals("1", row.getString("checklist.sbzt"));
    }
}
