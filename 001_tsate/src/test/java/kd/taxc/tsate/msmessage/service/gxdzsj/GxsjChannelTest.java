/*
 * Drives MessageSendPlugin on channel 6 using the request parts in JUNE, ignores each call's
 * answer and judges outcomes only from stored rows: executestatus and logdetail of
 * tsate_declare_record plus tax return, credit level, status info and voucher rows. Every test
 * starts from a reset store loaded with /sample/channels.json. Before a record id is sent a second
 * time, the test saves its executestatus back to "1" with set.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S1 广西电子税局（渠道 6）经替身服务器：信用等级、申报、按流水号同步申报状态、缴款、完税证明、作废
 */
class GxsjChannelTest {

    /** 申报表 900003（2024-06，应补 600）的请求参数 */
    private static final String JUNE = "\"supplier\":\"6\",\"org\":100001,\"businessId\":900003,\"messageId\":\"M3\",\"transrc\":\"tsate\","
            + "\"type\":\"zzsybnsr\",\"skssqq\":\"2024-06-01\",\"skssqz\":\"2024-06-30\",\"sbdq\":\"guangdong\"";

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * The returned ApiResult is dropped, so failures surface only in the record's executestatus
     * and logdetail.
     */
    private static void send(String json) {
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",
                new Object[]{JSON.parseObject(json, Map.class)});
    }

    private static DynamicObject row(String entity, String fields, Object id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Loads one row by id, changes a single field and saves it; used to break the login password
     * or put a record back to "1".
     */
    private static void set(String entity, long id, String field, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, entity);
        row.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * logdetail doubles as the assertion message so a failure prints the service log;
     * String.valueOf turns a null log into "null" so contains cannot throw, and an empty expected
     * log matches any text, which lets callers check status alone.
     */
    private static void assertRecord(long id, String status, String log) {
        DynamicObject record = row("tsate_declare_record", "executestatus,logdetail", id);
        assertEquals(status, record.getString("executestatus"), record.getString("logdetail"));
        assertTrue(String.valueOf(record.getString("logdetail")).contains(log), record.getString("logdetail"));
    }

    @Test
    void creditLevelSavedAndWrongLoginRefused() {
        // The 2024 download stores level A and score 91 for org 100001; after taxpassword on
        // config 400001 is saved as "wrong", the same request leaves 500005 at "3" with an
        // authentication error in its log.
        send("{\"key\":\"xydjxz\",\"supplier\":\"6\",\"org\":100001,\"recordid\":500005,\"downLoadYears\":[\"2024\"]}");
        assertRecord(500005, "2", "");
        DynamicObject credit = QueryServiceHelper.queryOne("tsate_credit_level_list", "evaluationlevel,evaluationscore",
                new QFilter[]{new QFilter("org", "=", 100001L), new QFilter("evaluationyear", "=", "2024")});
        assertEquals("A", credit.getString("evaluationlevel"));
        assertEquals("91", credit.getString("evaluationscore"));

        set("tsate_declare_config", 400001L, "taxpassword", "wrong");
        set("tsate_declare_record", 500005L, "executestatus", "1");
        send("{\"key\":\"xydjxz\",\"supplier\":\"6\",\"org\":100001,\"recordid\":500005,\"downLoadYears\":[\"2024\"]}");
        assertRecord(500005, "3", "202 办税人身份认证失败");
    }

    @Test
    void declareThenVoid() {
        // 税局尚无该申报：作废失败，缴款状态不变
        send("{\"key\":\"undo\",\"recordid\":500014," + JUNE + "}");
        assertRecord(500014, "3", "税局申报状态不匹配");
        assertEquals("unpaid", row("tcvat_nsrxx", "paystatus", 900003L).getString("paystatus"));
        set("tsate_declare_record", 500014L, "executestatus", "1");

        // Only after this declare marks 900003 declared does the same undo on 500014 succeed and
        // put the return back to editing.
        send("{\"key\":\"directdeclare\",\"recordid\":500011," + JUNE + "}");
        assertRecord(500011, "2", "");
        assertEquals("declared", row("tcvat_nsrxx", "declarestatus", 900003L).getString("declarestatus"));

        send("{\"key\":\"undo\",\"recordid\":500014," + JUNE + "}");
        assertRecord(500014, "2", "");
        assertEquals("editing", row("tcvat_nsrxx", "declarestatus", 900003L).getString("declarestatus"));
    }

    /**
     * The request is JUNE with 900003 swapped for 900004 and the period moved to
     * 2024-03-01..2024-03-31; with isQuery true, record 500015 and status row 510002 must both end
     * at "2".
     */
    @Test
    void statusByTransactionOfLostDeclareAnswer() {
        // 900004 的申报已到税局（流水号见 tsate_declare_status_info 510002），应答未回：刷新时按流水号查询
        send("{\"key\":\"directdeclare\",\"isQuery\":true,\"recordid\":500015," + JUNE.replace("900003", "900004")
                .replace("2024-06-01", "2024-03-01").replace("2024-06-30", "2024-03-31") + "}");
        assertRecord(500015, "2", "申报成功");
        assertEquals("declared", row("tcvat_nsrxx", "declarestatus", 900004L).getString("declarestatus"));
        assertEquals("2", row("tsate_declare_status_info", "executestatus", 510002L).getString("executestatus"));
    }

    @Test
    void payThenVoucherAndPaidCannotBeVoided() {
        send("{\"key\":\"directdeclare\",\"recordid\":500011," + JUNE + "}");
        // fastpay relies on the preceding declare of 900003 and sends ybtse 600; success leaves
        // paystatus paid.
        send("{\"key\":\"fastpay\",\"recordid\":500012,\"ybtse\":600," + JUNE + "}");
        assertRecord(500012, "2", "缴款成功");
        assertEquals("paid", row("tcvat_nsrxx", "paystatus", 900003L).getString("paystatus"));

        // 第一次转开完税证明，第二次已转开，按转开流水号查询
        for (int i = 0; i < 2; i++) {
            // Both passes expect the same outcome, a voucher named after the wspz value for the
            // period starting 2024-06-01, and the reset to "1" lets the second pass reuse record
            // 500013.
            send("{\"key\":\"wspz\",\"recordid\":500013,\"declareTypeNumber\":\"zzsybnsr\",\"sbqj\":\"2024-07-10\",\"wspz\":\"完税凭证\"," + JUNE + "}");
            assertRecord(500013, "2", "");
            DynamicObject voucher = QueryServiceHelper.queryOne("tsate_sbpz_admin", "id,name",
                    new QFilter[]{new QFilter("skssqq", "=", java.sql.Date.valueOf("2024-06-01"))});
            assertEquals("完税凭证", voucher.getString("name"));
            set("tsate_declare_record", 500013L, "executestatus", "1");
        }

        // Because 900003 is now paid, this undo ends at "3", unlike the unpaid case in
        // declareThenVoid.
        send("{\"key\":\"undo\",\"recordid\":500014," + JUNE + "}");
        assertRecord(500014, "3", "申报已缴款，不能作废");
    }
}
