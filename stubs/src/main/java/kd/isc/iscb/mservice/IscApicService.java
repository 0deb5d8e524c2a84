package kd.isc.iscb.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.taxc.HttpForward;

/**
 * 替身：集成云 isc 的微服务 isc/iscb/IscApicService（调用集成 API，该产品无法获得，按调用方写出）。
 * 按 API 编码取集成 API 脚本 isc_apic_script（url、method），把参数经 HTTP 转发到该地址，返回响应体文本。
 */
public class IscApicService {

    private static final Log LOGGER = LogFactory.getLog(IscApicService.class);

    /**
     * 调用外部 API
     *
     * @param apiNumber API 编码（isc_apic_script.number）
     * @param params    参数：只有一个文本参数时原样作为请求体（如 xmlbody），否则以 JSON 发送
     * @param caller    调用方标识
     * @return 响应体文本
     */
    public Object invokeExternalApi2(String apiNumber, Map<String, Object> params, String caller) {
        DynamicObject script = QueryServiceHelper.queryOne("isc_apic_script", "number,url,method",
                new QFilter[]{new QFilter("number", "=", apiNumber)});
        if (script == null || script.getString("url") == null || script.getString("url").isEmpty()) {
            throw new KDBizException("集成API不存在或未配置地址：" + apiNumber);
        }
        String body;
        if (params != null && params.size() == 1 && params.values().iterator().next() instanceof String) {
            body = (String) params.values().iterator().next();
        } else {
            body = JSON.toJSONString(params);
        }
        Map<String, Object> headers = new LinkedHashMap<>(4);
        headers.put("Content-Type", body.trim().startsWith("<") ? "application/xml;charset=UTF-8" : "application/json;charset=UTF-8");
        try {
            HttpForward.Response response = HttpForward.send(script.getString("url"), script.getString("method"), headers, body, null);
            if (!response.isOk()) {
                throw new KDBizException("集成API调用失败（" + response.getStatus() + "）：" + response.getBody());
            }
            return response.getBody();
        } catch (java.io.IOException e) {
            LOGGER.error("集成API {} 调用失败：{} {}", apiNumber, script.getString("url"), e.toString());
            throw new KDBizException("集成API调用失败：" + apiNumber + "，" + e.getMessage());
        }
    }
}
