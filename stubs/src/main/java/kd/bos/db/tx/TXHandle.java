package kd.bos.db.tx;

/**
 * 替身：苍穹平台事务句柄。关闭时若标记了回滚，且是最外层事务，内存库回到事务开始时的数据。
 */
public class TXHandle implements AutoCloseable {

    private final boolean outer;
    private boolean closed;

    TXHandle(boolean outer) {
        this.outer = outer;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(outer);
        }
    }
}
