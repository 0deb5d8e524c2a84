package kd.bos.fileservice.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 替身：苍穹平台文件服务的异常工具 kd.bos.fileservice.utils.ExceptionUtil：异常转成含堆栈的文本。
 */
public class ExceptionUtil {

    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
