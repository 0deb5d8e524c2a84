/*
 * Handles a web API call that loads the requested organizations, builds one sync task per
 * organization from its name, id and taxpayer number, and runs the tasks in a small fixed thread
 * pool. invokeAll blocks until every task has finished. A task counts as failed unless its result
 * map holds a successful ApiResult under apiResult. The reply reports the total and failed counts,
 * with code 4 when nothing failed and 3 otherwise.
 */
package kd.taxc.tsate.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.task.ShSyncTask;

/**
 * 神州云合税号同步（flag 为 syn_sh_*）：按选择的组织（org_ids）各建一个 ShSyncTask 在线程池中执行，
 * 任务调用云合组织初始化接口并回写税号同步信息、同步状态（tsate_declare_dynsh）与组织最新的 TBSH 任务记录
 */
public class ShMessageSendPlugin implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(ShMessageSendPlugin.class);

    /** 同时执行的任务数 */
    private static final int POOL_SIZE = 4;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        logger.info("税号同步请求参数：" + params);
        // An absent or non-collection org_ids yields an empty list, and a non-numeric text id
        // throws NumberFormatException out of this method.
        List<Long> orgIds = UserMessageSendPlugin.toLongs(params.get("org_ids"));
        // Ids with no matching bos_org row produce no task, so tasks.size() counts loaded
        // organizations, not requested ids.
        List<ShSyncTask> tasks = new ArrayList<>(orgIds.size());
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id,name",
                new QFilter[]{new QFilter("id", "in", orgIds)})) {
            tasks.add(new ShSyncTask(buildTaskParam(org)));
        }
        int failed = 0;
        // The guard is needed because Executors.newFixedThreadPool rejects a thread count of zero
        // with IllegalArgumentException.
        if (!tasks.isEmpty()) {
            // The thread count is capped by POOL_SIZE and by the number of tasks: 2 tasks get 2
            // threads, 10 tasks get 4.
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(POOL_SIZE, tasks.size()));
            try {
                // invokeAll returns the futures in task order, and only after all of them are
                // done, so get() in isSuccess does not wait on a running task.
                for (Future<Map<String, Object>> future : pool.invokeAll(tasks)) {
                    if (!isSuccess(future)) {
                        failed++;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it; since no outcome is
                // known, every task is then counted as failed.
                Thread.currentThread().interrupt();
                failed = tasks.size();
            } finally {
                // Without shutdown the pool's non-daemon threads would stay alive after each call.
                pool.shutdown();
            }
        }
        String message = String.format(ResManager.loadKDString("税号同步完成：共 %s 个，失败 %s 个", "ShMessageSendPlugin_0",
                "taxc-tsate-mservice", new Object[0]), tasks.size(), failed);
        // Example: 5 tasks with 1 failure give a message with 5 and 1, code 3 and success false.
        // The codes match ErrorCode SUCCESS and FAIL.
        return CustomApiResult.dealResponse(null, message, failed == 0 ? "4" : "3", failed == 0);
    }

    /**
     * 任务参数：组织名称、纳税人识别号（税号同步记录上的，没有时取税务组织的统一社会信用代码）、组织id
     */
    private static Map<String, Object> buildTaskParam(DynamicObject org) {
        Long orgId = org.getLong("id");
        // The taxpayer number from the dynsh record is preferred; the fallback below runs when
        // that record is missing or its number is null or blank.
        DynamicObject dynsh = QueryServiceHelper.queryOne("tsate_declare_dynsh", "nsrsbh",
                new QFilter[]{new QFilter("org", "=", orgId)});
        String nsrsbh = dynsh == null ? null : dynsh.getString("nsrsbh");
        if (StringUtils.isBlank(nsrsbh)) {
            DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "unifiedsocialcode",
                    new QFilter[]{new QFilter("org", "=", orgId)});
            nsrsbh = taxOrg == null ? null : taxOrg.getString("unifiedsocialcode");
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("OrgName", org.getString("name"));
        param.put("OrgTaxNum", nsrsbh);
        param.put("OrgId", orgId);
        // The same id is also passed as text under a second key.
        param.put("szyh_org_id", String.valueOf(orgId));
        return param;
    }

    /**
     * Exceptions thrown by the task come back from get() wrapped in ExecutionException. They are
     * caught, logged and counted as failures, and so is a null result map.
     */
    private static boolean isSuccess(Future<Map<String, Object>> future) {
        try {
            Object result = future.get().get("apiResult");
            // instanceof is false for null or for any other type stored under apiResult, so those
            // count as failures.
            return result instanceof ApiResult && ((ApiResult) result).getSuccess();
        } catch (Exception e) {
            logger.error("税号同步任务异常：" + ExceptionUtil.toString(e));
            return false;
        }
    }
}
