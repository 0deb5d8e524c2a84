package standin.supplier;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.store.DataStore;

/**
 * 替身（服务商服务器）：账无忧、神州云合、云账房、企享云、广西/广州电子税局、CMS 这些服务商与税局的服务器不可得，
 * 这里是它们在本机的小型替代程序。JDK 的 HttpServer 监听 127.0.0.1 上命令行给出的端口，每个渠道一个处理器，
 * 挂在样例设置给出的路径前缀下（/zwy、/cloudcc、/yzf、/qxy、/gxtax、/gzdzsj、/cms）；
 * 税局的记录在启动时从 supplier/bureau.json 装入（{@link Bureau}），运行中收到的令牌、企业、申报、缴款都记在内存里。
 * 用法: tsate suppliers 端口
 */
public final class SupplierServer {

    /** 样例数据里渠道地址使用的端口 */
    public static final int SAMPLE_PORT = 8900;

    private static SupplierServer local;

    private final HttpServer server;

    private final Bureau bureau;

    private SupplierServer(int port) throws IOException {
        this.bureau = new Bureau();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::file);
        for (Channel channel : channels()) {
            channel.bureau = bureau;
            server.createContext(channel.prefix(), channel);
        }
        server.start();
    }

    /**
     * 各渠道的处理器
     */
    private static Channel[] channels() {
        return new Channel[]{
            new CmsChannel(),
            new GxsjChannel(),
            new CloudccChannel(),
            new ZwyChannel(),
            new YzfChannel(),
            new QxyChannel(),
            new GzdzsjChannel(),
        };
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : SAMPLE_PORT;
        SupplierServer started = new SupplierServer(port);
        System.out.println("服务商替身服务器已启动：http://127.0.0.1:" + started.getPort() + "/（Ctrl+C 结束）");
    }

    /**
     * 测试用：本进程内在空闲端口上启动一次（之后复用），税局记录恢复为数据文件中的样子
     */
    public static synchronized SupplierServer local() {
        if (local == null) {
            try {
                local = new SupplierServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        local.bureau.reset();
        return local;
    }

    /**
     * 测试用：装入样例数据文件，其中指向样例端口的渠道地址改为本服务器的端口
     *
     * @param resource 类路径资源，如 /sample/declare.json
     */
    public void loadSample(String resource) {
        try (InputStream in = SupplierServer.class.getResourceAsStream(resource)) {
            String json = IOUtils.toString(in, StandardCharsets.UTF_8);
            DataStore.loadJson(json.replace("127.0.0.1:" + SAMPLE_PORT, "127.0.0.1:" + getPort()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Bureau getBureau() {
        return bureau;
    }

    /**
     * 服务器生成的文件（凭证、申报表 PDF、截图、压缩包）：GET /files/编号/文件名
     */
    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] content = bureau.file(path.substring("/files/".length()));
        Channel.send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content, "application/octet-stream");
    }
}
