package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 替身：苍穹平台文件服务接口 kd.bos.fileservice.FileService。实现见 {@link FileServiceFactory}。
 * 文件以路径（如 /taxc/tsate/msg/xxx.txt）标识：upload 返回的路径可交给 getInputStream / download / delete。
 */
public interface FileService {

    /** 保存文件内容，返回文件路径（同一路径再次上传则覆盖） */
    String upload(FileItem item);

    InputStream getInputStream(String path);

    void download(String path, OutputStream out, String userAgent);

    boolean exists(String path);

    void delete(String path);

    /** 可以用 java.net.URL 打开的文件地址 */
    String getFileUrl(String path);
}
