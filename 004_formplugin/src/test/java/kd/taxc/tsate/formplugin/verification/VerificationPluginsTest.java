package kd.taxc.tsate.formplugin.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.view.ViewDriver;

/**
 * U15 税费种核定列表（比对、更新）与 U16 税费种核定信息下载弹窗
 */
class VerificationPluginsTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/checklist.json"));
    }

    static ViewDriver list(Object... pks) {
        return ViewDriver.list("tsate_taxtype_verify", new HashMap<>(), VerificationListPlugin.class).select(pks).open();
    }

    static DynamicObject verify(long id) {
        return QueryServiceHelper.queryOne("tsate_taxtype_verify", "comparestatus,updatestatus", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void compareThenUpdateThroughTaxtypeCard() {
        ViewDriver driver = list(240001L);
        // Comparison status is already written when the operation returns here, even though the
        // message tells the user to refresh later.
        driver.operation("comparedata");
        // 纳税主体上没有该品目的核定：有差异
        assertEquals("diff", verify(240001L).getString("comparestatus"));
        assertEquals("数据比对中，请稍后刷新界面查看比对结果", driver.getState().texts("success").get(0));
        // Update is allowed because the comparison left the record at diff.
        driver.operation("updatetaxtype");
        assertEquals("updated", verify(240001L).getString("updatestatus"));
        // The update adds a monthly row to tax main 120002.
        assertEquals(1, QueryServiceHelper.query("tctb_tax_main", "qtsfentity.taxperiod",
                new QFilter[]{new QFilter("id", "=", 120002L), new QFilter("qtsfentity.taxperiod", "=", "month")}).size());
    }

    @Test
    void compareAndUpdateRules() {
        // 240002 is a failed comparison in the second org and 240003 a same result in the first,
        // for the rule checks below.
        DataStore.loadJson("{\"tsate_taxtype_verify\": [{\"id\": 240002, \"org\": 5000000002, \"zsxm\": 1, \"comparestatus\": \"fail\","
                + " \"updatestatus\": \"undo\"}, {\"id\": 240003, \"org\": 5000000001, \"zsxm\": 1, \"comparestatus\": \"same\","
                + " \"updatestatus\": \"without\"}]}");
        // 同一组织比对失败的记录须全部勾选
        ViewDriver part = list(240001L);
        part.operation("comparedata");
        // Selecting 240001 alone leaves 240002, also failed in the same org, unselected, so the
        // comparison is refused and 240001 stays at fail.
        assertTrue(part.getState().texts("error").get(0).startsWith("只有勾选税务组织内全部差异比对结果为比对失败"));
        assertEquals("fail", verify(240001L).getString("comparestatus"));

        ViewDriver same = list(240003L);
        same.operation("comparedata");
        same.operation("updatetaxtype");
        // 240003 is at same, so both operations are refused. Compare needs fail and update needs
        // diff, and the errors appear in that order.
        assertTrue(same.getState().texts("error").get(0).startsWith("仅差异比对结果=比对失败"));
        assertTrue(same.getState().texts("error").get(1).startsWith("仅差异比对结果=有差异"));
        assertEquals("without", verify(240003L).getString("updatestatus"));
    }

    static ViewDriver openDownload() {
        ViewDriver parent = list();
        parent.filterContainerInit(new String[]{"org.name"}, null);
        parent.operation("zlxz");
        ViewDriver dialog = parent.child(0, VerificationDownloadPlugin.class);
        dialog.open();
        return dialog;
    }

    @Test
    void downloadUsesEachOrgsChannel() {
        ViewDriver dialog = openDownload();
        // Each org's record uses its own channel: 1 for the first org, 3 for the second.
        dialog.setValue("org", new Object[]{5000000001L, 5000000002L});
        dialog.click("btnok");

        Map<String, String> channels = new HashMap<>();
        for (DynamicObject record : QueryServiceHelper.query("tsate_declare_record", "org,channel,executestatus",
                new QFilter[]{new QFilter("tasktype.number", "=", "SFZHDXX")})) {
            channels.put(record.getString("org"), record.getString("channel"));
        }
        assertEquals("1", channels.get("5000000001"));
        assertEquals("3", channels.get("5000000002"));
        assertEquals(2, ServiceRecords.getJobs().size());
        // The second job belongs to the second org, as its supplier 3 and tax id show.
        Map<String, Object> params = (Map<String, Object>) ServiceRecords.getJobs().get(1).get("params");
        assertEquals("sfzhdxx", params.get("key"));
        assertEquals("3", params.get("supplier"));
        assertEquals("91330100MA2KTEST02", params.get("nsrsbh"));
        assertTrue(((FormView) dialog.getView().getParentView()).getState().texts("success").get(0).startsWith("税费种核定信息下载中"));

        // 下载执行中的组织不再下发
        ViewDriver again = openDownload();
        // Both orgs already have downloads running, so no job is added and only the operation
        // result form is shown.
        again.click("btnok");
        assertEquals(2, ServiceRecords.getJobs().size());
        assertEquals("bos_operationresult", again.getState().getShownForms().get(0).getFormId());
    }
}
