/*
 * Tests revocation of running export customs-declaration download tasks in the task monitoring
 * list. The list is opened with task type CKBGDXZ and org 100001 passed as parameters, with
 * records selected. The revocation operation asks for confirmation under rev_confirm, and only a
 * Yes answer changes records. Revocation skips records of any other task type, and the button is
 * shown only while the list is filtered to that task type.
 */
package kd.taxc.tsate.formplugin.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U12 任务监控：撤销执行中的出口报关单下载任务
 */
class DirectDeclareRecordListPluginTest {

    /**
     * Primary keys of the two task type rows in the sample data: export customs-declaration
     * download and data validation.
     */
    private static final long CKBGDXZ_ID = 1923265198383559680L;
    private static final long SJYZ_ID = 1478158897171891200L;

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/records.json"));
    }

    static ViewDriver open(Object... pks) {
        Map<String, Object> params = new HashMap<>();
        // These show parameters preset the list to the export download task type and one
        // organisation.
        params.put("tasktype.number", "CKBGDXZ");
        params.put("org", 100001L);
        ViewDriver driver = ViewDriver.list("tsate_declare_record", params, DirectDeclareRecordListPlugin.class);
        driver.select(pks);
        return driver.open();
    }

    static DynamicObject record(long id) {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,deallog",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void revokeRunningCmsExportTask() {
        ViewDriver driver = open(100201L);
        driver.operation("revocation");
        // The confirmation message begins with the number of selected tasks, here one.
        assertTrue(driver.getState().lastConfirm("rev_confirm").getMessage().startsWith("您已选中1条任务"));
        driver.confirm("rev_confirm", MessageBoxResult.Yes);

        // On Yes, the record moves from executing ("1") to "3", and a manual-revocation reason is
        // appended to the end of deallog.
        assertEquals("3", record(100201L).getString("executestatus"));
        assertTrue(record(100201L).getString("deallog").endsWith("失败原因：手工撤销。"));
        assertEquals("成功撤销1条任务，请关注。", driver.getState().texts("success").get(0));
    }

    @Test
    void onlyConfirmedCmsExportTasksAreRevoked() {
        ViewDriver cancelled = open(100201L);
        cancelled.operation("revocation");
        cancelled.confirm("rev_confirm", MessageBoxResult.Cancel);
        // Cancel leaves the record executing.
        assertEquals("1", record(100201L).getString("executestatus"));

        // 数据验证（账无忧）任务不是出口报关单下载，不撤销
        ViewDriver mixed = open(100201L, 100202L);
        // With one task of each type selected, only 100201 is revoked, so the success message
        // still counts one task.
        mixed.operation("revocation");
        mixed.confirm("rev_confirm", MessageBoxResult.Yes);
        assertEquals("3", record(100201L).getString("executestatus"));
        assertEquals("1", record(100202L).getString("executestatus"));
        assertEquals("成功撤销1条任务，请关注。", mixed.getState().texts("success").get(0));

        // 撤销按钮只在按出口报关单下载任务类型过滤时显示
        ViewDriver driver = open();
        // Visibility follows the tasktype.id search filter: the button appears for the export
        // download type and hides for the data validation type.
        driver.search(ViewDriver.filterValue("tasktype.id", CKBGDXZ_ID));
        assertEquals(Boolean.TRUE, driver.getState().getVisible().get("revocation"));
        driver.search(ViewDriver.filterValue("tasktype.id", SJYZ_ID));
        assertEquals(Boolean.FALSE, driver.getState().getVisible().get("revocation"));
    }
}
