package kd.bos.db.tx;

import standin.store.DataStore;

/**
 * 替身：苍穹平台事务。TX.required() 开始（或加入）事务；最外层事务开始时记下内存库快照，
 * 任一层 markRollback 后，最外层关闭时回到快照。
 */
public class TX {

    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required() {
        State state = STATE.get();
        if (state == null) {
            state = new State();
            state.snapshot = DataStore.snapshot();
            STATE.set(state);
            return new TXHandle(true);
        }
        return new TXHandle(false);
    }

    static void markRollback() {
        State state = STATE.get();
        if (state != null) {
            state.rollback = true;
        }
    }

    static void end(boolean outer) {
        State state = STATE.get();
        if (outer && state != null) {
            STATE.remove();
            if (state.rollback) {
                DataStore.restore(state.snapshot);
            }
        }
    }

    private static final class State {
        private DataStore.Snapshot snapshot;
        private boolean rollback;
    }
}
