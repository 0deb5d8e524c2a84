/*
 * Runs IscZwyPreinsDataService.afterExecuteSqlWithResult on an emptied store and checks the
 * isc_apic_script rows it writes. A second run must still succeed and leave the count at 20, so
 * scripts are matched by number rather than added again.
 */
package kd.taxc.tsate.mservice.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * G2 账无忧集成云预置：导入账无忧请求所用的集成 API 脚本
 */
class IscZwyPreinsDataServiceTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
    }

    /**
     * Collects script numbers into a set, which would hide duplicate rows. That is why the second
     * run counts ids instead.
     */
    static Set<String> scripts() {
        return QueryServiceHelper.query("isc_apic_script", "number", null).stream()
                .map(row -> row.getString("number")).collect(Collectors.toSet());
    }

    @Test
    void importsTheZwyScriptsOnceEach() {
        // Only the third argument, "taxc", is supplied; the others are null.
        UpgradeResult result = new IscZwyPreinsDataService().afterExecuteSqlWithResult(null, null, "taxc", null);
        assertTrue(result.isSuccess(), result.getLog());
        assertEquals(20, scripts().size());
        assertTrue(scripts().contains("script_zwy_verify"));
        assertTrue(scripts().contains("script_zwy_token"));
        // 再次执行按编码更新，不重复
        assertTrue(new IscZwyPreinsDataService().afterExecuteSqlWithResult(null, null, "taxc", null).isSuccess());
        assertEquals(20, QueryServiceHelper.query("isc_apic_script", "id", null).size());
    }
}
