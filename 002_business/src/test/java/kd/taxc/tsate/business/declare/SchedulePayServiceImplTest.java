/*
 * Tests of the scheduled-payment service on the declare sample. support must accept only the
 * qualifying organization. updateStatusByYyjk must set paytype 2 and the pay date for an eligible
 * return and leave a refused one unchanged. updateStatusByCancelYyjk must restore unpaid and clear
 * the date. The validation methods must reject returns whose declare or payment state does not
 * allow scheduling or cancelling.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.store.Values;

/**
 * S6e 预约缴款服务：只有浙江地区的账无忧渠道可以预约缴款
 */
class SchedulePayServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /**
     * Reads only the payment fields these assertions compare.
     */
    private static DynamicObject declare(long id) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "paystatus,paytype,paydate", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void scheduleOnlyForZhejiangZwyAndCancelRestoresUnpaid() {
        SchedulePayServiceImpl service = new SchedulePayServiceImpl();
        // support takes organization ids: 100001 qualifies and 100002 does not.
        assertTrue(service.support(Collections.singletonList(100001L)));
        assertFalse(service.support(Collections.singletonList(100002L)));

        Map<Long, Map<String, Object>> result = DirectDeclareServiceImplTest.bySbbid(
                service.updateStatusByYyjk(Arrays.asList(500001L, 500006L), Values.toDate("2030-06-15")));
        assertEquals(Boolean.FALSE, result.get(500001L).get("isfail"));
        // A successful schedule sets paytype "2" and stores the exact date given.
        assertEquals("2", declare(500001L).getString("paytype"));
        assertEquals("2030-06-15", Values.format(declare(500001L).getDate("paydate")));
        assertTrue(((String) result.get(500006L).get("failmsg")).endsWith("不是浙江地区或不是账无忧通道"));
        // The refused return keeps its empty paytype, so a failure writes nothing.
        assertEquals("", declare(500006L).getString("paytype"));

        // Cancelling sets the status back to unpaid and removes the stored date.
        service.updateStatusByCancelYyjk(Collections.singletonList(500003L));
        assertEquals("unpaid", declare(500003L).getString("paystatus"));
        assertNull(declare(500003L).getDate("paydate"));
    }

    @Test
    void validationNeedsUndeclaredReturnWithTaxDueAndScheduledPayToCancel() {
        SchedulePayServiceImpl service = new SchedulePayServiceImpl();
        // Only the return not in an undeclared or failed declare state, 500002, is rejected.
        Map<Long, String> erros = service.validateYyjk(Arrays.asList(500001L, 500002L));
        assertEquals(1, erros.size());
        assertTrue(erros.get(500002L).startsWith("只有未申报、申报失败的数据才能预约缴款"));
        // Cancelling needs a scheduled paytype and an undeclared or failed declare state; each
        // return breaks a different rule.
        erros = service.validateCancelYyjk(Arrays.asList(500001L, 500003L));
        assertTrue(erros.get(500001L).startsWith("只有缴款方式为预约缴款的才能取消预约"));
        assertTrue(erros.get(500003L).startsWith("只有申报状态等于未申报、申报失败，才能取消预约缴款设置"));
    }
}
