/*
 * Sends channel "8" operations through MessageSendPlugin.doCustomService and checks the returned
 * ApiResult and the rows they store. Every call wraps its params with supplier "8" and org 100001.
 * An operation is first submitted. A second call with isQuery true then fetches the result by the
 * task id kept from the first call, which is the order sendAndRefresh follows. setUp resets
 * DataStore and ServiceRecords and loads the channel sample before every test, so record ids such
 * as 500811 refer to that sample.
 */
package kd.taxc.tsate.msmessage.service.qxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S1 企享云（"8"）：MessageSendPlugin 把操作分发到 QxyMessageSendServiceImpl，经 AggOpenAPI 请求本进程内的服务商替身服务器；
 * 先下发任务，再以 isQuery 按记下的任务号取回结果
 */
class QxyMessageSendServiceImplTest {

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * The text of params is spliced after the org field inside the braces. It must therefore begin
     * with a field and hold no braces of its own, for example "\"key\":\"verify\"".
     */
    private static ApiResult send(String params) {
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",
                new Object[]{JSON.parseObject("{\"supplier\":\"8\",\"org\":100001," + params + "}", Map.class)});
    }

    /**
     * Submits, then queries with the same params plus isQuery. The first call's result is not
     * checked here.
     */
    private static void sendAndRefresh(String params) {
        send(params);
        send(params + ",\"isQuery\":true");
    }

    private static DynamicObject one(String entity, String fields, QFilter filter) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{filter});
    }

    /**
     * Reads executestatus by record id. The queryOne result is used directly, so an id that is not
     * found makes the test throw instead of failing an assertion.
     */
    private static String status(long recordId) {
        return one("tsate_declare_record", "executestatus", new QFilter("id", "=", recordId)).getString("executestatus");
    }

    @Test
    void verifyChecksTheLoginAndItsTaskCompletes() {
        assertTrue(send("\"key\":\"verify\"").getSuccess());
        // A verify call without a recordid creates its own record. The test finds it by
        // executetype SJYZ on channel 8 and then queries it to reach "2".
        long recordId = one("tsate_declare_record", "id", new QFilter("executetype", "=", "SJYZ").and("channel", "=", "8")).getLong("id");
        send("\"key\":\"verify\",\"isQuery\":true,\"recordid\":" + recordId);
        assertEquals("2", status(recordId));

        DynamicObject config = BusinessDataServiceHelper.loadSingle(400001L, "tsate_declare_config");
        config.set("taxpassword", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        // With taxpassword changed to "wrong", the verify call itself returns failure, and its
        // message says the login does not match.
        ApiResult result = send("\"key\":\"verify\"");
        assertFalse(result.getSuccess());
        assertTrue(result.getMessage().contains("与税局记录不符"), result.getMessage());
    }

    @Test
    void taxItemsAreSavedAsVerification() {
        // Downloading the tax items stores a tsate_taxtype_verify row for org 100001 with taxlimit
        // month.
        sendAndRefresh("\"key\":\"sfzhdxx\",\"recordid\":500811");
        assertEquals("2", status(500811));
        assertEquals("month", one("tsate_taxtype_verify", "taxlimit", new QFilter("org", "=", 100001L)).getString("taxlimit"));
    }

    @Test
    void openingDataIsTheLastDeclarationAtTheBureau() {
        // Opening data for May 2024. The raw answer lands in detaillog_tag with ybtse 800.00, and
        // a bdtaxr_taxbureau_sbb row for 2024-05-01 is stored with datatype "0".
        sendAndRefresh("\"key\":\"qcxz\",\"recordid\":500812,\"type\":\"zzsybnsr\",\"skssqq\":\"2024-05-01\",\"skssqz\":\"2024-05-31\"");
        assertEquals("2", status(500812));
        String log = BusinessDataServiceHelper.loadSingle(500812L, "tsate_declare_record").getString("detaillog_tag");
        assertTrue(log.contains("<ybtse>800.00</ybtse>"), log);
        assertEquals("0", one("bdtaxr_taxbureau_sbb", "datatype", new QFilter("skssqq", "=", "2024-05-01")).getString("datatype"));
    }

    @Test
    void declarationPdfOfAPastPeriodIsSavedAsAttachment() {
        // The April declaration's PDF is saved as a bos_attachment of bill type tsate_sbpz_admin,
        // and its file name ends in 申报表文件.pdf.
        sendAndRefresh("\"key\":\"sbbfile\",\"recordid\":500813,\"skssqq\":\"2024-04-01\",\"skssqz\":\"2024-04-30\","
                + "\"sbqj\":\"2024-05-10\",\"typeNumber\":\"zzsybnsr\"");
        assertEquals("2", status(500813));
        assertTrue(one("bos_attachment", "fattachmentname", new QFilter("fbilltype", "=", "tsate_sbpz_admin"))
                .getString("fattachmentname").endsWith("申报表文件.pdf"));
    }

    @Test
    void taskIdTheServerNeverIssuedLeavesTheTaskRunning() {
        // Records task id T-UNKNOWN against record 500004, as though it had been issued. The
        // server has no such task, so the query leaves the record at "1".
        TsateRequestInfoBusiness.saveRequestId("100001", "T-UNKNOWN", "500004", null, null, SupplierEnum.QXY);
        send("\"key\":\"wspz\",\"recordid\":500004,\"isQuery\":true");
        assertEquals("1", status(500004));
    }
}
