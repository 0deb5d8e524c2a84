/*
 * Runs channel 5 end to end through the local SupplierServer: each test loads a sample, sends JSON
 * requests via DispatchServiceHelper to MessageSendPlugin or DirectDeclarePlugin, then reads back
 * the rows the service wrote. Results are judged on the returned ApiResult and on executestatus of
 * tsate_declare_record, where "2" is expected after a completed step and "3" after a refused one.
 * Steps in a test share stored state, so their order decides outcomes: an undo fails after a
 * payment but succeeds without one.
 */
package kd.taxc.tsate.msmessage.service;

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
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * 云账房（渠道 5）经服务商替身服务器：S1 MessageSendPlugin 的验证、鉴定信息与查询、凭证，S2 DirectDeclarePlugin 的申报、缴款、作废、强制申报
 */
class YzfChannelTest {

    private SupplierServer server;

    /**
     * Runs before each test so rows and service records left by one test cannot change another's
     * outcome.
     */
    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
    }

    /**
     * fastjson parses the text into a Map that becomes the only argument of doCustomService; the
     * cast requires that service to answer with an ApiResult.
     */
    private static ApiResult call(String service, String json) {
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", service, "doCustomService",
                new Object[]{JSON.parseObject(json, Map.class)});
    }

    /**
     * Only key, recordid and isQuery vary: s2("undo", 600004, false) sends
     * {"key":"undo","businessId":"500008","recordid":600004,"messageId":"m1","isQuery":false,"forceCodes":["QZ01"]},
     * so every step targets return 500008 and the force code goes with every key.
     */
    private static ApiResult s2(String key, long recordId, boolean query) {
        return call("DirectDeclarePlugin", "{\"key\":\"" + key + "\",\"businessId\":\"500008\",\"recordid\":" + recordId
                + ",\"messageId\":\"m1\",\"isQuery\":" + query + ",\"forceCodes\":[\"QZ01\"]}");
    }

    private static DynamicObject row(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    private static String status(long recordId) {
        return row("tsate_declare_record", "executestatus", recordId).getString("executestatus");
    }

    /**
     * The first verify must return in its data the same authorization code stored on the register
     * row for channel "5"; saving a wrong taxpassword on config 400001 turns the identical second
     * call into a login failure.
     */
    @Test
    void verifyRegistersCompanyAndRefusesWrongLogin() {
        server.loadSample("/sample/channels.json");
        ApiResult result = call("MessageSendPlugin", "{\"key\":\"verify\",\"supplier\":\"5\",\"org\":100001}");
        assertTrue(result.getSuccess());
        DynamicObject register = QueryServiceHelper.queryOne("tsate_declare_register", "authorizationcode",
                new QFilter[]{new QFilter("nsrsbh", "=", "91440300TEST00001X").and("channel", "=", "5")});
        assertEquals(result.getData(), register.getString("authorizationcode"));
        DynamicObject config = BusinessDataServiceHelper.loadSingle(400001L, "tsate_declare_config");
        config.set("taxpassword", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        result = call("MessageSendPlugin", "{\"key\":\"verify\",\"supplier\":\"5\",\"org\":100001}");
        assertFalse(result.getSuccess());
        assertEquals("电子税务局登录失败：用户名或密码错误", result.getMessage());
    }

    @Test
    void verificationTaskThenRefreshSavesTaxItems() {
        server.loadSample("/sample/channels.json");
        // The first sfzhdxx call answers with error code "4" and leaves record 500003 at "1"; only
        // the follow-up with isQuery true moves it to "2" and writes the tsate_taxtype_verify row
        // checked below.
        ApiResult result = call("MessageSendPlugin", "{\"key\":\"sfzhdxx\",\"supplier\":\"5\",\"org\":100001,\"recordid\":500003}");
        assertEquals("4", result.getErrorCode());
        assertEquals("1", status(500003));
        call("MessageSendPlugin", "{\"key\":\"sfzhdxx\",\"supplier\":\"5\",\"org\":100001,\"recordid\":500003,\"isQuery\":true}");
        assertEquals("2", status(500003));
        DynamicObject verify = QueryServiceHelper.queryOne("tsate_taxtype_verify", "zspm,taxlimit,skssqq,comparestatus",
                new QFilter[]{new QFilter("org", "=", 100001L)});
        assertEquals(101016604L, verify.getLong("zspm"));
        assertEquals("month", verify.getString("taxlimit"));
        assertEquals("diff", verify.getString("comparestatus"));
    }

    @Test
    void nanningReturnIsDeclaredPaidAndGivesVoucher() {
        server.loadSample("/sample/declare.json");
        // directdeclare must come first: it marks 500008 declared, the refresh reports 750.00,
        // fastpay answers "4" and marks it paid, and because it is paid the later undo on 600004
        // ends at "3".
        s2("directdeclare", 600002, false);
        assertEquals("declared", row("tcvat_nsrxx", "declarestatus", 500008).getString("declarestatus"));
        assertEquals("2", status(600002));
        assertTrue(s2("directdeclare", 600002, true).getMessage().contains("申报成功，应补（退）税额750.00"));
        assertEquals("4", s2("fastpay", 600003, false).getErrorCode());
        assertEquals("paid", row("tcvat_nsrxx", "paystatus", 500008).getString("paystatus"));
        // On success the voucher request for org 100002 moves record 600005 to "2" and stores a
        // tsate_sbpz_admin row named after the wspz value.
        call("MessageSendPlugin", "{\"key\":\"wspz\",\"wspz\":\"完税凭证\",\"supplier\":\"5\",\"org\":100002,\"recordid\":600005,"
                + "\"skssqq\":\"2024-06-01\",\"skssqz\":\"2024-06-30\",\"sbqj\":\"2024-07-12\",\"declareTypeNumber\":\"zzsybnsr\",\"voucherType\":\"1\"}");
        assertEquals("2", status(600005));
        assertEquals("完税凭证", QueryServiceHelper.queryOne("tsate_sbpz_admin", "name",
                new QFilter[]{new QFilter("org", "=", 100002L)}).getString("name"));
        s2("undo", 600004, false);
        assertEquals("3", status(600004));
        assertTrue(row("tsate_declare_record", "logdetail", 600004).getString("logdetail").contains("申报已缴款，不能作废"));
    }

    @Test
    void unpaidReturnIsVoidedAndForceCodesAccepted() {
        server.loadSample("/sample/declare.json");
        // Same declare but no fastpay, so the undo succeeds, 500008 returns to editing, and qzsb
        // on that record then answers with error code "4".
        s2("directdeclare", 600002, false);
        s2("undo", 600004, false);
        assertEquals("2", status(600004));
        assertEquals("editing", row("tcvat_nsrxx", "declarestatus", 500008).getString("declarestatus"));
        assertEquals("4", s2("qzsb", 600004, false).getErrorCode());
    }

    @Test
    void voidWithoutLoginSettingsFailsAndKeepsPayStatus() {
        server.loadSample("/sample/declare.json");
        // With enable saved as "0" on config 430002 the undo ends at "3" and paystatus stays
        // unpaid.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(430002L, "tsate_declare_config");
        config.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{config});
        s2("undo", 600004, false);
        assertEquals("3", status(600004));
        assertEquals("unpaid", row("tcvat_nsrxx", "paystatus", 500008).getString("paystatus"));
    }
}
