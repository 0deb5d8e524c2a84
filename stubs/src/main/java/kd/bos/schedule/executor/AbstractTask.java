package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * 替身：苍穹平台调度任务基类 kd.bos.schedule.executor.AbstractTask。
 * 调度服务（替身为 {@link JobClient}）创建任务类实例后调用 execute，传入请求上下文与作业参数。
 */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
