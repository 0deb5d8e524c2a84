package kd.taxc.tsate.formplugin.taxdialog;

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
import kd.taxc.tsate.business.taxdialog.TasteDeclarePopupBusiness;
import kd.taxc.tsate.formplugin.declare.TaxTsateDeclareList2Plugin;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U3 企享云申报前置弹窗：从一键报税列表打开，回答税局问题后发起直连申报
 */
class QxyTaxDialogFormPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /** 在列表上对 500004（企业所得税季报，企享云）点 “税局弹窗”，打开弹窗 */
    private static ViewDriver openPopup() {
        ViewDriver list = ViewDriver.list("tsate_declare_query_list", new HashMap<>(), TaxTsateDeclareList2Plugin.class)
                .controlFilter("org.id", 100001L);
        list.select(500004L);
        list.open().operation("sjtc");
        return list.child(0, QxyTaxDialogFormPlugin.class).open();
    }

    private static String popupStatus() {
        return QueryServiceHelper.queryOne("tsate_pupupdata_declare", "pupupstatus",
                new QFilter[]{new QFilter("sbbid", "=", "500004")}).getString("pupupstatus");
    }

    @Test
    void confirmedAnswerStartsFilingThroughQxy() {
        ViewDriver popup = openPopup();
        assertEquals(Boolean.TRUE, popup.getState().getVisible().get("dropdown_1"));
        popup.setValue("dropdown_1", "01").click("btnok");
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
        popup.setValue("dropdown_1", "02");
        assertEquals(Boolean.TRUE, popup.getState().getVisible().get("dropdown_2"));
        popup.setValue("dropdown_1", "01");
        assertEquals(Boolean.FALSE, popup.getState().getVisible().get("dropdown_2"));
        popup.setValue("dropdown_1", "02").setValue("dropdown_2", "0202").click("btnok");
        assertTrue(popup.getState().lastConfirm("formSettingConfirm").getMessage().contains("【按税局预填数据申报】"));
        popup.confirm("formSettingConfirm", MessageBoxResult.Yes);
        assertEquals("0202", TasteDeclarePopupBusiness.getQxyPopupSelectData(500004L).get("optionCode"));
    }

    @Test
    void cancelledConfirmKeepsPopupOpenAndReturnUnfiled() {
        ViewDriver popup = openPopup();
        popup.setValue("dropdown_1", "01").click("btnok");
        popup.confirm("formSettingConfirm", MessageBoxResult.Cancel);
        assertEquals("0", popupStatus());
        assertTrue(ServiceRecords.getJobs().isEmpty());
        assertTrue(!popup.getState().isClosed());
    }

    @Test
    void returnWithoutPopupDataShowsError() {
        Map<String, Object> params = new HashMap<>();
        params.put("sbbid", "500001");
        ViewDriver popup = ViewDriver.form("tsate_dynamic_popup_qxy", params, QxyTaxDialogFormPlugin.class).open();
        assertTrue(popup.getState().texts("error").get(0).startsWith("未找到需要配置的弹窗数据"));
    }
}
