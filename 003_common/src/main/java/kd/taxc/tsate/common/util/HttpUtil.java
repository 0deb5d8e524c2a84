/*
 * Sends HTTP requests with HttpURLConnection and returns the response body as text. The public
 * methods only choose the content type and the body or query string, then call send. send sets
 * timeouts and headers, writes the body, and reads either the normal stream or the error stream.
 * Responses with status 400 or above are logged and still returned as text. I/O failures are
 * logged and rethrown as a business exception.
 */
package kd.taxc.tsate.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 直连 HTTP 请求工具（不经集成云时使用），请求与返回均按 UTF-8 处理。
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * Timeouts are in milliseconds: 30 seconds to connect and 120 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 120000;
    private static final String JSON_TYPE = "application/json;charset=UTF-8";
    private static final String XML_TYPE = "application/xml;charset=UTF-8";

    /**
     * POST 字符串请求体（JSON）
     */
    public static String doPost(String url, Map<String, String> headers, String body) {
        return send("POST", url, headers, JSON_TYPE, body);
    }

    /**
     * POST 参数，参数按 JSON 对象发送
     */
    public static String doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        // A null map is sent as an empty JSON object rather than as no body.
        return send("POST", url, headers, JSON_TYPE, params == null ? "{}" : JSON.toJSONString(params));
    }

    /**
     * POST XML 请求体
     */
    public static String doPostForXml(String url, Map<String, String> headers, String xml) {
        return send("POST", url, headers, XML_TYPE, xml);
    }

    /**
     * GET 请求；地址中未带查询串时把参数拼到地址上
     */
    public static String doGet(String url, Map<String, String> headers, Map<String, Object> params) {
        StringBuilder fullUrl = new StringBuilder(url);
        // Parameters are appended only when the URL has no query string yet; otherwise they are
        // not sent.
        if (params != null && !params.isEmpty() && url.indexOf('?') < 0) {
            char sep = '?';
            for (Map.Entry<String, Object> item : params.entrySet()) {
                // Null values are skipped so they do not appear as the text null.
                if (item.getValue() == null) {
                    continue;
                }
                fullUrl.append(sep).append(encode(item.getKey())).append('=').append(encode(String.valueOf(item.getValue())));
                // The first pair gets ? and each later pair gets &.
                sep = '&';
            }
        }
        return send("GET", fullUrl.toString(), headers, null, null);
    }

    private static String send(String method, String url, Map<String, String> headers, String contentType, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (contentType != null) {
                // Caller headers are set after this, so a Content-Type among them replaces it.
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (headers != null) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    conn.setRequestProperty(item.getKey(), item.getValue());
                }
            }
            // Only a non-null body turns on output; GET passes null and sends no body.
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // For error statuses the body is in the error stream, which may be null; that case
            // gives an empty result.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String result = in == null ? "" : new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
            if (status >= 400) {
                LOGGER.error("HttpUtil " + method + " " + url + " status=" + status + " response=" + result);
            }
            return result;
        } catch (IOException e) {
            LOGGER.error("HttpUtil " + method + " " + url + " error: " + ExceptionUtil.toString(e));
            // The message is a localized prefix followed by the I/O error text.
            throw new KDBizException(ResManager.loadKDString("接口请求异常：", "HttpUtil_0", "taxc-tsate-common", new Object[0]) + e.getMessage());
        } finally {
            if (conn != null) {
                // The connection is disconnected in every case, including after an exception.
                conn.disconnect();
            }
        }
    }


    /**
     * Form-style encoding in UTF-8, so a space becomes +. UTF-8 support is guaranteed, so the
     * catch is not reached in practice.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
