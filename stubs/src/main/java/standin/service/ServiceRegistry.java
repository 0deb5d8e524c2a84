package standin.service;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身机制（非平台类）：微服务注册表，供 {@code DispatchServiceHelper.invokeBizService} 按 "云/应用/服务名" 找到实现类。
 *
 * <p>注册表由类路径上所有名为 {@value #RESOURCE} 的资源合并而成（{@code ClassLoader.getResources}），
 * 因此应用在自己的 resources 里登记自己的服务，stubs 登记其它应用的替代实现。文件格式（UTF-8 的 properties）：
 * <pre>
 * # 注释
 * 云/应用/服务名 = 实现类全名
 * taxc/tsate/MessageSendPlugin = kd.taxc.tsate.mservice.MessageSendPlugin
 * taxc/bdtaxr/DeferPayApplyService = kd.taxc.bdtaxr.mservice.DeferPayApplyService
 * </pre>
 * 键区分大小写，与调用处的三个参数按 "/" 相连后完全一致。同一个键在多个文件里登记为不同类时，保留类路径上先出现的一个并记警告日志。
 * 实现类须为 public、带 public 无参构造；每个类只实例化一次，之后复用。调用时按方法名和参数个数找 public 方法，
 * 参数类型须与实参相容（null 可配任意引用类型，基本类型按包装类比较）。
 */
public final class ServiceRegistry {

    /** 注册文件的资源名 */
    public static final String RESOURCE = "standin-services.properties";

    private static final Log LOGGER = LogFactory.getLog(ServiceRegistry.class);

    private static volatile Map<String, String> entries;

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private ServiceRegistry() {
    }

    /** 全部登记项：键 "云/应用/服务名" -> 实现类全名 */
    public static Map<String, String> entries() {
        Map<String, String> map = entries;
        if (map == null) {
            synchronized (ServiceRegistry.class) {
                if (entries == null) {
                    entries = load();
                }
                map = entries;
            }
        }
        return map;
    }

    private static Map<String, String> load() {
        Map<String, String> map = new TreeMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ServiceRegistry.class.getClassLoader();
        }
        try {
            Enumeration<URL> urls = cl.getResources(RESOURCE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                Properties props = new Properties();
                try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
                for (String key : props.stringPropertyNames()) {
                    String cls = props.getProperty(key).trim();
                    String old = map.putIfAbsent(key.trim(), cls);
                    if (old != null && !old.equals(cls)) {
                        LOGGER.warn("服务 {} 重复登记：保留 {}，忽略 {}（{}）", key, old, cls, url);
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new KDException("读取服务注册表 " + RESOURCE + " 失败：" + e.getMessage());
        }
        return map;
    }

    /** 取登记的服务实例（同一实现类只创建一次）；未登记时抛出 KDException */
    public static Object getService(String cloudId, String appId, String serviceName) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        String className = entries().get(key);
        if (className == null) {
            throw new KDException("微服务未注册：" + key + "（在类路径资源 " + RESOURCE + " 中登记）");
        }
        return INSTANCES.computeIfAbsent(className, ServiceRegistry::newInstance);
    }

    private static Object newInstance(String className) {
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDException("无法创建服务实现类 " + className + "：" + e);
        }
    }

    /** 调用登记服务的 public 方法，返回其结果；服务抛出的运行时异常原样抛出 */
    public static Object invoke(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        Object service = getService(cloudId, appId, serviceName);
        Method method = findMethod(service.getClass(), methodName, params);
        if (method == null) {
            throw new KDException("服务 " + cloudId + "/" + appId + "/" + serviceName + " (" + service.getClass().getName()
                    + ") 没有可接受 " + params.length + " 个参数的 public 方法 " + methodName);
        }
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("standin.service", cause.toString()));
        } catch (IllegalAccessException e) {
            throw new KDException("无法调用 " + method + "：" + e.getMessage());
        }
    }

    /** 按名称与参数找 public 实例方法；有多个相容的重载时取参数类型最具体的一个 */
    private static Method findMethod(Class<?> clazz, String name, Object[] args) {
        Method best = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++) {
                ok = compatible(types[i], args[i]);
            }
            if (ok && (best == null || moreSpecific(types, best.getParameterTypes()))) {
                best = m;
            }
        }
        if (best != null && !Modifier.isPublic(best.getDeclaringClass().getModifiers())) {
            best.setAccessible(true);
        }
        return best;
    }

    private static boolean moreSpecific(Class<?>[] a, Class<?>[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!b[i].isAssignableFrom(a[i])) {
                return false;
            }
        }
        return true;
    }

    private static boolean compatible(Class<?> type, Object arg) {
        if (arg == null) {
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            type = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
        }
        return type.isInstance(arg);
    }
}
