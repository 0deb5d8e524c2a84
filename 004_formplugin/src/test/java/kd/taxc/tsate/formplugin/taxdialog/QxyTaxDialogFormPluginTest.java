/*
 * Checks the pre-filing popup that the declaration list opens for return 500004, a quarterly
 * corporate income tax return. Answering the popup and confirming saves the answer, marks the
 * return submitted, writes a ZLSB declare record and dispatches a direct-declare job. runLastJob
 * then plays that job: it first submits the return and then queries the result. After that, the
 * return's status and the supplier server's bureau copy show the outcome. Later list operations
 * (fastpay, undo, directdeclare) go through the same job path.
 */
package kd.taxc.tsate.formplugin.taxdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.formplugin.declare.TaxTsateDeclareList2Plugin;
import kd.taxc.tsate.formplugin.declare.TaxTsateDeclareListPlugin;
import kd.taxc.tsate.formplugin.task.DirectDeclareTask;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;
import standin.view.ViewDriver;

/**
 * U3 企享云申报前置弹窗：从一键报税列表打开，回答税局问题后发起直连申报
 */
class QxyTaxDialogFormPluginTest {

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/declare.json");
    }

    /**
     * Set in setUp and used by answerAndFile to read the bureau's copy of the filed return.
     */
    private SupplierServer server;

    /** 最后派发的作业在许可校验之后做的事（DirectDeclareTask.doExecute）：下发到企享云，再以 isQuery 取回结果 */
    private static void runLastJob() {
        // The params are copied, so adding isQuery does not change the job recorded in
        // ServiceRecords.
        List<Map<String, Object>> jobs = ServiceRecords.getJobs();
        Map<String, Object> params = new HashMap<>((Map<String, Object>) jobs.get(jobs.size() - 1).get("params"));
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
        // Order matters: the first call submits the return and the second, with isQuery true,
        // fetches the result; querying first would find nothing to collect.
        params.put("isQuery", true);
        new DirectDeclareTask().doExecute(RequestContext.get(), params);
    }

    /** 一键报税列表（企享云、企业所得税季报）对 500004 执行操作并确认，再运行派发的作业 */
    private static void listOperation(String key) {
        // The filters on type qysdsjb and the tax authority id make row 500004 visible, so it can
        // be selected.
        ViewDriver list = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareListPlugin.class)
                .controlFilter("type", "qysdsjb").controlFilter("taxauthority.id", "1010868748401298555");
        list.select(500004L);
        list.open().operation(key);
        // Only the Yes answer to the operation's confirm dispatches a job; without it runLastJob
        // would replay an older job, or fail if the list is empty.
        list.confirm(key, MessageBoxResult.Yes);
        runLastJob();
    }

    private static String declare(String field) {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", field, new QFilter[]{new QFilter("id", "=", 500004L)}).getString(field);
    }

    /** 回答弹窗并运行派发的直连申报作业 */
    private JSONObject answerAndFile() {
        // Answer "01" (file with system data) is chosen and confirmed before the job runs, which
        // is what lets the filing pass the bureau's question.
        ViewDriver popup = openPopup();
        popup.setValue("dropdown_1", "01").click("btnok");
        popup.confirm("formSettingConfirm", MessageBoxResult.Yes);
        runLastJob();
        assertEquals("declared", declare("declarestatus"));
        assertEquals("2", popupStatus());
        // The bureau keeps the filed return under the taxpayer id, the type and the first-quarter
        // 2024 period; tests later check its paid and voided flags.
        return server.getBureau().findDeclaration("91330100TEST00001X", "qysdsjb", "2024-01-01", "2024-03-31");
    }

    @Test
    void answerGoesToQxyWithTheDeclarationAndThePaymentFollows() {
        JSONObject filed = answerAndFile();
        // compareTo is used so the scale does not matter: 3000 and 3000.00 both count as equal.
        assertEquals(0, new BigDecimal("3000").compareTo(filed.getBigDecimal("amount")));
        // Payment runs as a second job after filing, and sets paystatus on the return and paid on
        // the bureau's copy.
        listOperation("fastpay");
        assertEquals("paid", declare("paystatus"));
        assertTrue(filed.getBooleanValue("paid"));
    }

    @Test
    void undoVoidsTheUnpaidDeclarationAtTheBureau() {
        JSONObject filed = answerAndFile();
        // Undo on an unpaid filed return puts it back to editing and voids the copy at the bureau.
        listOperation("undo");
        assertEquals("editing", declare("declarestatus"));
        assertTrue(filed.getBooleanValue("voided"));
    }

    @Test
    void filingWithoutAnsweringTheBureauQuestionFails() {
        // Filing straight from the list, with no saved popup answer, fails, and the log says the
        // bureau needs the pre-filing question answered.
        listOperation("directdeclare");
        assertEquals("declarefailed", declare("declarestatus"));
        assertTrue(QueryServiceHelper.queryOne("tsate_declare_record", "logdetail", new QFilter[]{new QFilter("sbbid", "=", "500004")})
                .getString("logdetail").contains("税局需要确认：申报前确认事项"));
    }

    /** 在列表上对 500004（企业所得税季报，企享云）点 “税局弹窗”，打开弹窗 */
    private static ViewDriver openPopup() {
        ViewDriver list = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareList2Plugin.class)
                .controlFilter("org.id", 100001L);
        list.select(500004L);
        list.open().operation("sjtc");
        // The sjtc operation opens the popup as the list's first child view, which is then opened
        // with the plugin under test.
        return list.child(0, QxyTaxDialogFormPlugin.class).open();
    }

    private static String popupStatus() {
        // Popup status "0" means not confirmed, "1" confirmed, and "2" filed after the job ran;
        // these are the values the tests check.
        return QueryServiceHelper.queryOne("tsate_pupupdata_declare", "pupupstatus",
                new QFilter[]{new QFilter("sbbid", "=", "500004")}).getString("pupupstatus");
    }

    @Test
    void confirmedAnswerStartsFilingThroughQxy() {
        ViewDriver popup = openPopup();
        // Only the first-level dropdown is shown on open; the second level depends on its answer.
        assertEquals(Boolean.TRUE, popup.getState().getVisible().get("dropdown_1"));
        popup.setValue("dropdown_1", "01").click("btnok");
        // The confirm message names the chosen option, so the user sees what will be filed before
        // agreeing.
        assertTrue(popup.getState().lastConfirm("formSettingConfirm").getMessage().contains("【按系统数据申报】"));
        popup.confirm("formSettingConfirm", MessageBoxResult.Yes);

        assertEquals("1", popupStatus());
        assertEquals("01", TasteDeclarePopupBusiness.getQxyPopupSelectData(500004L).get("optionCode"));
        assertEquals("submitted", QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus",
                new QFilter[]{new QFilter("id", "=", 500004L)}).getString("declarestatus"));
        DynamicObject record = QueryServiceHelper.queryOne("tsate_declare_record", "id,tasktype.number,channel",
                new QFilter[]{new QFilter("sbbid", "=", "500004")});
        assertEquals("ZLSB", record.getString("tasktype.number"));
        assertEquals("8", record.getString("channel"));
        // ServiceRecords was cleared in setUp, so the first job is the one this confirmation
        // dispatched.
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(0).get("params");
        assertEquals("directdeclare", params.get("key"));
        assertEquals(record.getLong("id"), params.get("recordid"));
        assertTrue(popup.getState().isClosed());

        // 再次打开为修改状态，显示已保存的回答
        ViewDriver again = openPopup();
        assertEquals("01", again.getView().getModel().getValue("dropdown_1"));
    }

    @Test
    void secondLevelFollowsTheFirstAndTheDeepestAnswerIsKept() {
        ViewDriver popup = openPopup();
        assertEquals("请按实际情况选择申报数据来源", popup.getView().getModel().getValue("momo"));
        // Choosing "02" shows dropdown_2, and switching back to "01" hides it again.
        popup.setValue("dropdown_1", "02");
        assertEquals(Boolean.TRUE, popup.getState().getVisible().get("dropdown_2"));
        popup.setValue("dropdown_1", "01");
        assertEquals(Boolean.FALSE, popup.getState().getVisible().get("dropdown_2"));
        popup.setValue("dropdown_1", "02").setValue("dropdown_2", "0202").click("btnok");
        assertTrue(popup.getState().lastConfirm("formSettingConfirm").getMessage().contains("【按税局预填数据申报】"));
        popup.confirm("formSettingConfirm", MessageBoxResult.Yes);
        // The second-level answer "0202" is saved in place of its parent "02".
        assertEquals("0202", TasteDeclarePopupBusiness.getQxyPopupSelectData(500004L).get("optionCode"));
    }

    @Test
    void cancelledConfirmKeepsPopupOpenAndReturnUnfiled() {
        ViewDriver popup = openPopup();
        popup.setValue("dropdown_1", "01").click("btnok");
        // Cancelling leaves the status at "0", dispatches no job and keeps the popup open for
        // another try.
        popup.confirm("formSettingConfirm", MessageBoxResult.Cancel);
        assertEquals("0", popupStatus());
        assertTrue(ServiceRecords.getJobs().isEmpty());
        assertTrue(!popup.getState().isClosed());
    }

    @Test
    void returnWithoutPopupDataShowsError() {
        Map<String, Object> params = new HashMap<>();
        // Return 500001 has no popup data, so opening the form directly shows an error instead of
        // questions.
        params.put("sbbid", "500001");
        ViewDriver popup = ViewDriver.form("tsate_dynamic_popup_qxy", params, QxyTaxDialogFormPlugin.class).open();
        assertTrue(popup.getState().texts("error").get(0).startsWith("未找到需要配置的弹窗数据"));
    }
}
