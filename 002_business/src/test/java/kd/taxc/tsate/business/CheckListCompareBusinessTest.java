/*
 * Tests CheckListCompareBusiness against checklist rows in DataStore: compare takes checklist
 * entry ids and writes a compareresult onto each entry, which result reads back through the parent
 * tsate_checklist_group. checkBeforCompare is checked for which entries it returns, and a separate
 * test round-trips a FetcherStep through FetchParamHelper's JSON form. Tests add or overwrite rows
 * with DataStore.loadJson on top of the sample loaded in setUp.
 */
package kd.taxc.tsate.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.datafetch.Context;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.business.datafetch.params.FetchParamHelper;
import kd.taxc.tsate.business.datafetch.params.FetcherStep;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S7 申报清册比对：按 tsate_checklist_config 的取数步骤（datafetch 引擎）取企业申报表，再按申报状态 / 申报结果比对
 */
class CheckListCompareBusinessTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/checklist.json"));
    }

    /**
     * Entries are nested under the group, so both the filter and the field use the checklist.
     * prefix.
     */
    static String result(long entryId) {
        return QueryServiceHelper.queryOne("tsate_checklist_group", "checklist.compareresult",
                new QFilter[]{new QFilter("checklist.id", "=", entryId)}).getString("checklist.compareresult");
    }

    @Test
    void compareResultPerEntry() {
        // 企业 2024 年 1 月的增值税申报表 210001 已申报；2 月没有申报表；消费税（2）没有比对配置
        DataStore.loadJson("{\"bd_taxcategory\": [{\"id\": 2, \"number\": \"2\", \"name\": \"消费税\"}],"
                + " \"tsate_checklist_group\": [{\"id\": 230001, \"org\": 5000000001, \"tasktype\": 1513647653735701504, \"checklist\": ["
                + "{\"id\": 230011, \"zsxm\": 1, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbzt\": \"1\"},"
                + "{\"id\": 230012, \"zsxm\": 1, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbzt\": \"0\"},"
                + "{\"id\": 230013, \"zsxm\": 1, \"skssqq\": \"2024-02-01\", \"skssqz\": \"2024-02-29\", \"sbzt\": \"1\"},"
                + "{\"id\": 230014, \"zsxm\": 2, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbzt\": \"1\"},"
                + "{\"id\": 230015, \"zsxm\": 1, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbzt\": \"9\"},"
                + "{\"id\": 230016, \"zsxm\": 1, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbjg\": \"申报成功\"},"
                + "{\"id\": 230017, \"zsxm\": 1, \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"sbjg\": \"已申报未导入\"},"
                + "{\"id\": 230018, \"zsxm\": 1, \"skssqz\": \"2024-01-31\", \"sbzt\": \"1\"}]}]}");
        List<Long> ids = Arrays.asList(230011L, 230012L, 230013L, 230014L, 230015L, 230016L, 230017L, 230018L);
        // Outcomes not covered by the comment above: 230012 claims sbzt "0" against the declared
        // January return and differs, 230015 with sbzt "9" gets no data, 230016 with sbjg 申报成功
        // matches while 230017 with 已申报未导入 differs, and 230018 without skssqq gets no data.
        CheckListCompareBusiness.compare(ids);

        // A LinkedHashMap keeps input order, and comparing whole maps reports every mismatched
        // entry in one failure.
        Map<Long, String> results = new LinkedHashMap<>();
        for (Long id : ids) {
            results.put(id, result(id));
        }
        // 4 无差异、3 有差异、2 无比对数据
        Map<Long, String> expected = new LinkedHashMap<>();
        expected.put(230011L, "4");
        expected.put(230012L, "3");
        expected.put(230013L, "2");
        expected.put(230014L, "2");
        expected.put(230015L, "2");
        expected.put(230016L, "4");
        expected.put(230017L, "3");
        expected.put(230018L, "2");
        assertEquals(expected, results);
    }

    @Test
    void compareConditionAndComparingCheck() {
        // 取到的申报状态一致，但比对条件（此处要求没有企业申报表）不满足：有差异
        DynamicObject config = BusinessDataServiceHelper.loadSingle(220001L, "tsate_checklist_config");
        // The condition names fetch key declaremain with comparison "not exists" and an empty
        // value; once saved on config 220001 it applies to the next compare.
        config.set("conditioncfg_tag", "{\"k\":\"declaremain\",\"cp\":\"not exists\",\"v\":\"\"}");
        SaveServiceHelper.save(new DynamicObject[]{config});
        CheckListCompareBusiness.compare(Collections.singletonList(230011L));
        assertEquals("3", result(230011L));

        // Overwrites the group with entries whose compareresult is "1" and "4"; checkBeforCompare
        // must return only 230011 with its org name, leaving out the entry at "4".
        DataStore.loadJson("{\"tsate_checklist_group\": [{\"id\": 230001, \"org\": 5000000001, \"checklist\": ["
                + "{\"id\": 230011, \"zsxm\": 1, \"compareresult\": \"1\"}, {\"id\": 230012, \"zsxm\": 1, \"compareresult\": \"4\"}]}]}");
        List<String> comparing = new ArrayList<>();
        for (DynamicObject row : CheckListCompareBusiness.checkBeforCompare(Arrays.asList(230011L, 230012L))) {
            comparing.add(row.getString("checklist.id") + " " + row.getString("org.name"));
        }
        assertEquals(Collections.singletonList("230011 南宁测试公司"), comparing);
    }

    @Test
    void fetchStepKeepsItsConditionWhenWrittenAndRebuilt() {
        // Builds a step holding a FetchParam with a QFilter condition, writes it with
        // buildFetcherStepJSON, parses the text back with a fresh Context, and requires property,
        // comparison and value of the condition to survive.
        FetchParam param = new FetchParam();
        param.setDataKey("declaremain");
        param.setMetaName("tcvat_nsrxx");
        param.setFilds(Arrays.asList("id", "declarestatus"));
        param.setFilters(new ArrayList<>());
        param.setCondition(new QFilter("declarestatus", "=", "declared"));
        FetcherStep<FetchParam> step = new FetcherStep<>();
        // clazzName names the parameter class alongside the parameter; the rebuilt step param is
        // cast to FetchParam below.
        step.setClazzName(FetchParam.class.getName());
        step.setStepParam(param);
        String json = FetchParamHelper.buildFetcherStepJSON(step).toJSONString();
        FetchParam rebuilt = (FetchParam) FetchParamHelper.buildFetcherStep(JSON.parseObject(json), new Context()).getStepParam();
        // Expected text joins the three parts with spaces: "declarestatus", "=" and "declared".
        assertEquals("declarestatus = declared", rebuilt.getCondition().getProperty() + " " + rebuilt.getCondition().getCP()
                + " " + rebuilt.getCondition().getValue());
    }
}
