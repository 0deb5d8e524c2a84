/*
 * Tests DirectDeclarePlugin.doCustomService, dispatched with key, businessId, recordid, messageId
 * and isQuery parameters, against the returns in the declare sample. The first test walks return
 * 500005 through a direct declaration with scheduled payment, then the yyjk and fastpay keys,
 * checking the task record, declaration and payment status and the bureau's paid flag on the
 * SupplierServer. The second test expects a return whose organisation has no channel configured to
 * fail only the status the request concerns.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S2 直连申报微服务 taxc/tsate/DirectDeclarePlugin：按申报表取渠道，交给渠道服务（账无忧经服务商替身服务器）
 */
class DirectDeclarePluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /**
     * Every call sends message id m1 and isQuery false; recordId may be null, as in the no-channel
     * test.
     */
    private static ApiResult invoke(String key, String businessId, Long recordId) {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        params.put("businessId", businessId);
        params.put("recordid", recordId);
        params.put("messageId", "m1");
        params.put("isQuery", false);
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "DirectDeclarePlugin", "doCustomService",
                new Object[]{params});
    }

    private static DynamicObject declare(long id) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus,paystatus", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void filingSchedulingAndPaymentOnZwy() {
        SupplierServer server = SupplierServer.local();
        // The store is reset again because setUp already loaded the sample; here the sample is
        // loaded through the SupplierServer instead.
        DataStore.reset();
        server.loadSample("/sample/declare.json");
        // 500005 预约缴款：申报成功后同时查询预约扣款，新建 YYJK 记录
        assertTrue(invoke("directdeclare", "500005", 600001L).getSuccess());
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "executestatus",
                new QFilter[]{new QFilter("id", "=", 600001L)});
        // Execution status "2" is the success state expected on the task record after the
        // declaration.
        assertEquals("2", record.getString("executestatus"));
        assertEquals("declared", declare(500005L).getString("declarestatus"));
        assertEquals("yypaid", declare(500005L).getString("paystatus"));
        // The first recorded event's payload must show the old status submitted.
        assertTrue(String.valueOf(ServiceRecords.getEvents().get(0).get("payload")).contains("\"oldStatus\":\"submitted\""));
        assertEquals(1, QueryServiceHelper.query("tsate_declare_record", "id",
                new QFilter[]{new QFilter("executetype", "=", "YYJK"), new QFilter("executestatus", "=", "2")}).size());
        // The yyjk call must leave exactly one ZLJK record for this return.
        invoke("yyjk", "500005", 600001L);
        assertEquals(1, QueryServiceHelper.query("tsate_declare_record", "id", new QFilter[]{new QFilter("executetype", "=", "ZLJK"), new QFilter("sbbid", "=", "500005")}).size());
        invoke("fastpay", "500005", 600001L);
        assertEquals("paid", declare(500005L).getString("paystatus"));
        // After fastpay the bureau's copy of this zzsybnsr return, looked up by taxpayer and
        // period, must be marked paid.
        assertTrue(server.getBureau().findDeclaration("91330100TEST00001X", "zzsybnsr", "2024-06-01", "2024-06-30").getBooleanValue("paid"));
    }

    @Test
    void returnWithoutChannelFailsTheRequestedStatus() {
        // 500007 的组织没有企业所得税季报的渠道配置：申报记为申报失败，缴款记为缴款失败
        ApiResult result = invoke("fastpay", "500007", null);
        assertFalse(result.getSuccess());
        assertTrue(result.getMessage().startsWith("未找到申报渠道的处理服务"));
        // Only the requested status fails: fastpay sets paystatus to payfailed while declarestatus
        // keeps declared, and only the later directdeclare sets declarefailed.
        assertEquals("payfailed", declare(500007L).getString("paystatus"));
        assertEquals("declared", declare(500007L).getString("declarestatus"));
        invoke("directdeclare", "500007", null);
        assertEquals("declarefailed", declare(500007L).getString("declarestatus"));
    }
}
