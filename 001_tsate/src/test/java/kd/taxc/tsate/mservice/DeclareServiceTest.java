package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S3 神州云合 token：直连时 HTTP 请求 cloudcc_base_url 失败记为异常；打开 ISC_SWITCH_SZYH 时经集成云（tdm）转发，无应答记为返回为空
 */
class DeclareServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    static ApiResult getToken() {
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "DeclareService", "getToken");
    }

    @Test
    void tokenRequestGoesDirectOrThroughIsc() {
        ApiResult result = getToken();
        assertFalse(result.getSuccess());
        assertEquals("获取token异常", result.getMessage());

        DataStore.loadJson("{\"tsate_param_setting\": [{\"id\": 399, \"key\": \"ISC_SWITCH_SZYH\", \"value\": \"on\"}]}");
        result = getToken();
        assertFalse(result.getSuccess());
        assertEquals("下发返回为空", result.getMessage());
    }
}
