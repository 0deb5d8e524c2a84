/*
 * Tests the newer one-click filing list plugin against sample returns that are reloaded before
 * each test. The tests cover which toolbar buttons each organisation's channels show, when the
 * dynamic popup opens, when offline confirmation is refused, and how a refresh reconciles running
 * direct-filing records with the channel. Each test opens the list through ViewDriver, filtered by
 * org and with rows selected, then fires an operation or item click. It then checks the view state
 * or reads the stored return and record rows back.
 */
package kd.taxc.tsate.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U2 一键报税列表（新）：按组织渠道显示按钮、企享云弹窗、线下确认与同步刷新
 */
class TaxTsateDeclareList2PluginTest {

    @BeforeEach
    void setUp() {
        // The store and the recorded jobs and events are cleared before loading, so nothing from
        // an earlier test reaches later checks such as the empty-jobs assertion.
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    static ViewDriver open(long orgId, Object... pks) {
        // The list is limited to one organisation through a control filter on org.id, and that
        // filter alone decides which channels, and so which buttons, the plugin shows.
        ViewDriver driver = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareList2Plugin.class)
                .controlFilter("org.id", orgId);
        // Rows are selected on the driver before open(), and tests act on the driver that open()
        // returns.
        driver.select(pks);
        return driver.open();
    }

    static String status(long id, String field) {
        // Reads one field of a return row by id as a string, so status codes such as "declared" or
        // "0" are compared as text.
        return QueryServiceHelper.queryOne("tcvat_nsrxx", field, new QFilter[]{new QFilter("id", "=", id)}).getString(field);
    }

    @Test
    void openingShowsButtonsOfTheOrgChannels() {
        // 浙江 + 账无忧（另配企享云）：预约缴款、同步状态；无作废、无市综平台
        Map<String, Boolean> zj = open(100001L).getState().getVisible();
        assertEquals(Boolean.TRUE, zj.get("btn_yyjk"));
        assertEquals(Boolean.TRUE, zj.get("btn_cancelyyjk"));
        assertEquals(Boolean.TRUE, zj.get("btn_refreshstatus"));
        assertEquals(Boolean.FALSE, zj.get("btn_undo"));
        assertEquals(Boolean.FALSE, zj.get("btn_szyhplatform"));
        // 广西 + 云账房：只有作废
        ViewDriver gx = open(100002L);
        Map<String, Boolean> yzf = gx.getState().getVisible();
        assertEquals(Boolean.TRUE, yzf.get("btn_undo"));
        assertEquals(Boolean.FALSE, yzf.get("btn_yyjk"));
        assertEquals(Boolean.FALSE, yzf.get("btn_refreshstatus"));
        // Org 100002 must leave "5" under current_channel in the page cache, which is the channel
        // value later list actions read back.
        assertEquals("5", gx.getView().getPageCache().get("current_channel"));
    }

    @Test
    void popupOpensOnlyForReturnsWithQxyQuestions() {
        ViewDriver driver = open(100001L, 500004L);
        driver.operation("sjtc");
        FormShowParameter shown = driver.getState().getShownForms().get(0);
        assertEquals("tsate_dynamic_popup_qxy", shown.getFormId());
        // Return 500004 has popup questions, so the form opens in ADDNEW status with the return id
        // passed as the string "500004" in sbbid.
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals("500004", shown.getCustomParams().get("sbbid"));

        ViewDriver none = open(100001L, 500001L);
        none.operation("sjtc");
        assertTrue(none.getState().getShownForms().isEmpty());
        // Return 500001 has no popup setup, so no form is shown and only a tip is raised.
        assertTrue(none.getState().texts("tip").get(0).startsWith("该申报表不存在弹窗设置"));
    }

    @Test
    void manualDeclareOnlyForUndeclaredReturns() {
        ViewDriver refused = open(100001L, 500002L);
        refused.operation("apply");
        // Return 500002 is already declared, so the offline confirmation is refused with an error
        // instead of changing status.
        assertTrue(refused.getState().texts("error").get(0).startsWith("操作失败:只有申报状态未申报或申报失败状态可确认申报"));

        open(100001L, 500001L).operation("apply");
        assertEquals("declared", status(500001L, "declarestatus"));
        // A declaretype of "0" marks a manual declaration, as opposed to "1" for direct filing in
        // the other list tests.
        assertEquals("0", status(500001L, "declaretype"));
    }

    @Test
    void refreshQueriesRunningTasksThroughTheChannel() {
        // 500005 有执行中的直连申报记录（10 分钟前提交）：刷新时同步查询账无忧，先发起期初数据获取，
        // 再次刷新时账无忧没有该申报，重新申报成功
        SupplierServer.local().loadSample("/sample/declare.json");
        open(100001L).itemClick("refresh");
        String executestatus = QueryServiceHelper.queryOne("tsate_declare_record", "executestatus",
                new QFilter[]{new QFilter("id", "=", 600001L)}).getString("executestatus");
        // After the first refresh the record is still executing ("1") because the channel was only
        // asked for its opening data.
        assertEquals("1", executestatus);
        open(100001L).itemClick("refresh");
        assertEquals("declared", status(500005L, "declarestatus"));
        // The second refresh finishes the filing inline, so the return becomes declared without
        // any background job being dispatched.
        assertTrue(ServiceRecords.getJobs().isEmpty());
    }
}
