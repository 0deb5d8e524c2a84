/*
 * Sends one POST with a UTF-8 body over HttpURLConnection and reads back the whole response. The
 * public entry points differ only in how the body is built and whether a textual reply is decoded:
 * doPostJSON returns raw bytes, while the other two return a String for textual content types. All
 * of them go through send, which fixes the timeouts and JSON content type and turns any I/O
 * failure into a KDBizException.
 */
package kd.taxc.tsate.common.ext.cloudcc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 云上城（神州云合）直连 HTTP 请求工具：文本返回转为字符串，文件（非文本）返回保留字节。
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 120000;
    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    /**
     * POST JSON 请求体，返回原始字节
     */
    public static byte[] doPostJSON(String url, Map<String, String> headers, String json) {
        // send with textAsString false never returns a String, so this cast always holds.
        return (byte[]) send(url, headers, json, false);
    }

    /**
     * 以流方式 POST 字符串请求体，返回文本或文件字节
     */
    public static Object doPostStream(String url, Map<String, String> headers, String body) {
        return send(url, headers, body, true);
    }

    /**
     * POST 参数（按 JSON 对象发送），返回文本或文件字节
     */
    public static Object doPost(String url, Map<String, String> headers, Map<String, Object> params) {
        // A null map is sent as the empty JSON object {}, not as an empty body.
        return send(url, headers, params == null ? "{}" : JSON.toJSONString(params), true);
    }

    private static Object send(String url, Map<String, String> headers, String body, boolean textAsString) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // This is set before the caller's headers, so a Content-Type entry in headers replaces
            // it.
            conn.setRequestProperty("Content-Type", JSON_TYPE);
            if (headers != null) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    conn.setRequestProperty(item.getKey(), item.getValue());
                }
            }
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status does not throw here. It is only logged, and its body is still
            // returned.
            int status = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream. That stream can be
            // null, which gives an empty byte array.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] data = in == null ? new byte[0] : IOUtils.toByteArray(in);
            if (status >= 400) {
                LOGGER.error("cloudcc HttpUtil POST " + url + " status=" + status);
            }
            // Text is always decoded as UTF-8, whatever charset the header names. For example,
            // application/json gives a String and application/pdf gives bytes.
            if (textAsString && isText(conn.getContentType())) {
                return new String(data, StandardCharsets.UTF_8);
            }
            return data;
        } catch (IOException e) {
            LOGGER.error("cloudcc HttpUtil POST " + url + " error: " + e.getMessage());
            throw new KDBizException(ResManager.loadKDString("接口请求异常：", "HttpUtil_0", "taxc-tsate-common", new Object[0]) + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A missing Content-Type counts as text.
     */
    private static boolean isText(String contentType) {
        if (contentType == null) {
            return true;
        }
        String type = contentType.toLowerCase();
        return type.startsWith("text/") || type.contains("json") || type.contains("xml");
    }

}
