/*
 * Turns a throwable into its full stack trace text for logging, and gives an empty string for
 * null.
 */
package kd.taxc.tsate.common.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 异常工具。
 */
public class ExceptionUtil {

    /**
     * 异常堆栈文本
     */
    public static String toString(Throwable e) {
        return e == null ? "" : ExceptionUtils.getStackTrace(e);
    }
}
