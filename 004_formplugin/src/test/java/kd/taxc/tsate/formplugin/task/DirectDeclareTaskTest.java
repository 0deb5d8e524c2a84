/*
 * Tests how the direct-filing job routes its parameters. Key directdeclare is handled by the
 * direct-declare plugin, which uses the return's configured channel. Any other key goes to the
 * message-send plugin, which uses the supplier given in the parameters. Each test builds the same
 * parameter map around return 500005 and its running record 600001 and varies only the key. It
 * then checks the record and the return status. The public execute entry stops at the licence
 * check, while doExecute runs the routing directly.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * T9 直连申报作业：按 key 把消息分到 DirectDeclarePlugin 或 MessageSendPlugin
 */
class DirectDeclareTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    /** 500005 已提交待申报，600001 是它执行中的直连申报记录；supplier 9 没有渠道服务 */
    private static Map<String, Object> params(String key) {
        Map<String, Object> params = new HashMap<>();
        // Supplier "9" has no channel service, so a handler that trusts this parameter fails,
        // while one that reads the return's channel does not.
        params.put("key", key);
        params.put("businessId", "500005");
        params.put("recordid", 600001L);
        params.put("supplier", "9");
        params.put("nsrsbh", "91330100TEST00001X");
        params.put("messageId", "m1");
        params.put("isQuery", false);
        return params;
    }

    private static DynamicObject record() {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,logdetail",
                new QFilter[]{new QFilter("id", "=", 600001L)});
    }

    private static String declareStatus() {
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "declarestatus",
                new QFilter[]{new QFilter("id", "=", 500005L)}).getString("declarestatus");
    }

    @Test
    void filingKeyGoesToDirectDeclarePluginWhichUsesTheReturnChannel() {
        // The local supplier server must hold the sample so that the return's own channel can
        // complete the filing.
        SupplierServer.local().loadSample("/sample/declare.json");
        new DirectDeclareTask().doExecute(RequestContext.get(), params("directdeclare"));
        // 渠道取申报表配置的账无忧（服务商替身服务器）而不是参数里的 9
        assertEquals("2", record().getString("executestatus"));
        assertEquals("declared", declareStatus());
    }

    @Test
    void otherKeysGoToMessageSendPluginWithTheGivenSupplier() {
        new DirectDeclareTask().doExecute(RequestContext.get(), params("tbzt"));
        // For key tbzt, supplier 9 is used, so the record fails ("3") with a log naming that
        // channel and the return stays submitted.
        assertEquals("3", record().getString("executestatus"));
        assertEquals("未找到申报渠道的处理服务，渠道：9", record().getString("logdetail"));
        assertEquals("submitted", declareStatus());
    }

    @Test
    void platformStartStopsAtTheLicenceCheck() {
        // execute stops before any routing, so the record is still executing and the return is
        // still submitted.
        new DirectDeclareTask().execute(RequestContext.get(), params("directdeclare"));
        assertEquals("1", record().getString("executestatus"));
        assertEquals("submitted", declareStatus());
    }
}
