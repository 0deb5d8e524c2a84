/*
 * Tests the Guangzhou electronic tax bureau channel, supplier 4, end to end through
 * MessageSendPluginTest's send helper. It covers direct declaration of three return types followed
 * by a query pass that refreshes declaration status info, returns the bureau already holds for the
 * period, and a wrong tax password. Each request is built from a JOBS row, and setUp rebuilds the
 * SupplierServer, store and records from the channel sample before every test.
 */
package kd.taxc.tsate.mservice;

import static kd.taxc.tsate.mservice.MessageSendPluginTest.assertFailed;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.record;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.row;
import static kd.taxc.tsate.mservice.MessageSendPluginTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;
import standin.supplier.SupplierServer;

/**
 * S1 广州电子税局（渠道 4）经服务商替身服务器：直连申报（登录、缓缴信息、期初、申报、申报结果）、刷新申报结果、
 * 税局已有同期申报与错误的登录
 */
class GzdzsjChannelTest {

    /** 申报类型、申报表、任务记录、所属期起止 */
    private static final String[][] JOBS = {
        {"zzsybnsr", "940001", "540001", "2024-05-01", "2024-05-31"},
        {"zzsxgmnsr", "940002", "540002", "2024-04-01", "2024-06-30"},
        {"qysdsjb", "940003", "540003", "2024-04-01", "2024-06-30"}};

    private SupplierServer server;

    @BeforeEach
    void setUp() {
        server = SupplierServer.local();
        DataStore.reset();
        ServiceRecords.clear();
        server.loadSample("/sample/channels.json");
    }

    /**
     * businessId and recordid go into the JSON unquoted as numbers; organisation 104001 and region
     * guangdong are fixed, and query switches the same job between declaring and querying.
     */
    private static ApiResult job(String[] job, boolean query) {
        return send("{\"key\":\"directdeclare\",\"supplier\":\"4\",\"businessId\":" + job[1] + ",\"recordid\":" + job[2]
                + ",\"messageId\":\"M1\",\"transrc\":\"tsate\",\"type\":\"" + job[0] + "\",\"org\":104001,\"skssqq\":\""
                + job[3] + "\",\"skssqz\":\"" + job[4] + "\",\"sbdq\":\"guangdong\",\"isQuery\":" + query + "}");
    }

    private static String declareStatus(String[] job) {
        return row("tcvat_nsrxx", "declarestatus", Long.parseLong(job[1])).getString("declarestatus");
    }

    @Test
    void declaresEachTypeThenRefreshReadsTheResult() throws Exception {
        // 代码在申报后等 120 秒才查申报结果：三项作业像调度那样同时运行，共约 2 分钟
        ExecutorService pool = Executors.newFixedThreadPool(JOBS.length);
        List<Future<ApiResult>> results = new ArrayList<>();
        for (String[] job : JOBS) {
            results.add(pool.submit(() -> job(job, false)));
        }
        // Futures are read in JOBS order, so index i pairs each result with its own job row,
        // record and return.
        for (int i = 0; i < JOBS.length; i++) {
            assertTrue(results.get(i).get().getSuccess(), results.get(i).get().getMessage());
            assertEquals("2", record(Long.parseLong(JOBS[i][2])).getString("executestatus"));
            assertEquals("declared", declareStatus(JOBS[i]));
        }
        // The pool is shut down only after every declaration has finished; the query calls that
        // follow run one by one on the test thread.
        pool.shutdown();
        for (String[] job : JOBS) {
            assertTrue(job(job, true).getSuccess());
        }
        // 交易流水号记在申报信息上，刷新按它查到已申报，增值税带税局的税额
        for (DynamicObject info : QueryServiceHelper.query("tsate_declare_status_info", "type,executestatus,detailinfo_tag",
                new QFilter[]{new QFilter("org", "=", 104001L)})) {
            // Every status info row of organisation 104001 must show success; only the zzsybnsr
            // detail is checked for the amount 3200.40.
            assertEquals("2", info.getString("executestatus"));
            if ("zzsybnsr".equals(info.getString("type"))) {
                assertTrue(info.getString("detailinfo_tag").contains("3200.40"), info.getString("detailinfo_tag"));
            }
        }
    }

    @Test
    void declarationTheBureauAlreadyHoldsIsDeclared() {
        for (String[] job : new String[][]{JOBS[0], JOBS[2]}) {
            // Seeds the bureau with a declaration of ten for the same taxpayer, type and period,
            // so the channel meets an existing filing.
            server.getBureau().declare("91440101TEST00004X", job[0], job[3], job[4], BigDecimal.TEN, null);
            assertTrue(job(job, false).getSuccess());
            assertEquals("declared", declareStatus(job));
        }
        // The two return types are detected through different bureau messages, and both still end
        // as declared.
        assertTrue(record(540001L).getString("logdetail").contains("您已经申报成功"));
        assertTrue(record(540003L).getString("logdetail").contains("该纳税人重复申报"));
    }

    @Test
    void wrongLoginFailsTheDeclaration() {
        // Overwriting the tax password of config 404001 makes the login for the zzsxgmnsr job
        // fail, which must fail both the record and the return.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(404001L, "tsate_declare_config");
        config.set("taxpassword", "wrong");
        SaveServiceHelper.save(new DynamicObject[]{config});
        assertFalse(job(JOBS[1], false).getSuccess());
        assertFailed(540002L, "登录广州电子税局失败：用户名或密码错误");
        assertEquals("declarefailed", declareStatus(JOBS[1]));
    }
}
