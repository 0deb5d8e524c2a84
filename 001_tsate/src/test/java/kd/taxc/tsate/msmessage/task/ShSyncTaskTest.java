/*
 * Runs the tax number sync through ShMessageSendPlugin.doCustomService with flag syn_sh_submit for
 * org 100001. It then checks the returned ApiResult, the record and dynsh status rows, and the
 * stored taxpayer info. setUp loads the records sample into an emptied DataStore. It also keeps
 * the SupplierServer in a field, so a test can ask its bureau for the org id that registration
 * yields.
 */
package kd.taxc.tsate.msmessage.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S8 神州云合税号同步（taxc/tsate/ShMessageSendPlugin 在线程池中执行 ShSyncTask），经服务商替身服务器的组织初始化
 */
class ShSyncTaskTest {

    private SupplierServer server;

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/records.json");
    }

    /**
     * Builds the map the plugin reads: the flag that selects the sync, and a list holding the
     * single org id.
     */
    static ApiResult sync() {
        Map<String, Object> params = new HashMap<>();
        params.put("flag", "syn_sh_submit");
        params.put("org_ids", Collections.singletonList(100001L));
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "ShMessageSendPlugin",
                "doCustomService", new Object[]{params});
    }

    static String status(String entity, String field, long id) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)}).getString(field);
    }

    @Test
    void orgInitRegistersTheTaxpayerAndMarksRecordAndStatusDone() {
        // One org is synced and none fail. Record 100711 and dynsh row 100701 both reach "2". The
        // stored orgid must equal what the bureau's register returns for cloudcc and that tax
        // number.
        assertEquals("税号同步完成：共 1 个，失败 0 个", sync().getMessage());
        assertEquals("2", status("tsate_declare_record", "executestatus", 100711L));
        assertEquals("2", status("tsate_declare_dynsh", "status", 100701L));
        DynamicObject shinfo = QueryServiceHelper.queryOne("tsate_declare_shinfo", "orgtaxnum,orgid", null);
        assertEquals(server.getBureau().register("cloudcc", "91110000TEST00001X"), shinfo.getString("orgid"));
    }

    @Test
    void unknownGroupFailsTheSync() {
        // Loads setting row 100028 with cloudcc_access_group_id set to G09. The sync then fails:
        // dynsh row 100701 goes to "3", and the record's logdetail starts with the message that
        // the group does not exist.
        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 100028, \"key\": \"cloudcc_access_group_id\", \"value\": \"G09\"}]}");
        assertFalse(sync().getSuccess());
        assertEquals("3", status("tsate_declare_dynsh", "status", 100701L));
        assertTrue(status("tsate_declare_record", "logdetail", 100711L).startsWith("集团不存在：G09"));
    }
}
