/*
 * Schedules credit-level downloads for the tax organizations the current user holds this download
 * permission on and that have a GXSJ channel. doExecute reads how many past years to fetch and
 * resolves those organizations, then batchJob builds one list of years shared by all of them. For
 * each organization with a taxpayer number, batchJob saves a PROCESSING declare record and
 * dispatches a message to the MessageSendPlugin service carrying the org, taxpayer number, record
 * id and years.
 */
package kd.taxc.tsate.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;

public class CreditLevelDownLoadTask  extends  AbstractTsateTask{

    private static Log logger = LogFactory.getLog(CreditLevelDownLoadTask.class);
    private static final String ENTITY_ID = "tsate_credit_level_list";
    private static final String ZLXZ_DOWNLOAD_PER = "2RG4L2631EU3";
    private static final Integer DOWNLOAD_YEARS = 10;
    private static final String DATE_FORMAT = "yyyy";

    private static final String TASKTYPE_XYDJXZ = "XYDJXZ";


    @Override
    public void doExecute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long userId = requestContext.getCurrUserId();
        Integer downLoadYears = DOWNLOAD_YEARS;
        // downloadyears must arrive as a String. Text that is not an integer becomes a KDException
        // with code 0099, and a missing value keeps the default of ten years.
        Object downloadyears = params.get("downloadyears");
        if(downloadyears != null){
            try {
                downLoadYears = Integer.valueOf((String)downloadyears);
            }catch (NumberFormatException e){
                throw new KDException(new ErrorCode("0099",ResManager.loadKDString("处理失败,类型转换有误,请输入参数类型为整数","CreditLevelDownLoadTask_0", "taxc-tsate-formplugin")));
            }
        }
        // A year count of zero or less ends the run without querying organizations or creating
        // records.
        if(downLoadYears<1){
            return;
        }
        List<Long> orgIds = BastaxTaxorgBusiness.getHasPremOrgIds(ENTITY_ID, userId, ZLXZ_DOWNLOAD_PER);
        Map<Long, Map<String, Object>> hasPermTaxOrgs = TsateChannelBusiness.getValueOrgs(orgIds, SupplierEnum.GXSJ);
        batchJob(hasPermTaxOrgs,userId.toString(),downLoadYears);


    }

    private int batchJob(Map<Long, Map<String, Object>> maps,String userId , Integer downLoadYears) {
        Long taskTypeId = getTaskType();
        int count = 0;
        // Years start from the one before the current year and count backwards. For downloadyears
        // "3" the list holds last year and the two years before it, newest first, each formatted
        // as a four-digit year.
        Date endYear = DateUtils.addYear(new Date(), -1);
        List<String> dowloadYears = new ArrayList<>(downLoadYears);
        for(int i =0 ; i<downLoadYears; i++){
            dowloadYears.add(DateUtils.format(endYear, DATE_FORMAT ));
            endYear = DateUtils.addYear(endYear,-1);
        }
        // channelId is read once, from the first organization that has a taxpayer number, and that
        // same id is written on every record in this batch.
        Long channelId = null;
        for (Map<String, Object> org : maps.values()) {
            Map<String, Object> params = new HashMap<>(8);
            Long orgId = (Long)org.get("id");
            String nsrsbh = (String)org.get("nsrsbh");
            // Organizations without a taxpayer number get no record, are not dispatched and are
            // not counted.
            if (StringUtils.isBlank(nsrsbh)) {
                logger.info("tsate-信用等级下载组织信息异常，不存在纳税人识别号,orgId={}",orgId);
                continue;
            }
            //拿一个供应商任务 取channelid 然后在把这个值赋值给record
           if(channelId == null){
                Map<String, Object> valueChannel = (Map<String, Object>) org.get("valueChannel");
                channelId =(Long) valueChannel.get("channelid");
           }
            // The record is saved before dispatch so that its id can travel with the message as
            // recordid.
            DynamicObject record = assembleDeclareRecord(orgId, userId, channelId, taskTypeId);
            params.put("org", orgId);
            params.put("nsrsbh",nsrsbh );
            params.put("recordid", record.getLong("id"));
            params.put("downLoadYears", dowloadYears);
            params.put("key", "xydjxz");
            params.put("supplier",SupplierEnum.GXSJ.getCode());
            sendTask(params);
            count++;
        }
        logger.info("tsate-信用等级下载执行成功 ,组织数量={},批量执行数量={},下载年度范围={},userId={}",maps.size(),count,DOWNLOAD_YEARS,userId);
        return count;
    }
    private void sendTask(Map<String, Object> params) {
        DispatchServiceHelper.invokeBizService("taxc", "tsate", "MessageSendPlugin", "doCustomService",  new Object[] {  params });
    }
    private DynamicObject assembleDeclareRecord(Long orgId, String userId,Long channelId,Long taskTypeId) {
        Date createTime = new Date();
        ExecuteStatusEnum executestatus = ExecuteStatusEnum.PROCESSING;
        return TsateDeclareRecordBusiness.save(orgId, createTime, userId, executestatus,
                null, SupplierEnum.GXSJ.getCode(),channelId,TASKTYPE_XYDJXZ,taskTypeId);
    }
    /**
     * Looks up the id of the tsate_tasktype row whose number is XYDJXZ. It is resolved once per
     * batch and stored on each record.
     */
    private Long getTaskType() {
        QFilter filter = new QFilter("number","=",TASKTYPE_XYDJXZ);
        DynamicObject object = QueryServiceHelper.queryOne("tsate_tasktype", "id", new QFilter[] { filter });
        return object.getLong("id");
    }
}
