/*
 * Backs the attachment file service with a local directory. Backslashes in a path become slashes,
 * a leading slash is dropped, and a path containing ../ is refused.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;

/**
 * 替身：苍穹平台文件服务工厂 kd.bos.fileservice.FileServiceFactory。
 * 附件文件服务把文件存在本机目录下（系统属性 standin.filedir，缺省为 java.io.tmpdir/tsate-standin-files），
 * 文件路径即该目录下的相对路径，因此前后几次运行可以读到先前上传的文件。
 */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService(
            new File(System.getProperty("standin.filedir", System.getProperty("java.io.tmpdir") + "/tsate-standin-files")));

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    /** 存在本机目录里的文件服务 */
    private static class LocalFileService implements FileService {
        private final File root;

        LocalFileService(File root) {
            this.root = root;
        }

        private File file(String path) {
            if (path == null || path.trim().isEmpty()) {
                throw new KDException("文件路径为空");
            }
            String p = path.replace('\\', '/');
            if (p.contains("../")) {
                throw new KDException("文件路径不合法：" + path);
            }
            return new File(root, p.startsWith("/") ? p.substring(1) : p);
        }

        @Override
        public String upload(FileItem item) {
            String path = item.getPath() != null ? item.getPath() : "/" + item.getFileName();
            File f = file(path);
            try (InputStream in = item.getInputStream()) {
                f.getParentFile().mkdirs();
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new KDException("文件上传失败：" + path + "，" + e.getMessage());
            }
            return path;
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                return new FileInputStream(file(path));
            } catch (IOException e) {
                throw new KDException("文件不存在：" + path);
            }
        }

        @Override
        public void download(String path, OutputStream out, String userAgent) {
            try {
                Files.copy(file(path).toPath(), out);
            } catch (IOException e) {
                throw new KDException("文件下载失败：" + path + "，" + e.getMessage());
            }
        }

        @Override
        public boolean exists(String path) {
            return file(path).isFile();
        }

        @Override
        public void delete(String path) {
            file(path).delete();
        }

        /**
         * Gives a file: URI of the local file instead of a download URL.
         */
        @Override
        public String getFileUrl(String path) {
            return file(path).toURI().toString();
        }
    }
}
