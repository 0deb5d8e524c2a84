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

/**
 * T8 出口报关单续传：按 pageSize 从上次的位置取下一批报关单请求 CMS，全部取完后按各批结果结束任务
 */
class ExportDeclarationSyncTaskTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    static DynamicObject record() {
        return QueryServiceHelper.queryOne("tsate_declare_record", "executestatus,detaillog,deallog",
                new QFilter[]{new QFilter("id", "=", 500010L)});
    }

    static void run() {
        new ExportDeclarationSyncTask().execute(RequestContext.get(), new HashMap<>(Collections.singletonMap("pageSize", "2")));
    }

    @Test
    void pagesResumeAndTaskEndsAfterLastPage() {
        run();
        assertEquals("1", record().getString("executestatus"));
        assertEquals(2, (int) JSON.parseObject(record().getString("detaillog")).getInteger("index"));
        assertTrue(record().getString("deallog").contains("当前下载到第2条"));

        run();
        assertEquals(3, (int) JSON.parseObject(record().getString("detaillog")).getInteger("index"));
        assertEquals("3", record().getString("executestatus"));
    }
}
