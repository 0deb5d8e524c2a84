package standin.supplier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * 替身（服务商服务器）：一个渠道的处理器。子类按代码调用的路径与报文格式作答，答案由请求与 {@link Bureau} 中的记录算出。
 */
public abstract class Channel implements HttpHandler {

    /** 税局记录与运行中收到的一切 */
    protected Bureau bureau;

    /**
     * @return 路径前缀，如 /zwy
     */
    public abstract String prefix();

    /**
     * 处理一次请求
     *
     * @param path 去掉前缀后的路径，如 /taxopenservice/auth/token/get
     * @param request 请求（查询参数、请求头、请求体）
     * @return 响应
     */
    protected abstract Response handle(String path, Request request) throws Exception;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            String path = exchange.getRequestURI().getPath().substring(prefix().length());
            response = handle(path, request);
            if (response == null) {
                response = new Response(404, ("no such path: " + path).getBytes(StandardCharsets.UTF_8), "text/plain");
            }
        } catch (Exception e) {
            response = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        send(exchange, response.status, response.body, response.contentType);
    }

    static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    /**
     * JSON 响应
     */
    protected static Response json(Object body) {
        return new Response(200, JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    /**
     * 文本响应（XML 等）
     */
    protected static Response text(String body, String contentType) {
        return new Response(200, body.getBytes(StandardCharsets.UTF_8), contentType + ";charset=UTF-8");
    }

    /**
     * 字节响应（文件、压缩包）
     */
    protected static Response bytes(byte[] body) {
        return new Response(200, body, "application/octet-stream");
    }

    /**
     * @return 报文中第一个该名元素的文本（去掉 CDATA 与首尾空白），没有时为 null
     */
    protected static String tag(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:]]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * @param pkcs8 Base64 的 PKCS#8 私钥
     * @return RSA 私钥
     */
    protected static RSAPrivateCrtKey rsaPrivateKey(String pkcs8) throws GeneralSecurityException {
        return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(pkcs8)));
    }

    /**
     * RSA 分段解密（RSA/ECB/PKCS1Padding，密文 Base64）
     */
    protected static String rsaDecrypt(String text, Key key) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] bytes = Base64.decodeBase64(text);
        int block = ((RSAKey) key).getModulus().bitLength() / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < bytes.length; offset += block) {
            out.write(cipher.doFinal(bytes, offset, Math.min(block, bytes.length - offset)));
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * 请求：查询参数、请求头、请求体，以及本服务器对外的地址（用来给出文件的下载地址）
     */
    public static final class Request {

        private final Map<String, String> query;

        private final HttpExchange exchange;

        private final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.query = Channel.query(exchange.getRequestURI().getRawQuery());
            this.body = IOUtils.toByteArray(exchange.getRequestBody());
        }

        public Map<String, String> getQuery() {
            return query;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public String getMethod() {
            return exchange.getRequestMethod();
        }

        public byte[] getBody() {
            return body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * 表单请求体（application/x-www-form-urlencoded）
         */
        public Map<String, String> form() {
            return Channel.query(text());
        }

        /**
         * @param path 本服务器上的路径，如 /files/1/wspz.pdf
         * @return 客户端可用的完整地址
         */
        public String url(String path) {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host) + path;
        }
    }

    /**
     * 响应
     */
    public static final class Response {

        final int status;

        final byte[] body;

        final String contentType;

        public Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }
}
