package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：苍穹平台引入日志：按 Excel 行号记校验信息，fail() 把最近一条标为失败。
 */
public class ImportLogger {

    /** 一条引入日志：行号、信息、是否失败。 */
    public static class Log {
        private final Integer rowIndex;
        private final String message;
        private boolean failed;

        Log(Integer rowIndex, String message) {
            this.rowIndex = rowIndex;
            this.message = message;
        }

        public Integer getRowIndex() {
            return rowIndex;
        }

        public String getMessage() {
            return message;
        }

        public boolean isFailed() {
            return failed;
        }

        @Override
        public String toString() {
            return "row " + rowIndex + (failed ? " fail: " : ": ") + message;
        }
    }

    private final List<Log> logs = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        logs.add(new Log(rowIndex, message));
        return this;
    }

    public ImportLogger fail() {
        if (!logs.isEmpty()) {
            logs.get(logs.size() - 1).failed = true;
        }
        return this;
    }

    public List<Log> getLogs() {
        return logs;
    }
}
