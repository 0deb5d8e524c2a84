/*
 * Drives MessageSendPlugin.doCustomService through DispatchServiceHelper with JSON requests, then
 * checks the error code it returns and the declare record it leaves behind. setUp resets DataStore
 * and ServiceRecords and then loads channels.json, so every test starts from the same rows. No
 * SupplierServer is started here, so each channel call fails and writes its own failure text to
 * the record. The static helpers send, row, record and assertFailed are imported by the other
 * channel tests in this package.
 */
package kd.taxc.tsate.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.service.ServiceRecords;
import standin.store.DataStore;

/**
 * S1 渠道消息入口：各操作经 SupplierTaskServiceHelper 分发到各渠道，渠道服务器不在本机时按各自代码记录失败
 */
class MessageSendPluginTest {

    @BeforeEach
    void setUp() {
        DataStore.reset();
        ServiceRecords.clear();
        DataStore.load(getClass().getResourceAsStream("/sample/channels.json"));
    }

    /**
     * Parses the JSON into a Map and passes that map as the only argument of doCustomService; the
     * cast expects the service to answer with an ApiResult.
     */
    static ApiResult send(String json) {
        return (ApiResult) DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",
                new Object[]{JSON.parseObject(json, Map.class)});
    }

    /**
     * Reads the given fields of the single row whose id equals the argument, so several matching
     * rows are not expected.
     */
    static DynamicObject row(String entity, String fields, long id) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", id)});
    }

    static DynamicObject record(long id) {
        return row("tsate_declare_record", "executestatus,logdetail", id);
    }

    /**
     * In these tests executestatus "3" marks a failed record. The log is checked by substring, and
     * the full log becomes the assertion message so a mismatch shows what was written.
     */
    static void assertFailed(long recordId, String log) {
        DynamicObject record = record(recordId);
        assertEquals("3", record.getString("executestatus"));
        assertTrue(record.getString("logdetail").contains(log), record.getString("logdetail"));
    }

    @Test
    void keysReachTheirChannels() {
        send("{\"key\":\"verify\",\"supplier\":\"7\",\"org\":100001,\"recordid\":500007}");
        assertFailed(500007, "湖北电子税局渠道未开通接口");
    }

    @Test
    void missingParametersAndUnknownChannelFailTheTask() {
        // Without "org" no taxpayer ID is found, so the call returns E0006 and the record logs
        // that the ID is empty.
        ApiResult result = send("{\"key\":\"verify\",\"supplier\":\"1\",\"recordid\":500001}");
        assertEquals("E0006", result.getErrorCode());
        assertFailed(500001, "纳税人识别号为空");

        // This directdeclare request has every field except messageId. It also returns E0006, and
        // besides the record it sets declaration 900001 to declarefailed.
        result = send("{\"key\":\"directdeclare\",\"supplier\":\"1\",\"businessId\":900001,\"recordid\":500006,\"org\":100001,"
                + "\"transrc\":\"tsate\",\"type\":\"zzsybnsr\",\"skssqq\":\"2024-05-01\",\"skssqz\":\"2024-05-31\",\"sbdq\":\"guangdong\"}");
        assertEquals("E0006", result.getErrorCode());
        assertFailed(500006, "messageId");
        assertEquals("declarefailed", row("tcvat_nsrxx", "declarestatus", 900001).getString("declarestatus"));

        // Supplier 99 has no channel service in the sample, and the call answers with error code
        // "3".
        result = send("{\"key\":\"verify\",\"supplier\":\"99\",\"org\":100001,\"recordid\":500007}");
        assertEquals("3", result.getErrorCode());
        assertFailed(500007, "未找到申报渠道的处理服务");

        // tbzt sent to supplier 7 is refused, and the message names the key that was asked for.
        result = send("{\"key\":\"tbzt\",\"supplier\":\"7\",\"org\":100001,\"recordid\":500008}");
        assertFalse(result.getSuccess());
        assertTrue(result.getMessage().contains("tbzt"), result.getMessage());

        // 组织不是税务组织：处理出错，调用方得到失败
        result = send("{\"key\":\"verify\",\"supplier\":\"1\",\"org\":999999,\"recordid\":500001}");
        assertFalse(result.getSuccess());
        assertEquals("3", result.getErrorCode());
    }
}
