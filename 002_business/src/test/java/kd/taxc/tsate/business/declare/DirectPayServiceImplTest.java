/*
 * Tests of the direct payment service on the declare sample. sendTask must mark the return's
 * payment as submitted with paytype 1, save a ZLJK record and dispatch a fastpay job carrying that
 * record's id. validatePayData must reject each of three rules in turn: declared successfully,
 * payable payment status, and tax due above zero.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S6b 直连缴款服务：已申报、未缴款且有应补税额的申报表下发缴款
 */
class DirectPayServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    @Test
    void sendTaskSubmitsPaymentAndDispatchesJob() {
        // One return is sent, so the single result is read by index.
        Map<String, Object> info = new DirectPayServiceImpl().sendTask(Collections.singletonList(500002L)).get(0);
        assertEquals(Boolean.FALSE, info.get("isfail"));
        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx", "paystatus,paytype",
                new QFilter[]{new QFilter("id", "=", 500002L)});
        assertEquals("submitted", declare.getString("paystatus"));
        // Direct payment sets paytype "1"; the schedule test shows "2" for a scheduled payment.
        assertEquals("1", declare.getString("paytype"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,tasktype.number",
                new QFilter[]{new QFilter("sbbid", "=", "500002")});
        assertEquals("ZLJK", record.getString("tasktype.number"));
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        // The job key and recordid tie the dispatched job to the saved ZLJK record.
        assertEquals("fastpay", params.get("key"));
        assertEquals(record.getLong("id"), params.get("recordid"));
    }

    @Test
    void validationNeedsDeclaredUnpaidReturnWithTaxDue() {
        // Tax due on 500006 is set to zero, so that the only rule it breaks is the tax-due check.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(500006L, "tcvat_nsrxx");
        row.set("bqybtse", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{row});
        // 500002 passes; each of the other three hits a different rule, shown by its message
        // prefix.
        Map<Long, String> erros = new DirectPayServiceImpl().validatePayData(Arrays.asList(500001L, 500002L, 500003L, 500006L));
        assertEquals(3, erros.size());
        assertTrue(erros.get(500001L).startsWith("只有申报状态为申报成功可发送缴款"));
        assertTrue(erros.get(500003L).startsWith("只有缴款状态为未缴款、缴款失败、预约失败可发送缴款"));
        assertTrue(erros.get(500006L).startsWith("本期应补（退）税额大于0才能提交缴款"));
    }
}
