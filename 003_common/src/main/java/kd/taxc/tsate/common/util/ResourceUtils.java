/*
 * Reads class-path text resources and finds classes under a package. scanClassWithAnnotion asks
 * the class loader for every location of the package path, collects class names from directories
 * through collectFromDir and from jars through collectFromJar into one ordered set, then loads
 * each without initialising it and keeps those carrying the annotation. Both public methods use
 * getClassLoader.
 */
package kd.taxc.tsate.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.IOUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 类路径资源工具：读取资源文本、扫描包内带注解的类。
 */
public class ResourceUtils {

    private static final Log LOGGER = LogFactory.getLog(ResourceUtils.class);

    private static final String CLASS_SUFFIX = ".class";

    /**
     * 读取类路径资源的文本（UTF-8），资源不存在时返回 null
     */
    public static String getContent(String path) {
        // Try-with-resources closes the stream; a missing resource gives null without reading.
        try (InputStream in = getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("读取资源失败：" + path + " " + e.getMessage());
            return null;
        }
    }

    /**
     * 扫描上下文类加载器中指定包（含子包）下的类（目录与 jar），返回带指定注解的类
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List<Class> scanClassWithAnnotion(String packageName, Class annotation) {
        ClassLoader loader = getClassLoader();
        // Dots become slashes, so "kd.a.b" becomes "kd/a/b".
        String packagePath = packageName.replace('.', '/');
        // The set drops names found in more than one location and keeps first-seen order.
        Set<String> classNames = new LinkedHashSet<>(32);
        try {
            Enumeration<URL> urls = loader.getResources(packagePath);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // The URL's file part is percent-encoded, so it is decoded before building the
                    // File, turning "%20" into a space.
                    File dir = new File(URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8.name()));
                    collectFromDir(dir, packageName, classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    URLConnection conn = url.openConnection();
                    if (conn instanceof JarURLConnection) {
                        collectFromJar(((JarURLConnection) conn).getJarFile(), packagePath, classNames);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error("扫描包失败：" + packageName + " " + ExceptionUtil.toString(e));
        }
        List<Class> result = new ArrayList<>(classNames.size());
        for (String className : classNames) {
            try {
                // Passing false means static initialisers do not run while classes are checked.
                Class clazz = Class.forName(className, false, loader);
                // A null annotation keeps every class found.
                if (annotation == null || clazz.getAnnotation((Class<? extends Annotation>) annotation) != null) {
                    result.add(clazz);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.error("加载类失败：" + className + " " + e.getMessage());
            }
        }
        return result;
    }

    private static void collectFromDir(File dir, String packageName, Set<String> classNames) {
        // listFiles gives null when the path is not a readable directory; such paths are skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Each subdirectory extends the package name: directory "b" under "kd.a" gives
                // "kd.a.b".
                collectFromDir(file, packageName + "." + name, classNames);
            } else if (name.endsWith(CLASS_SUFFIX)) {
                // "Foo.class" under "kd.a" gives "kd.a.Foo"; a nested class file "Foo$Bar.class"
                // gives "kd.a.Foo$Bar".
                classNames.add(packageName + "." + name.substring(0, name.length() - CLASS_SUFFIX.length()));
            }
        }
    }

    private static void collectFromJar(JarFile jar, String packagePath, Set<String> classNames) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // The trailing "/" stops "kd/a" from matching "kd/ab/X.class", while entries in
            // subpackages still match.
            if (name.startsWith(packagePath + "/") && name.endsWith(CLASS_SUFFIX)) {
                // "kd/a/b/Foo.class" becomes "kd.a.b.Foo".
                classNames.add(name.substring(0, name.length() - CLASS_SUFFIX.length()).replace('/', '.'));
            }
        }
    }

    private static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader can be null on some threads, so this class's own loader is the
        // fallback.
        return loader == null ? ResourceUtils.class.getClassLoader() : loader;
    }
}
