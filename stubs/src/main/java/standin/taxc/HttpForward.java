package standin.taxc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 替身机制（非平台类）：tdm、isc 替身把请求转发到请求中给出的地址（HTTP）。
 * 对方服务器不可达时抛出 IOException，与离线时一样失败。
 */
public final class HttpForward {

    private HttpForward() {
    }

    /**
     * 发送请求并返回响应
     *
     * @param url     地址
     * @param method  方法（get/post），空时为 post
     * @param headers 请求头，可空
     * @param body    请求体文本，可空
     * @param charset 字符集，空时为 UTF-8
     */
    public static Response send(String url, String method, Map<String, ?> headers, String body, String charset) throws IOException {
        Charset cs = charset(charset);
        HttpURLConnection conn = open(url);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(method == null || method.isEmpty() ? "POST" : method.toUpperCase());
        if (headers != null) {
            for (Map.Entry<String, ?> h : headers.entrySet()) {
                if (h.getValue() != null) {
                    conn.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                }
            }
        }
        if (body != null && !"GET".equals(conn.getRequestMethod())) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(cs));
            }
        }
        int status = conn.getResponseCode();
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] b = new byte[8192];
                for (int n; (n = is.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
        }
        conn.disconnect();
        return new Response(status, new String(buf.toByteArray(), cs));
    }

    /**
     * 字符集名（可带引号）对应的字符集，空或不认识时为 UTF-8
     */
    private static Charset charset(String name) {
        try {
            return name == null || name.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(name.replace("\"", "").trim());
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * 打开连接；地址形如 scheme://代理主机:端口=>目标主机/路径 时经该 HTTP 代理访问目标地址
     */
    private static HttpURLConnection open(String url) throws IOException {
        int start = url.indexOf("://") + 3;
        int arrow = url.indexOf("=>");
        if (start > 2 && arrow > start) {
            String[] proxy = url.substring(start, arrow).split(":");
            URL target = new URL(url.substring(0, start) + url.substring(arrow + 2));
            Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy[0], Integer.parseInt(proxy[1])));
            return (HttpURLConnection) target.openConnection(p);
        }
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * 响应：状态码与响应体文本
     */
    public static final class Response {

        private final int status;

        private final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public int getStatus() {
            return status;
        }

        public String getBody() {
            return body;
        }

        public boolean isOk() {
            return status >= 200 && status < 300;
        }
    }
}
