package kd.taxc.tsate.business.declare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S6f 神州云合申报管理平台地址：经 taxc/tsate/DeclareService.getToken 取令牌（在 004 测试，因其类路径带 001 的微服务）
 */
class SzyhPlatformServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/declare.json"));
    }

    @Test
    void noUrlWhenTokenServerIsUnreachableAndOnlyForSzyhOrgs() {
        SzyhPlatformServiceImpl service = new SzyhPlatformServiceImpl();
        // cloudcc_base_url 指向本机未监听的端口：取令牌失败，不给出平台地址
        assertNull(service.getSzyhPlatformUrl(1L));
        assertFalse(service.support(Collections.singletonList(100001L)));
    }
}
