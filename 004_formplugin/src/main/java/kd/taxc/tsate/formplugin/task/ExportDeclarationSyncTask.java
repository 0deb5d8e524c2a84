/*
 * Resumes an export-declaration download from a scheduled job, without the license gate that
 * AbstractTsateTask applies. It takes the newest running CMS record of type CKBGDXZ. When that
 * record's detail log holds downLoadData, it replays the stored requestData through
 * ExportDeclarationBusiness in schedule-sync mode, using the job's page size.
 */
package kd.taxc.tsate.formplugin.task;

import com.alibaba.fastjson.JSON;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;

public class ExportDeclarationSyncTask  extends AbstractTask {
    private static Log LOGGER = LogFactory.getLog(ExportDeclarationSyncTask.class);
    public static final Long TIMEOUT=2592000000L;
    public static final Long BEFORTIMEOUT=20000L;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Optional<DynamicObject> first = TsateDeclareRecordBusiness.queryRunningRecord(TIMEOUT, BEFORTIMEOUT,
                SupplierEnum.CMS,ExecuteTypeEnums.CKBGDXZ).stream().sorted(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date createtime = o1.getDate("createtime");
                Date createtime2 = o2.getDate("createtime");
                if(createtime.getTime() == createtime2.getTime()){
                    return 0;
                }
                // Returning 1 when o1 is earlier sorts later records first. A record created at
                // 11:00 therefore comes before one created at 10:00, and findFirst picks the most
                // recent.
                return createtime.before(createtime2)?1:-1;
            }
        }).findFirst();
        DynamicObject runningRecord=null;
        if(first.isPresent()){
            runningRecord=first.get();
        }

        if(runningRecord==null){
            return;
        }
        String detaillogJson = runningRecord.getString("detaillog_tag");

        // No record, a blank log, or a log without downLoadData means there is nothing to
        // continue, so the run ends quietly.
        if(StringUtil.isBlank(detaillogJson) || JSON.parseObject(detaillogJson).get("downLoadData")==null){
            return;
        }
        Map<String, Object> originParams = new HashMap<>(16);
        originParams.put("vo",JSON.parseObject(detaillogJson).getJSONObject("requestData").toJSONString());
        originParams.put("isScheduleSync",true);
        // pageSize must be a numeric string in the job parameters. It is parsed outside the try,
        // so a bad value fails the run instead of being logged.
        originParams.put("syncPageSize",Integer.parseInt((String)params.get("pageSize")));
        originParams.put("recordId",runningRecord.getLong("id"));
        try {
            ExportDeclarationBusiness.downloadExportDeclaration(originParams);
        }catch (Exception e){
            LOGGER.error("sync  ExportDeclaration fail msg={}",ExceptionUtil.toString(e));
        }
    }
}
