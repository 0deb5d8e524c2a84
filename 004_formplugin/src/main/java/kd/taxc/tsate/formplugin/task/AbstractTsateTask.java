/*
 * Gates the tsate scheduled tasks that extend it behind a license check. execute asks for the
 * "tsdcs" perform group and passes the request context and parameters to the subclass's doExecute
 * only when that license is present.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tsate.common.helper.LicenseCheckServiceHelper;

public abstract class AbstractTsateTask extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(AbstractTsateTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tsdcs");
        // Without a license the task logs a warning and returns normally, so the scheduler sees no
        // failure and no subclass work runs.
        if (licenseCheckResult.getHasLicense()) {
            doExecute(requestContext, params);
        }else {
            LOGGER.warn(ResManager.loadKDString("tsate-税企直连许可校验不通过，请提醒客户","AbstractTsateTask_0","taxc-tsate-formplugin"));
            return;
        }
    }
    //Runs the actual task once the license check has passed
    abstract void doExecute(RequestContext requestContext, Map<String, Object> params);
}
