package standin.store;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 替身内部：列出类路径上某目录下的资源名（目录与 jar 都可）。
 */
public final class Resources {

    private Resources() {
    }

    public static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader == null ? Resources.class.getClassLoader() : loader;
    }

    /** 类路径上 dir 目录里以 suffix 结尾的资源名（含目录前缀，已排序）。 */
    public static Set<String> list(String dir, String suffix) {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = loader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(URLDecoder.decode(url.getPath(), "UTF-8")).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile() && file.getName().endsWith(suffix)) {
                                names.add(dir + "/" + file.getName());
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(dir + "/") && name.endsWith(suffix) && name.indexOf('/', dir.length() + 1) < 0) {
                            names.add(name);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("类路径读取失败：" + dir, e);
        }
        return names;
    }
}
