/*
 * Tests the platform address service against a local supplier server. The URL must carry a token
 * that the server issued and must point at the server's sso path. setUp starts the server, clears
 * stored data and recorded calls, and loads the declare sample through the server.
 */
package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S6f 神州云合申报管理平台地址：经 taxc/tsate/DeclareService.getToken 取令牌（在 004 测试，因其类路径带 001 的微服务）
 */
class SzyhPlatformServiceImplTest {

    private SupplierServer server;

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/declare.json");
    }

    @Test
    void platformUrlCarriesTheIssuedTokenAndOnlyForSzyhOrgs() {
        SzyhPlatformServiceImpl service = new SzyhPlatformServiceImpl();
        String url = service.getSzyhPlatformUrl(1L);
        // Pulls the hex token out of the security_token query parameter and asks the server which
        // client it was issued to.
        String token = url.replaceAll(".*security_token=([0-9a-f]+).*", "$1");
        assertEquals("cloudcc:tsate-test", server.getBureau().tokenClient(token));
        assertTrue(url.startsWith("http://127.0.0.1:" + server.getPort() + "/cloudcc/sso?"), url);
        // 取不到令牌时不给出平台地址
        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 420009, \"key\": \"cloudcc_access_id\", \"value\": \"x\"}]}");
        assertNull(service.getSzyhPlatformUrl(1L));
        // support returns false for org 100001 with this data.
        assertFalse(service.support(Collections.singletonList(100001L)));
    }
}
