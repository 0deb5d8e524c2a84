package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDException;
import standin.service.CodeRuleService;

/**
 * 替身：苍穹平台服务工厂 kd.bos.service.ServiceFactory：按接口取平台服务的实现（每个接口一个实例）。
 * 替身提供的服务：ICodeRuleService（编码规则）。
 */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new CodeRuleService());
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new KDException("平台服务未提供：" + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }
}
