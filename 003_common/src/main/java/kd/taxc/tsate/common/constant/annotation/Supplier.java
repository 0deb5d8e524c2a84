/*
 * Marks a handler class with the channels it serves.
 */
package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 处理器支持的申报渠道（供应商）。
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Supplier {

    SupplierEnum[] values();
}
