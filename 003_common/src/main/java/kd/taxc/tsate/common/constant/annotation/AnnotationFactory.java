package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解工厂：标在处理器工厂类上，说明扫描的包、处理器上的注解类型与处理器接口。
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationFactory {

    /**
     * 扫描处理器的包路径
     */
    String classPath();

    /**
     * 处理器类上的注解类型
     */
    Class hanlderAnnotation();

    /**
     * 处理器接口，扫描到的类须实现它
     */
    Class hanlderClass();
}
