package kd.taxc.tsate.common.threadpools;

import java.util.concurrent.Callable;

/**
 * 线程池任务：子类在 executor 中完成处理并返回结果，提交到线程池时由 call 执行。
 */
public abstract class Task<T> implements Callable<T> {

    /** 执行时传入的参数 */
    private T input;

    public T getInput() {
        return input;
    }

    public void setInput(T input) {
        this.input = input;
    }

    /**
     * 任务处理
     *
     * @param ex 输入参数
     * @return 处理结果
     */
    public abstract T executor(T ex);

    @Override
    public T call() {
        return executor(input);
    }
}
