/*
 * Runtime annotation on a type that lists the declare template type codes a handler supports.
 */
package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理器支持的申报模板类型编码。
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TemplateType {

    /**
     * A handler may list several codes.
     */
    String[] value();
}
