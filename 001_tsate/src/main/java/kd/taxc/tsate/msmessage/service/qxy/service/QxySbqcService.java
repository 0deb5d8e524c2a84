/*
 * Starts and refreshes the Qxy declaration-matters download (SBQC) for an org. startSbxxTask asks
 * Qxy for a task covering the current year and month. It reuses an SBQC record still processing
 * for the org, or assembles a new one, and saves or updates the task id in the request table. The
 * method returns a failure ApiResult unless all of these steps succeed. refresh hands later
 * polling to QxyHandlerSbqcStrategy.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.sbsxxz.qxy.QxyHandlerSbqcStrategy;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class QxySbqcService {

    private static final Log logger = LogFactory.getLog(QxySbqcService.class);

    /**
     * qxy 申报前准备 申报事项信息下载服务  发起申报期初任务
     * @param vo 申报参数
     * @return 任务发起结果
     */
    public static ApiResult startSbxxTask(SBMessageBaseVo vo) {
        // The result starts as a failure and is replaced only after the task id is stored, so
        // every early return and every exception leaves a failure for the finally block to record.
        ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString("企享云申报事项信息下载请求调用失败", "QxySbqcService_0", "taxc-tsate-mservice"),
                "3", false);

        String orgId = vo.getOrg();
        String recordId = String.valueOf(vo.getId());
        StringBuilder failedLog = new StringBuilder();

        try {
            String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
            LocalDate today = LocalDate.now();
            // The period requested comes from the current system date, not from the vo's tax
            // period dates.
            TaxResult<RepTaskData> sbxxTask = QxyApi.loadSbxxTask(TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY),today.getYear(), today.getMonthValue());
            // A failed call, or a missing data or raw-origin payload, counts as failure, and the
            // remote message becomes the log text.
            if (!sbxxTask.isSuccess() || sbxxTask.getData() == null || sbxxTask.getData().getOriginData() == null) {
                failedLog.append(sbxxTask.getMessage());
                return result;
            }
            String taskId = ((JSONObject) sbxxTask.getData().getOriginData()).getString("taskId");
            if (StringUtils.isEmpty(taskId)) {
                // failedLog stays empty on this path, so the finally block falls back to the
                // result's message.
                logger.error("企享云申报事项信息下载请求 taskId为空");
                return result;
            }
            //获取申报记录[tcvat_declare_record]
            DynamicObject runningRecord = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, ExecuteTypeEnums.SBQC.getExecuteType(), SupplierEnum.QXY.getCode(), ExecuteStatusEnum.PROCESSING);
            // 生成申报记录DynamicObject
            if (runningRecord == null) {
                runningRecord = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId, ExecuteTypeEnums.SBQC, SupplierEnum.QXY);
            }
            // recordId switches from the vo's id to the record actually used, so status updates in
            // finally target that record; an exception thrown before this point still uses the
            // vo's id.
            recordId = runningRecord.getString("id");

            //查询requestInfo[tsate_request_info]
            DynamicObject requestObject = TsateRequestInfoBusiness.queryOne(recordId,"1","1");
            // 保存请求申报记录到请求表
            if (requestObject == null){
                TsateRequestInfoBusiness.saveRequestId(orgId,taskId,recordId,"","1", SupplierEnum.QXY);
            }else {
                TsateRequestInfoBusiness.updateRequestId(taskId,recordId,requestObject);
            }
            result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "QxySbqcService_1", "taxc-tsate-mservice"),
                    "4", true);

        } catch (Exception e) {
            String stackMsg = ExceptionUtil.toString(e);
            // 请求失败，记录错误信息
            failedLog.append(ResManager.loadKDString("调用申报事项下载接口异常或失败,详情：", "QxySbqcService_2", "taxc-tsate-mservice")).append(e.getMessage());
            logger.error("调用申报事项下载失败,recordId={}" + e.getMessage(), recordId);
            logger.error(stackMsg);
        }finally {
            // Every non-success outcome, including exceptions, updates the record's status with
            // the collected log, or with the result's message when nothing was collected.
            if(!result.getSuccess()){
                if(failedLog.length() == 0){
                    failedLog.append(result.getMessage());
                }
                DirectDeclareLogUtils.updateStatus(Long.valueOf(recordId), "3", failedLog);
            }
        }
        return result;
    }

    /**
     * qxy 申报事项信息下载服务 刷新
     * @param vo 申报参数
     */
    public static void refresh(SBMessageBaseVo vo) {
        // A new strategy instance is created on each call and handles the SBQC execute type for
        // this vo.
        QxyHandlerSbqcStrategy qxyHandlerSbqcStrategy = new QxyHandlerSbqcStrategy();
        qxyHandlerSbqcStrategy.handle(ExecuteTypeEnums.SBQC.getExecuteType(), vo);
    }


}
