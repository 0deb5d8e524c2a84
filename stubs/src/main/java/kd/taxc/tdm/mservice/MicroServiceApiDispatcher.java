package kd.taxc.tdm.mservice;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.taxc.HttpForward;

/**
 * 替身：税务云 tdm 应用的微服务 taxc/tdm/MicroServiceApiDispatcher（经集成云调外部接口，该应用无法获得，按调用方写出）。
 * 把请求按 requestMapping 中的地址、方法、请求头、Cookie 与字符集经 HTTP 转发，响应体作为 data.result 返回。
 */
public class MicroServiceApiDispatcher {

    private static final Log LOGGER = LogFactory.getLog(MicroServiceApiDispatcher.class);

    /**
     * 执行接口
     *
     * @param requestJson {inputParams, apiNumber, caller, enableSingleApiNumber, requestMapping:{url, method, headers, cookies, charset}}
     * @return RequestResult 的 JSON：成功时 errorCode 为 0000、data 为 {result: 响应体}；失败时 errorCode 为 HTTP 状态码，连接失败为 -1
     */
    public String executeTaxService(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject mapping = request.getJSONObject("requestMapping");
        if (mapping == null || mapping.getString("url") == null) {
            return result(false, "-1", "requestMapping.url 为空：" + request.getString("apiNumber"), null);
        }
        Map<String, Object> headers = new LinkedHashMap<>();
        if (mapping.getJSONObject("headers") != null) {
            headers.putAll(mapping.getJSONObject("headers"));
        }
        JSONObject cookies = mapping.getJSONObject("cookies");
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, Object> c : cookies.entrySet()) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
            }
            headers.put("Cookie", cookie.toString());
        }
        String body = body(request.get("inputParams"));
        if (body.startsWith("{") || body.startsWith("[")) {
            headers.putIfAbsent("Content-Type", "application/json;charset=UTF-8");
        }
        try {
            HttpForward.Response response = HttpForward.send(mapping.getString("url"), mapping.getString("method"), headers,
                    body, mapping.getString("charset"));
            if (!response.isOk()) {
                return result(false, String.valueOf(response.getStatus()), response.getBody(), null);
            }
            Map<String, Object> data = new LinkedHashMap<>(2);
            data.put("result", response.getBody());
            return result(true, "0000", null, data);
        } catch (Exception e) {
            LOGGER.error("接口调用失败：" + request.getString("apiNumber"), e);
            return result(false, "-1", e.toString(), null);
        }
    }

    /**
     * 请求体：入参只有 body 时发送 body（文本原样，对象转 JSON），否则发送全部入参的 JSON
     */
    private static String body(Object inputParams) {
        if (inputParams instanceof Map && ((Map<?, ?>) inputParams).size() == 1 && ((Map<?, ?>) inputParams).containsKey("body")) {
            Object body = ((Map<?, ?>) inputParams).get("body");
            return body instanceof String ? (String) body : JSON.toJSONString(body);
        }
        return inputParams == null ? "" : JSON.toJSONString(inputParams);
    }

    private static String result(boolean success, String errorCode, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("errorCode", errorCode);
        map.put("message", message);
        map.put("data", data);
        return JSON.toJSONString(map);
    }
}
