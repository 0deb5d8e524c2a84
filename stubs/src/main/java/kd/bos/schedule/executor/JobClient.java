package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import standin.service.ServiceRecords;

/**
 * 替身：苍穹平台调度客户端 kd.bos.schedule.executor.JobClient。
 * dispatch 像调度服务那样执行作业：按 taskClassname 创建任务实例，在当前线程同步调用
 * execute(当前请求上下文, 作业参数)。任务抛出的异常与调度服务一样只记日志、不抛给派发方。
 * 每次派发记入 {@link ServiceRecords}（ok / failed）；返回作业 ID（未设置时生成一个）。
 */
public class JobClient {
    private static final Log LOGGER = LogFactory.getLog(JobClient.class);

    public static String dispatch(JobInfo jobInfo) {
        String id = jobInfo.getId() != null ? jobInfo.getId() : "JOB" + System.nanoTime();
        Map<String, Object> params = jobInfo.getParams() != null ? jobInfo.getParams() : new HashMap<>();
        String className = jobInfo.getTaskClassname();
        LOGGER.info("job dispatched: {}, {}", className, params);
        Map<String, Object> record = ServiceRecords.addJob(id, jobInfo.getName(), className, params);
        String status = "ok";
        String error = null;
        try {
            Class<?> clazz = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            AbstractTask task = (AbstractTask) clazz.getConstructor().newInstance();
            // Unlike the platform scheduler, this runs the task in the caller's thread before
            // dispatch returns.
            task.execute(RequestContext.get(), params);
        } catch (Exception | LinkageError e) {
            status = "failed";
            error = e.toString();
            LOGGER.error("作业 " + id + " (" + className + ") 执行失败", e);
        }
        record.put("error", error);
        record.put("status", status);
        return id;
    }
}
