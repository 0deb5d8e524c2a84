/*
 * Tests the DeclareService getToken call, dispatched through DispatchServiceHelper. The
 * SupplierServer's bureau must attribute the returned token to client cloudcc:ak01, both with the
 * default setting and with ISC_SWITCH_SZYH set to on. An access id the server does not know, ak02,
 * must fail with the server's own message. setUp resets the data store and service records and
 * then loads the channel sample, so each test starts from the same data.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S3 神州云合 token：直连时向服务商替身服务器取得令牌，不认识的 AccessKeyID 得到其错误；打开 ISC_SWITCH_SZYH 时经集成云（tdm）转发
 */
class DeclareServiceTest {

    private SupplierServer server;

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * Dispatches by app, module and service name with no arguments and casts the result to
     * ApiResult.
     */
    static ApiResult getToken() {
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareService", "getToken");
    }

    @Test
    void tokenRequestGoesDirectOrThroughIsc() {
        assertEquals("cloudcc:ak01", server.getBureau().tokenClient((String) getToken().getData()));
        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 399, \"key\": \"ISC_SWITCH_SZYH\", \"value\": \"on\"}]}");
        assertEquals("cloudcc:ak01", server.getBureau().tokenClient((String) getToken().getData()));

        // Once cloudcc_access_id is loaded as ak02, the call must fail and surface the message
        // text returned by the server.
        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 306, \"key\": \"cloudcc_access_id\", \"value\": \"ak02\"}]}");
        ApiResult result = getToken();
        assertFalse(result.getSuccess());
        assertEquals("AccessKeyID 不存在：ak02", result.getMessage());
    }
}
