/*
 * Tests three checklist screens: the checklist group list (refresh and compare), the checklist
 * import plugin, and the declare matter download dialog. setUp takes the SupplierServer before
 * resetting the stores and loads the checklist sample after the reset, so the reset cannot discard
 * the loaded data. The operate and params helpers read results from the same ServiceRecords job
 * list that each action appends to. Import rows are built as JSON through the row helper and
 * passed with an import type of new or override.
 */
package kd.taxc.tsate.formplugin.checklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U5 申报清册列表、U6 申报清册引入、U7 申报事项下载弹窗
 */
class ChecklistPluginsTest {

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/checklist.json");
    }

    static OperationResult operate(ViewDriver driver, String key) {
        // Repeats the operation key as the source.operateKey option and passes true as the third
        // argument. The returned OperationResult is what the compare test checks.
        return driver.operation(key, Collections.singletonMap("source.operateKey", key), true);
    }

    static Map<String, Object> params(int job) {
        // Jobs are indexed in the order they were queued, so params(0) is the first job's params
        // map, read through an unchecked cast.
        return (Map<String, Object>) ServiceRecords.getJobs().get(job).get("params");
    }

    @Test
    void refreshQueriesRunningQxyChecklistDownloads() {
        // 账无忧渠道的、已结束的企享云记录不刷新
        DataStore.loadJson("{\"tsate_declare_record\": [{\"id\": 200003, \"org\": 5000000001, \"executestatus\": \"1\","
                + " \"tasktype\": 1513647653735701504, \"declarechannel\": 1},"
                + " {\"id\": 200004, \"org\": 5000000001, \"executestatus\": \"2\", \"tasktype\": 1513647653735701504, \"declarechannel\": 8}]}");
        // Among the three download records, only 200001 qualifies for a refresh, so exactly one
        // query job is expected.
        ViewDriver driver = ViewDriver.list("tsate_checklist_group", new HashMap<>(), TsateDeclareChecklistPlugin.class).open();
        operate(driver, "refresh");

        assertEquals(1, ServiceRecords.getJobs().size());
        assertEquals("kd.taxc.tsate.formplugin.task.DirectDeclareTask", ServiceRecords.getJobs().get(0).get("taskClassname"));
        Map<String, Object> params = params(0);
        assertEquals(200001L, params.get("recordid"));
        assertEquals("sbsxxz", params.get("key"));
        assertEquals("8", params.get("supplier"));
        assertEquals(Boolean.TRUE, params.get("isQuery"));
        assertEquals("91450100MA5KTEST01", params.get("nsrsbh"));

        // 企享云的申报信息任务由下载记录 200001 下发；许可之后作业按任务号取回申报事项，存为本月的申报清册
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService", new Object[]{
            JSON.parseObject("{\"key\":\"sbsxxz\",\"supplier\":\"8\",\"org\":5000000001,\"recordid\":200001}", Map.class)});
        // Runs the queued query job in-process with the refresh params. Record 200001 then reaches
        // status 2 and a new checklist group holds the fetched matter.
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
        assertEquals("2", QueryServiceHelper.queryOne("tsate_declare_record", "executestatus",
                new QFilter[]{new QFilter("id", "=", 200001L)}).getString("executestatus"));
        // 230001 is the sample's own group, so excluding it selects the group the job just
        // created.
        DynamicObject matter = QueryServiceHelper.queryOne("tsate_checklist_group", "checklist.sbsx,checklist.sbzt",
                new QFilter[]{new QFilter("id", "!=", 230001L)});
        assertEquals("增值税申报", matter.getString("checklist.sbsx"));
        // The matter name is stored as received, while sbzt holds a status code, here 0.
        assertEquals("0", matter.getString("checklist.sbzt"));
    }

    @Test
    void compareNeedsSelectedEntriesNotAlreadyComparing() {
        ViewDriver none = ViewDriver.list("tsate_checklist_group", new HashMap<>(), TsateDeclareChecklistPlugin.class).open();
        // With no entry selected, the compare is refused before any work starts.
        assertFalse(operate(none, "comparestatus").isSuccess());
        assertEquals("请先勾选一条或多条记录再进行比对", none.getState().texts("tip").get(0));

        ViewDriver free = ViewDriver.list("tsate_checklist_group", new HashMap<>(), TsateDeclareChecklistPlugin.class)
                .selectEntries("checklist", 230011L).open();
        // Entry 230011 has no compare in progress, so the same operation succeeds.
        assertTrue(operate(free, "comparestatus").isSuccess());

        // Reloading group 230001 with compareresult 1 on entry 230011 puts that entry in the
        // comparing state, so the same selection must now be refused.
        DataStore.loadJson("{\"tsate_checklist_group\": [{\"id\": 230001, \"org\": 5000000001, \"tasktype\": 1513647653735701504,"
                + " \"checklist\": [{\"id\": 230011, \"zsxm\": 1, \"compareresult\": \"1\"}]}]}");
        ViewDriver busy = ViewDriver.list("tsate_checklist_group", new HashMap<>(), TsateDeclareChecklistPlugin.class)
                .selectEntries("checklist", 230011L).open();
        assertFalse(operate(busy, "comparestatus").isSuccess());
        // The refusal appears as a bos_operationresult form whose title counts the affected tax
        // organizations, here one.
        assertEquals("bos_operationresult", busy.getState().getShownForms().get(0).getFormId());
        assertEquals("1个税务组织的申报清册数据正在比对中，请勿重复操作", busy.getState().getShownForms().get(0).getCustomParam("title"));
    }

    static ViewDriver openDownload(String channel) {
        ViewDriver driver = ViewDriver.form("tsate_sbsx_download", new HashMap<>(), TsateSbsxDownloadPlugin.class).open();
        // The channel is set on the already opened dialog. The tests use 6 and 1, which produce
        // different sets of task types.
        driver.setValue("downloadchannel", channel);
        return driver;
    }

    static DynamicObjectCollection downloads() {
        // Excludes the sample's record 200001 so that only records made by the dialog are counted.
        return QueryServiceHelper.query("tsate_declare_record", "id,org,channel,executestatus,tasktype.number",
                new QFilter[]{new QFilter("id", "!=", 200001L)});
    }

    @Test
    void downloadCreatesRecordAndJobPerSupportedTaskType() {
        ViewDriver driver = openDownload("6");
        // With channel 6, the click yields a single SBSXXZ record at status 1, plus one job whose
        // recordid points to it.
        driver.click("btnok");
        DynamicObject record = downloads().get(0);
        assertEquals("SBSXXZ", record.getString("tasktype.number"));
        assertEquals("6", record.getString("channel"));
        assertEquals("1", record.getString("executestatus"));
        assertEquals("SBSXXZ", params(0).get("taskCode"));
        assertEquals("6", params(0).get("supplier"));
        assertEquals(record.getLong("id"), params(0).get("recordid"));
        assertTrue(driver.getState().texts("message").get(0).startsWith("申报事项下载中"));

        // 刚下发的同类任务在 10 分钟内执行中：不再下发
        ViewDriver again = openDownload("6");
        // The first record is still running, so a second click adds no record: the count stays at
        // 1 and a confirm reports one organization downloading.
        again.click("btnok");
        assertEquals(1, downloads().size());
        assertTrue(again.getState().getConfirms().get(0).getMessage().contains("您选中1个税务组织的申报清册正在下载中"));

        // 账无忧渠道支持申报清册、我的提醒、我的待办、待缴款信息
        DeleteServiceHelper.delete("tsate_declare_record", new QFilter[]{new QFilter("id", "=", record.getLong("id"))});
        // Once the running record is deleted, channel 1 creates one record per supported task
        // type, four in all.
        openDownload("1").click("btnok");
        List<String> types = new ArrayList<>();
        for (DynamicObject row : downloads()) {
            assertEquals("1", row.getString("channel"));
            types.add(row.getString("tasktype.number"));
        }
        // Sorted because the order in which the records are created is not asserted.
        Collections.sort(types);
        assertEquals(Arrays.asList("DJKXX", "SBSXXZ", "WDDB", "WDTX"), types);
    }

    /**
     * Builds one import row by a JSON round trip of a HashMap. Base data such as org and zsxm is
     * given as a map with a number key. A null orgNumber leaves the org key out entirely, which
     * validation reports as an empty code.
     */
    static ImportBillData row(int index, String orgNumber, String skssqq, String skssqz, String sbzt, String jkzt) {
        Map<String, Object> data = new HashMap<>();
        if (orgNumber != null) {
            data.put("org", Collections.singletonMap("number", orgNumber));
        }
        data.put("zsxm", Collections.singletonMap("number", "1"));
        data.put("sbsx", "增值税申报");
        data.put("skssqq", skssqq);
        data.put("skssqz", skssqz);
        data.put("sbqx", "2024-03-15");
        data.put("sbzt", sbzt);
        data.put("jkzt", jkzt);
        return new ImportBillData(JSON.parseObject(JSON.toJSONString(data)), index);
    }

    static ApiResult importRows(String type, ImportLogger logger, ImportBillData... rows) {
        // The rows go in as a mutable ArrayList, and the type (new or override) is passed as the
        // importtype option.
        return new ChecklistImportPlugin().importData(new ImportContext("tsate_declare_checklist",
                Collections.singletonMap("importtype", type)), new ArrayList<>(Arrays.asList(rows)), logger);
    }

    @Test
    void importAddsValidRowAsChecklist() {
        ImportLogger logger = new ImportLogger();
        // A valid new row writes no log and returns one result per row. The status texts are
        // stored as codes: 已申报 as sbzt 1 and 无需缴款 as jkzt 2.
        ApiResult result = importRows("new", logger, row(1, "ORG01", "2024-02-01", "2024-02-29", "已申报", "无需缴款"));
        assertTrue(logger.getLogs().isEmpty());
        assertEquals("新增成功", ((List<Map<String, Object>>) result.getData()).get(0).get("message"));
        DynamicObject saved = QueryServiceHelper.queryOne("tsate_declare_checklist", "org,taxorg,zsxm,sbzt,jkzt,billstatus,datasource,uniquecode",
                null);
        // Org number ORG01 resolves to org 5000000001 and to tax office 140001.
        assertEquals(5000000001L, saved.getLong("org"));
        assertEquals(140001L, saved.getLong("taxorg"));
        assertEquals("1", saved.getString("sbzt"));
        assertEquals("2", saved.getString("jkzt"));
        // datasource is set to 2 for rows added by this import.
        assertEquals("2", saved.getString("datasource"));
        // The key is rebuilt from org, zsxm 1, a null third argument and the period start and end.
        // Any row with the same org, item and period therefore maps to the same code.
        assertEquals(TsateDeclareChecklistBusiness.getUniqueCode(5000000001L, 1L, null,
                DateUtils.stringToDate("2024-02-01"), DateUtils.stringToDate("2024-02-29")), saved.getString("uniquecode"));
    }

    @Test
    void importValidatesRowsAndImportType() {
        // The key for the January period is stored on an existing checklist, so a later row
        // repeating that period counts as a duplicate.
        String code = TsateDeclareChecklistBusiness.getUniqueCode(5000000001L, 1L, null,
                DateUtils.stringToDate("2024-01-01"), DateUtils.stringToDate("2024-01-31"));
        DataStore.loadJson("{\"tsate_declare_checklist\": [{\"id\": 260001, \"org\": 5000000001, \"zsxm\": 1,"
                + " \"skssqq\": \"2024-01-01\", \"skssqz\": \"2024-01-31\", \"uniquecode\": \"" + code + "\"}]}");
        ImportLogger logger = new ImportLogger();
        ApiResult result = importRows("new", logger,
                row(1, null, "2024-02-01", "2024-02-29", "未申报", "未缴款"),
                row(2, "ORG09", "2024-02-01", "2024-02-29", "未申报", "未缴款"),
                row(3, "ORG01", "2024-02-02", "2024-02-29", "未申报", "未缴款"),
                row(4, "ORG01", "2024-03-01", "2024-02-29", "未申报", "未缴款"),
                row(5, "ORG01", "2024-02-01", "2024-02-29", "申报中", "未缴款"),
                row(6, "ORG01", "2024-02-01", "2024-02-29", "未申报", null),
                row(7, "ORG01", "2024-01-01", "2024-01-31", "已申报", "已缴款"));
        // Each row breaks one rule, in row order: no org, an unknown org, a start off the first of
        // the month, an end before the start, an unknown declare status, a missing pay status, and
        // an existing unique code. Every log entry is a failure.
        List<String> messages = new ArrayList<>();
        for (ImportLogger.Log log : logger.getLogs()) {
            assertTrue(log.isFailed());
            messages.add(log.getRowIndex() + ":" + log.getMessage());
        }
        assertEquals(Arrays.asList("1:组织编码不能为空", "2:该组织不存在", "3:税款所属期起应该等于月初第一天",
                "4:税款所属期止应晚于税款所属期起", "5:申报状态不正确", "6:缴款状态不能为空", "7:数据库已存在记录"), messages);
        // Since every row was rejected, the result data holds no entries.
        assertTrue(((List<?>) result.getData()).isEmpty());

        // 覆盖引入：库里没有的记录不能覆盖，已有的按主键更新
        ImportLogger overrideLogger = new ImportLogger();
        // Override reverses the duplicate rule: row 1 has no stored match and fails, while row 2
        // matches the stored January checklist and is updated.
        ApiResult override = importRows("override", overrideLogger,
                row(1, "ORG01", "2024-02-01", "2024-02-29", "未申报", "未缴款"),
                row(2, "ORG01", "2024-01-01", "2024-01-31", "已申报", "已缴款"));
        assertEquals("1:数据库不存在记录", overrideLogger.getLogs().get(0).getRowIndex() + ":" + overrideLogger.getLogs().get(0).getMessage());
        assertEquals("更新成功", ((List<Map<String, Object>>) override.getData()).get(0).get("message"));
    }
}
