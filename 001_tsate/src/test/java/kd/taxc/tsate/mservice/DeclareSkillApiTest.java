/*
 * Tests the yjbsjqr skill of DeclareSkillApi against the records sample. Over a window from twelve
 * months back to next month it expects one successful declaration and one payment this month and
 * cumulatively, one pending declaration, no pending payment and a monthly paid tax sum of 1200. A
 * window that ends twelve months ago yields a total count of zero, and any other skill number
 * returns no data.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.taxc.tsate.common.util.DateUtils;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S5 申报助手技能 yjbsjqr：本月与累计的申报、缴款次数与税额
 */
class DeclareSkillApiTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void countsDeclaredAndPaidReturns() {
        Date now = new Date();
        // The window runs from twelve months before now to one month after, so records dated in
        // the current month fall inside it.
        SkillRunResult result = new DeclareSkillApi().pullData(new SkillRunContext("yjbsjqr",
                DateUtils.addMonth(now, -12), DateUtils.addMonth(now, 1)));
        Map<String, String> values = new HashMap<>();
        // Each result item carries a number and a value; they are flattened into a map so each
        // figure can be checked by its number.
        for (Map<String, String> item : (List<Map<String, String>>) result.getData()) {
            values.put(item.get("number"), item.get("value"));
        }
        assertEquals("1", values.get("bysbcgcs"));
        assertEquals("1", values.get("bydsbjls"));
        assertEquals("1", values.get("ljsbcgsl"));
        assertEquals("1", values.get("byjkcgcs"));
        assertEquals("0", values.get("bydjkjls"));
        assertEquals("1", values.get("ljjkcgcs"));
        // Compared with compareTo, so a value with a different scale, such as 1200.00, still
        // matches.
        assertEquals(0, new java.math.BigDecimal("1200").compareTo(new java.math.BigDecimal(values.get("byjksehj"))));
        assertEquals(1, result.getTotalCount());
        // 累计只算开始、结束日期之间的
        SkillRunResult past = new DeclareSkillApi().pullData(new SkillRunContext("yjbsjqr",
                DateUtils.addMonth(now, -24), DateUtils.addMonth(now, -12)));
        assertEquals(0, past.getTotalCount());
        // 别的技能不取数
        assertNull(new DeclareSkillApi().pullData(new SkillRunContext("other", now, now)).getData());
    }
}
