package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 替身：苍穹平台日志工厂 kd.bos.logging.LogFactory。每行日志写到标准错误：
 * "时间 级别 [类名] 内容"，带 "{}" 占位符的消息按参数依次替换。
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StdErrLog(name);
    }

    /** 写标准错误的日志实现 */
    private static class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args) {
            Throwable t = null;
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int used = 0;
            String text = String.valueOf(msg);
            if (args != null) {
                int idx;
                while (used < args.length && (idx = text.indexOf("{}", from)) >= 0) {
                    sb.append(text, from, idx).append(args[used++]);
                    from = idx + 2;
                }
                if (args.length > 0 && args[args.length - 1] instanceof Throwable && used < args.length) {
                    t = (Throwable) args[args.length - 1];
                }
            }
            sb.append(text.substring(from));
            // Every level, debug included, is printed to standard error with no threshold or
            // configuration, unlike the platform logger, whose levels and targets come from its
            // logging configuration.
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                    + ' ' + level + " [" + name + "] " + sb;
            PrintStream err = System.err;
            synchronized (err) {
                err.println(line);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        @Override
        public void debug(String msg) {
            write("DEBUG", msg, null);
        }

        @Override
        public void debug(String msg, Object... args) {
            write("DEBUG", msg, args);
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", msg, args);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void warn(String msg, Object... args) {
            write("WARN", msg, args);
        }

        @Override
        public void warn(String msg, Throwable e) {
            write("WARN", msg, new Object[]{e});
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Object... args) {
            write("ERROR", msg, args);
        }

        @Override
        public void error(String msg, Throwable e) {
            write("ERROR", msg, new Object[]{e});
        }

        @Override
        public void error(Throwable e) {
            write("ERROR", String.valueOf(e), new Object[]{e});
        }
    }
}
