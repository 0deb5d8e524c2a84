package kd.bos.servicehelper;

import standin.service.ServiceRegistry;

/**
 * 替身：苍穹平台微服务调用 kd.bos.servicehelper.DispatchServiceHelper。
 * 按 "云/应用/服务名" 在 {@link ServiceRegistry}（类路径资源 standin-services.properties）里找到登记的实现类，
 * 在本进程内同步调用其同名 public 方法并返回结果；未登记的服务抛出 KDException。
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return ServiceRegistry.invoke(cloudId, appId, serviceName, methodName, paras);
    }
}
