/*
 * Tests of the direct declare service on the declare sample. sendTask must mark a configured
 * return as submitted, save a ZLSB record and dispatch a directdeclare job pointing at that
 * record. An unconfigured return must fail without a record. validateDeclareData must ask for
 * confirmation when a pending popup exists and refuse an organization that is no longer a
 * taxpayer.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S6a 直连申报服务：校验、置为已提交、生成直连申报记录并下发作业（企享云弹窗确认后由 U3 调用）
 */
class DirectDeclareServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /**
     * toMap throws on a repeated sbbid, so these tests also require one result per return.
     */
    static Map<Long, Map<String, Object>> bySbbid(List<Map<String, Object>> infos) {
        return infos.stream().collect(Collectors.toMap(info -> (Long) info.get("sbbid"), info -> info));
    }

    @Test
    void sendTaskSubmitsConfiguredReturnsAndReportsUnconfigured() {
        // 500001 has a configured channel; 500007 has none.
        Map<Long, Map<String, Object>> result = bySbbid(new DirectDeclareServiceImpl().sendTask(Arrays.asList(500001L, 500007L)));
        assertEquals(Boolean.FALSE, result.get(500001L).get("isfail"));
        assertEquals(Boolean.TRUE, result.get(500007L).get("isfail"));
        assertTrue(((String) result.get(500007L).get("failmsg")).endsWith("未配置申报渠道。"));

        // The passing return's declarestatus has moved to submitted.
        assertEquals("submitted", QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus",
                new QFilter[]{new QFilter("id", "=", 500001L)}).getString("declarestatus"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,tasktype.number,channel,executestatus",
                new QFilter[]{new QFilter("sbbid", "=", "500001")});
        assertEquals("ZLSB", record.getString("tasktype.number"));
        assertEquals("1", record.getString("channel"));
        // Exactly one job, for the single return that passed.
        assertEquals(1, ServiceRecords.getJobs().size());
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("directdeclare", params.get("key"));
        // The job's recordid must be the id of the record saved for this return.
        assertEquals(record.getLong("id"), params.get("recordid"));
        // No record exists for the failed return, because records are built only for returns that
        // passed validation.
        assertTrue(QueryServiceHelper.query("tsate_declare_record", "id",
                new QFilter[]{new QFilter("sbbid", "=", "500007")}).isEmpty());
    }

    @Test
    void validationAsksForPopupAndRefusesNonTaxpayers() {
        // 500004 有待回答的企享云弹窗：提示确认；500001 无问题，不在结果中
        Map<Long, Map<String, Object>> result = bySbbid(new DirectDeclareServiceImpl().validateDeclareData(Arrays.asList(500001L, 500004L)));
        assertEquals(1, result.size());
        assertEquals(Boolean.TRUE, result.get(500004L).get("isdialog"));
        assertEquals(Boolean.FALSE, result.get(500004L).get("isfail"));
        assertTrue(((String) result.get(500004L).get("dialogmsg")).contains("未配置税局反馈信息"));

        // Clearing istaxpayer on the tax org must turn the same clean return into a failure with
        // the base class's enabled-tax-subject message.
        DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle(100001L, "bastax_taxorg");
        taxOrg.set("istaxpayer", false);
        SaveServiceHelper.save(new DynamicObject[]{taxOrg});
        result = bySbbid(new DirectDeclareServiceImpl().validateDeclareData(Collections.singletonList(500001L)));
        assertEquals(Boolean.TRUE, result.get(500001L).get("isfail"));
        assertTrue(((String) result.get(500001L).get("failmsg")).contains("申报组织不是启用的纳税主体"));
    }
}
