package kd.bos.fileservice;

import java.io.InputStream;

/**
 * 替身：苍穹平台文件服务的上传项 kd.bos.fileservice.FileItem（文件名、存放路径、内容流）。
 */
public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
