/*
 * Builds and dispatches realtime scheduler jobs, one per parameter map, all naming the same
 * direct-declare task class and running as the user of the current request. The job's display name
 * depends on the map's flag entry, and each job id comes from a shared counter so ids stay
 * distinct within the running process.
 */
package kd.taxc.tsate.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;

public class JobUtils {
    private static Log LOGGER = LogFactory.getLog(JobUtils.class);

    private static final String FLAG = "flag";

    private static final String SYN_USER = "synuser";

    /**
     * Holds the last id value handed out; it is shared by all callers so concurrent submissions
     * never receive the same number.
     */
    private static final AtomicLong LAST_ID = new AtomicLong();

    /**
     * Returns the current time in milliseconds unless that is not above the last value, in which
     * case it returns the last value plus one; e.g. last 1000 and now 1000 gives 1001, while now
     * 1005 gives 1005.
     */
    private static long nextIdMillis() {
        long now = System.currentTimeMillis();
        return LAST_ID.updateAndGet(prev -> Math.max(prev + 1, now));
    }
    public static String submitJob(Map<String, Object> originParams) {
        // Copies the caller's map so the job holds its own map and later changes by the caller do
        // not reach it.
        Map<String, Object> params = new HashMap<>(8);
        params.putAll(originParams);
        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        // Only the exact flag value "synuser" selects the user-sync name; a missing flag or any
        // other value gets the direct-declare name.
        if(params.containsKey(FLAG) && SYN_USER.equals(params.get(FLAG))){
            job.setName(ResManager.loadKDString("同步用户", "JobUtils_1","taxc-tsate-common", new Object[0]));
        }else{
            job.setName(ResManager.loadKDString("直连申报", "JobUtils_0","taxc-tsate-common", new Object[0]));
        }

        job.setTaskClassname("kd.taxc.tsate.formplugin.task.DirectDeclareTask");
        // The request's user id string must parse as a long, otherwise NumberFormatException stops
        // the dispatch.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setId("DS" + nextIdMillis());
        job.setParams(params);
        LOGGER.info("JobClient dispatch");
        return JobClient.dispatch(job);
    }

    /**
     * Works like submitJob for each map, but uses each map as given and drops the dispatch
     * results.
     */
    public static void submitJobs(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            JobInfo job = new JobInfo();
            job.setJobType(JobType.REALTIME);
            if(param.containsKey(FLAG) && SYN_USER.equals(param.get(FLAG))){
                job.setName(ResManager.loadKDString("同步用户", "JobUtils_1","taxc-tsate-common", new Object[0]));
            }else{
                job.setName(ResManager.loadKDString("直连申报", "JobUtils_0","taxc-tsate-common", new Object[0]));
            }
            job.setTaskClassname("kd.taxc.tsate.formplugin.task.DirectDeclareTask");
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setId("DS" + nextIdMillis());
            job.setParams(param);
            LOGGER.info("JobClient dispatch");
            JobClient.dispatch(job);
        }

    }

}
