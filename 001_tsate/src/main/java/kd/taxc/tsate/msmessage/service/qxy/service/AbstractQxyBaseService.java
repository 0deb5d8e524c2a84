/*
 * Runs a two-step task exchange with the QXY supplier for one declare record. sendTask gets a task
 * result from getTaskResult and saves its task id as a request row keyed by the record id. If that
 * fails, the record status is set to "3" with the error text. syncData later finds that request
 * row and the PROCESSING record, polls the task status and, once the task has stopped running,
 * runs doBusiness and then writes the outcome back to the record and request. The public hook
 * methods hold plain defaults.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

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
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class AbstractQxyBaseService implements QxyServiceInterface {
	private static Log logger = LogFactory.getLog(AbstractQxyBaseService.class);
	
	@Override
	public void syncData(SBMessageBaseVo vo) {
		synTaskResult(vo);
	}
	
	public void synTaskResult(SBMessageBaseVo vo) {
		String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
		Long recordId = vo.getId();
		// The record id is passed as a string, the same form in which saveRequestInfo stored it.
		DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId + "", null, "1");
		DynamicObject recordObj = TsateDeclareRecordBusiness.getRecordByIdAndStatus(recordId, ExecuteStatusEnum.PROCESSING);
		// Only records still in PROCESSING go on, so a record that is already finished is not
		// handled twice.
		if (requestObj == null || recordObj == null) {
			logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", recordId);
			return;	
		}
		String taskId = requestObj.getString("requestid");
		logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
		TaxResult<RepTaskData> taskResult = queryResult(qyId, taskId);
		if (!taskResult.isSuccess()) {
			logger.info("查询接口调用失败 qyId={}，taskId={} msg={}", qyId, taskId, taskResult.getMessage());
			return;
		}
		// A task that is still running leaves every status unchanged, so a later sync polls it
		// again.
		if (QxyRepHelper.isRunningTask(taskResult)) {
			return;
		}
		long requestId = requestObj.getLong("id");
		try {
			logger.info("qxy-开始进行业务处理数据");
			doBusiness(qyId, taskResult, vo);
		} catch (Exception e) {
			logger.error("保存数据时出现异常：" + ExceptionUtil.toString(e));
			// With the default hooks the failure status is written with an empty message, because
			// getFailMsg returns "".
			if (getExIsUpdateFlag()) {
				QxyRepHelper.updateSingleTaskFailStatus(taskResult, recordId, requestId, getFailMsg(e.getMessage()));
			}
			return;
		}
		// This is reached only when doBusiness returned normally; the new status comes from the
		// polled task result.
		QxyRepHelper.updateSingleTaskStatus(taskResult, recordId, requestId);
	}
	
	/**
	 * By default the polled result is passed on unchanged as the business data.
	 */
	public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo vo, TaxResult<RepTaskData> taskResult) {
		return taskResult;
	}

	@Override
	public TaxResult sendTask(SBMessageBaseVo vo) {
		TaxResult<RepTaskData> result = new TaxResult<>(false, null, ResManager.loadKDString("调用接口异常,详情", "QxyMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]), null);
		StringBuilder failedlog = new StringBuilder(ResManager.loadKDString("调用接口异常,详情：", "QxyMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]));
		try {
			result = getTaskResult(vo);
			// saveRequestInfo can throw when data or the task id is missing. The catch then
			// replaces even a successful result with a failure that carries the exception message.
			saveRequestInfo(result, vo.getOrg(), vo.getId());
		} catch (Exception e) {
			logger.error("qxy-发起任务异常,recordId={}" + e.getMessage(), vo.getId());
			logger.error(ExceptionUtil.toString(e));
			result = new TaxResult<>(false, null, e.getMessage(), null);
		} finally {
			// This runs on both the normal and the exception path, so any unsuccessful outcome
			// marks the record "3".
			if (!result.isSuccess()) {
				failedlog.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedlog);
			}
		}
		return result;
	}
	
	public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo vo) {
		// With this default, sendTask always ends in failure and never saves a request row.
		return new TaxResult<RepTaskData>(false, null, ResManager.loadKDString("调用下载接口异常,详情", "QxyMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0]), null);
	}
	
	public boolean getExIsUpdateFlag() {
		return true;
	}
	
	public String getFailMsg(String message) {
		return "";
	}
	
	public void doBusiness(String qyId, TaxResult<RepTaskData> taskResult, SBMessageBaseVo vo) {
		RepTaskData data = taskResult.getData();
		// The thrown exception is caught in synTaskResult, which then records the task as failed
		// when getExIsUpdateFlag allows it.
		if (EmptyCheckUtils.isEmpty(data) || EmptyCheckUtils.isEmpty(data.getRepData())) {
			throw new KDBizException(ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示：", "QxyDeclareFileService_2", "taxc-tsate-mservice", new Object[0])
					+ taskResult.getMessage());
		}
		// Finished statuses other than SUCCESS skip dealBusinessData and go straight to the status
		// update.
		if (QxyBusinessStatusEnum.SUCCESS == data.getTaskStatus()) {
			dealBusinessData(getBusinessData(qyId, vo, taskResult), vo);
		}
	}
	
	public void dealBusinessData(TaxResult<RepTaskData> businessData, SBMessageBaseVo vo) {
		// Unsuccessful business data is ignored; only successful data that lacks originData
		// throws.
		if (!businessData.isSuccess()) {
			return;
		}
		if (EmptyCheckUtils.isEmpty(businessData.getData().getOriginData())) {
			throw new KDBizException(ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示：", "QxyDeclareFileService_2", "taxc-tsate-mservice", new Object[0])
					+ businessData.getMessage());
		}
	}
	
	public TaxResult queryResult(String qyId, String taskId) {
		return QxyApi.getTaskStatus(qyId, taskId);
	}
	
	public void saveRequestInfo(TaxResult<RepTaskData> result, String orgId, Long recordId) {
		// A failed result saves nothing here, and sendTask's finally block marks the record.
		if (!taskIsSuccess(result)) {
			return;
		}
		RepTaskData data = result.getData();
		if (data == null) {
			throw new KDBizException(ResManager.loadKDString("接口返回成功但缺失关键data信息,请联系技术人员。", "QxyDeclareFileService_0", "taxc-tsate-mservice", new Object[0]));
		}
		String taskId = data.getTaskId();
		if (StringUtil.isBlank(taskId)) {
			throw new KDBizException(ResManager.loadKDString("接口未正常返回数据,请联系技术人员。", "QxyDeclareFileService_1", "taxc-tsate-mservice", new Object[0]));
		}
		logger.info("qxy -saveRequestInfo taskId={}", taskId,  orgId);
		TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId + "", null, null, SupplierEnum.QXY);
	}
	
	/**
	 * By default this defers to the result's own success flag.
	 */
	public boolean taskIsSuccess(TaxResult<RepTaskData> result) {
		return result.isSuccess();
	}
}
