/*
 * Downloads declaration files through QxyApi in two phases. sendDownLoadDeclareFileTask uses the
 * operation type to choose the WSPZ or SBBFILE request, which is built from the tax period dates
 * and a document type code. When that request succeeds, the returned task id is stored against the
 * declaration record id. Later, synDeclareFileResult reads that stored request and the processing
 * record, polls the task, saves the file URL on success and updates both statuses. Sending must
 * come first, because the sync step finds nothing to do without the saved request row.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.DeclareMethodEnums;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyDeclareFileUrlEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @description:企享云申报文件下载服务类
 */
public class QxyDeclareFileService {

    private static Log logger = LogFactory.getLog(QxyDeclareFileService.class);

    /**
     * 申报文件下载任务伺服
     */
    public static TaxResult sendDownLoadDeclareFileTask(SBMessageBaseVo baseVo) {
        // If the operation type matches neither key, this freshly built result is returned
        // unchanged, and the task id is saved only if it reports success.
        TaxResult<RepTaskData> result = new TaxResult();
        SbpzMessageVo sbpzMessageVo = baseVo.handler(SbpzMessageVo.class);
        String operationType = baseVo.getOperationType();
        String qyId = TsateCompanyInfoBusiness.getQyId(baseVo.getNsrsbh(), SupplierEnum.QXY);

        String orgId = baseVo.getOrg();
        Long recordId = baseVo.getId();
        if (DeclareMethodEnums.WSPZ.getKey().equals(operationType)) {
            logger.info("qxy - start sendWspzTask qyid={}，recordId={}", qyId, recordId);
            result = sendWspzTask(qyId, sbpzMessageVo);
        }
        if (DeclareMethodEnums.SBBFILE.getKey().equals(operationType)) {
            logger.info("qxy - start sendSbbfileTask qyid={}，recordId={}", qyId, recordId);
            result = sendSbbfileTask(qyId, sbpzMessageVo);
        }
        // Success here only means the call succeeded; saveRequestInfo can still throw if the data
        // or task id is missing, and that exception reaches the caller.
        if (result.isSuccess()) {
            logger.info("qxy - begin saveRequestInfo");
            saveRequestInfo(result, orgId, recordId);
        }
        return result;
    }

    /**
     * 保存业务请求情况
     */
    private static void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
        RepTaskData data = result.getData();
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息,请联系技术人员。", "QxyDeclareFileService_0", "taxc-tsate-mservice", new Object[0]));
        }
        String taskId = data.getTaskId();
        if (StringUtil.isBlank(taskId)) {
            throw new KDBizException(ResManager.loadKDString("接口未正常返回数据,请联系技术人员。", "QxyDeclareFileService_1", "taxc-tsate-mservice", new Object[0]));
        }
        logger.info("qxy -saveRequestInfo taskId={}", taskId, orgId);
        // The record id is saved in string form, which is the same form synTaskResult uses to look
        // the request up again.
        TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null, SupplierEnum.QXY);
    }


    /**
     * 发送向企享云平台提交文件下载消息的请求
     */
    public static TaxResult<RepTaskData> sendWspzTask(String qyId, SbpzMessageVo sbpzMessageVo) {
        // WSPZ sends the single request item wrapped in a list, while SBBFILE sends the bare item
        // plus the whole message; both pass the SBQJ date.
        return QxyApi.downloadWspz(qyId, buildRequestData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ));
    }

    /**
     * 发送向企享云平台提交文件下载消息的请求
     */
    public static TaxResult<RepTaskData> sendSbbfileTask(String qyId, SbpzMessageVo sbpzMessageVo) {
        return QxyApi.downloadDeclarePdf(qyId, buildSingleData(sbpzMessageVo), sbpzMessageVo.getDate(SbpzMessageVo.Key.SBQJ), sbpzMessageVo);
    }

    /**
     * 请求对象数据
     */
    private static List<ZsxmRequestData> buildRequestData(SbpzMessageVo sbpzMessageVo) {
        List<ZsxmRequestData> requestData = new ArrayList<>();
        requestData.add(buildSingleData(sbpzMessageVo));
        return requestData;
    }

    /**
     * The same item serves both operations: the period start and end come from SKSSQQ and SKSSQZ,
     * and the type code is derived from the tax type number together with both dates.
     */
    private static ZsxmRequestData buildSingleData(SbpzMessageVo sbpzMessageVo) {
        ZsxmRequestData requestData = new ZsxmRequestData();
        String typeNumber = sbpzMessageVo.getString(SbpzMessageVo.Key.TAXTYPE_NUMBER);
        Date skssqq = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQQ);
        Date skssqz = sbpzMessageVo.getDate(SbpzMessageVo.Key.SKSSQZ);
        requestData.setSsqQ(DateUtils.format(skssqq));
        requestData.setSsqZ(DateUtils.format(skssqz));
        requestData.setYzpzzlDm(QxyPzlDmEnum.getQxyCodeBySsqAndTaxTypeCode(typeNumber, skssqq, skssqz));
        return requestData;
    }

    /**
     * 查询申报文件下载结果-从企享云获取
     *
     * @param vo   调用接口消息bean
     */
    public static void synDeclareFileResult(String qyId, SBMessageBaseVo vo) {
        // Every exception is logged and swallowed, so the caller never sees a failure, and any
        // path that stops before a status update leaves the record for a later sync.
        try {
            logger.info("qyx-开始进行税局验证状态获取");
            synTaskResult(qyId, vo);
        } catch (Exception e) {
            logger.error("下载申报文件异常：error={} rocordId={}", ExceptionUtil.toString(e));
        }
    }

    /**
     * 获取任务结果处理
     */
    private static void synTaskResult(String qyId, SBMessageBaseVo vo) {
        Long rocordId = vo.getId();
        DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(rocordId + "", null, "1");
        DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(rocordId, ExecuteStatusEnum.PROCESSING);
        // A record that is no longer PROCESSING is skipped, so polling stops once a status update
        // has moved it on.
        if (requestObj == null || recordObj == null) {
            logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", rocordId);
            return;
        }
        String taskId = requestObj.getString("requestid");
        logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
        TaxResult<RepTaskData> taskResult = QxyApi.getTaskStatus(qyId, taskId);
        // A failed status query changes nothing, so a later sync can try again.
        if (!taskResult.isSuccess()) {
            logger.info("查询接口调用失败 qyId={}，taskId={}", qyId, taskId);
            return;
        }
        //运行中则直接返回，并不记录
        if (QxyRepHelper.isRunningTask(taskResult)) {
            return;
        }
        // The primary key of the request row is what the helper methods need to update the
        // request's status.
        long requestId = requestObj.getLong("id");
        try {
            //保存申报文件数据
            logger.info("qxy-开始保持申报文件数据");
            // If saving throws, both statuses are set to failed with a fixed message; otherwise
            // updateSingleTaskStatus receives the whole task result, so it can also record a
            // non-success outcome.
            doBusiness(taskResult, vo);
        } catch (Exception e) {
            logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
            //更新任务状态为失败
            QxyRepHelper.updateSingleTaskFailStatus(taskResult, rocordId, requestId, ResManager.loadKDString("保存文件数据时出现异常。", "QxyDeclareFileService_3", "taxc-tsate-mservice", new Object[0]));
            return;
        }
        QxyRepHelper.updateSingleTaskStatus(taskResult, rocordId, requestId);
    }


    /**
     * Files are saved only for SUCCESS; any other finished status returns without doing anything,
     * and the status update is left to the caller.
     */
    private static void doBusiness(TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
        RepTaskData data = taskResult.getData();
        String resultMessage = data.getTaskResultMessage();
        QxyBusinessStatusEnum businessStatus = data.getTaskStatus();
        // A missing detail object or a blank URL throws, which the caller turns into a failed
        // status; the remote result message is appended to explain why.
        if (QxyBusinessStatusEnum.SUCCESS == businessStatus) {
            JSONObject info = data.getDetailInfo();
            if (info == null) {
                throw new KDBizException(ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示：", "QxyDeclareFileService_2", "taxc-tsate-mservice", new Object[0]) + resultMessage);
            }
            // The JSON key for the file URL depends on the operation type, so WSPZ and SBBFILE
            // read different fields of the same detail object.
            String fileOssUrl = info.getString(QxyDeclareFileUrlEnum.getFileUrlKeyByTaskKey(vo.getOperationType()));
            if (StringUtils.isBlank(fileOssUrl)) {
                throw new KDBizException(ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示：", "QxyDeclareFileService_2", "taxc-tsate-mservice", new Object[0]) + resultMessage);
            }
            SbpzRecordSaveUtils.dealUrlAndSave(fileOssUrl, SupplierEnum.QXY, vo);
        }
    }


}
