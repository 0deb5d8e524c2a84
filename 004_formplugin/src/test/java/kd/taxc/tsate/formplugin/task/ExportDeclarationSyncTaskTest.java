/*
 * Runs the export-declaration sync task twice with pageSize 2 against declare record 500010.
 * detaillog holds the JSON position (index, successSize, isSuccess), which lets the second run
 * resume where the first stopped. The record stays at status "1" while declarations remain and
 * moves to "2" once the last one is fetched. Each fetched declaration is saved to
 * tdm_export_declaration.
 */
package kd.taxc.tsate.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * T8 出口报关单续传：按 pageSize 从上次的位置取下一批报关单向 CMS 替身要数据，存入 tdm 出口报关单，全部取完后结束任务
 */
class ExportDeclarationSyncTaskTest {

    @BeforeEach
    void setUp() {
        SupplierServer server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    static DynamicObject record() {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,detaillog,deallog",
                new QFilter[]{new QFilter("id", "=", 500010L)});
    }

    /**
     * Each run asks for at most two declarations; the sample has three, so the first run stops at
     * index 2 and the second fetches the remaining one.
     */
    static void run() {
        new ExportDeclarationSyncTask().execute(RequestContext.get(), new HashMap<>(Collections.singletonMap("pageSize", "2")));
    }

    @Test
    void pagesResumeAndTaskEndsAfterLastPage() {
        run();
        assertEquals("1", record().getString("executestatus"));
        // Both sides are parsed before comparing, so key order in the stored JSON does not matter.
        assertEquals(JSON.parseObject("{\"index\":2,\"successSize\":2,\"isSuccess\":true}"),
                JSON.parseObject(record().getString("detaillog")));
        // deallog carries a readable progress line that matches the index stored in detaillog.
        assertTrue(record().getString("deallog").contains("当前下载到第2条"));

        run();
        // successSize adds up across runs: 2 from the first page plus 1 from the second gives 3.
        assertEquals(3, (int) JSON.parseObject(record().getString("detaillog")).getInteger("successSize"));
        assertEquals("2", record().getString("executestatus"));
        // The third declaration is stored exactly once, under its billno and org 100001.
        assertEquals(1, QueryServiceHelper.query("tdm_export_declaration", "id",
                new QFilter[]{new QFilter("billno", "=", "530120240000000003"), new QFilter("org", "=", 100001L)}).size());
    }
}
