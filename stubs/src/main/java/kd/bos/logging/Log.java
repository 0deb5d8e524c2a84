package kd.bos.logging;

/**
 * 替身：苍穹平台日志接口 kd.bos.logging.Log。实现见 {@link LogFactory}，输出到标准错误。
 * 带参数的方法按 "{}" 占位符依次替换；末个参数为异常时另打印其堆栈。
 */
public interface Log {

    void debug(String msg);

    void debug(String msg, Object... args);

    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void warn(String msg, Object... args);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable e);

    void error(Throwable e);
}
