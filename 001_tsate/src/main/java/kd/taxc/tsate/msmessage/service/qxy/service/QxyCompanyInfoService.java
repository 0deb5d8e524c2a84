/*
 * Registers a taxpayer's company with the QXY channel, or updates it, and then follows the
 * tax-bureau verification task that the channel returns. dealCompanyInfo loads the channel
 * identity data. saveCompanyInfo chooses create or modify depending on whether a local company
 * record exists for the taxpayer number, stores the returned org id as that record's authorization
 * code, and links the returned task id to a processing SJYZ declare record. Later, synVerifyResult
 * finds the task id through the declare record id, polls its status and, once the task has
 * finished, passes the outcome to QxyRepHelper.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;

/**
 * 企享云企业信息的创建、修改及税局验证任务同步
 */
public class QxyCompanyInfoService {
	private static final ExecuteTypeEnums SJYZ = ExecuteTypeEnums.SJYZ;
	private static final SupplierEnum qxy = SupplierEnum.QXY;
	private static Log logger = LogFactory.getLog(QxyCompanyInfoService.class);
	public static DynamicObject getCompanyInfo(String nsrsbh) {
		return TsateCompanyInfoBusiness.getCompanyInfo(nsrsbh, SupplierEnum.QXY);
	}
	/**
	 * With no identity data configured, returns the default failure result carrying a
	 * configuration message; otherwise it copies the vo's sbdq into the login region and
	 * delegates.
	 */
	public static ApiResult dealCompanyInfo(SBMessageBaseVo vo) {
		ApiResult result = CustomApiResult.buildDefultFailResponse();
		StringBuilder failedLog = new StringBuilder();
		// 获取通道身份认证信息
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		if (identityData == null) {
			failedLog.append("基础设置异常").append(System.getProperty("line.separator")).append(ResManager.loadKDString("未配置通道验证信息", "QxyCompanyInfoService_0", "taxc-tsate-mservice", new Object[0]));
			result.setMessage(failedLog.toString());
			return result;
		}
		identityData.setDldq(vo.getSbdq());
		return saveCompanyInfo(vo.getNsrsbh(), vo.getOrg(), identityData, result);
	}
	/**
	 * If checkRepDataAndBuildErroApiResult returns true, it has already written the error into
	 * result, which is returned as it is. A reply with no origin data or a blank org id throws
	 * instead of returning a failure result.
	 */
	private static ApiResult saveCompanyInfo(String nsrshb, String org, IdentityData identityData, ApiResult result) {
		DynamicObject companyInfo = getCompanyInfo(nsrshb);
		TaxResult<RepCompanyInfoData> dealResult;
		if (companyInfo == null) {
			logger.info("qxy-创建企业开始 nsrshb={}", nsrshb);
			// The new record is only filled in and saved after the API call succeeds, in
			// buildCompanyInfoAndSave.
			companyInfo = TsateCompanyInfoBusiness.newCompanyInfo();
			dealResult = QxyApi.createCompanyInfo(identityData);
		} else {
			logger.info("qxy-修改企业开始 nsrshb={}", nsrshb);
			// Sending the stored code as qyid makes the channel modify that enterprise instead of
			// creating another one.
			identityData.setQyid(companyInfo.getString("authorizationcode"));
			dealResult = QxyApi.modifyCompanyInfo(identityData);
		}
		if (QxyRepHelper.checkRepDataAndBuildErroApiResult(dealResult, result)) {
			return result;
		}
		RepCompanyInfoData data = dealResult.getData();
		Object originData = data.getOriginData();
		// 判断接口是否未正常返回数据
		if (originData == null || StringUtils.isBlank(data.getQyxOrgId())) {
			throw new KDBizException(ResManager.loadKDString("保存企业接口未正常返回数据,请联系技术人员。",
					"QxyCompanyInfoService_1", "taxc-tsate-mservice", new Object[0])
					 + " message：" + data.getMessage());
		}
		logger.info("qxy-开始保存企业id nsrshb={} qyid={}", nsrshb, data.getQyxOrgId());
		// 保存qyid与纳税人识别号
		buildCompanyInfoAndSave(companyInfo, data.getQyxOrgId(), nsrshb);
		result = CustomApiResult.dealResponse(null, ResManager.loadKDString("保存成功", "QxyCompanyInfoService_2", "taxc-tsate-mservice", new Object[0]), "4", true);
		// This runs after the success result is built, and its own failures are only logged, so
		// the caller still sees success if the task link is not saved.
		buildVerifyRecord(data.getTaskId(), org);
		return result;
	}

	/**
	 * A blank task id means there is nothing to track. Otherwise it reuses the org's SJYZ record
	 * that is still PROCESSING, or assembles a new one, then inserts or updates the request row
	 * found by record id with "4"/"1", which is the same lookup synTaskResult uses.
	 */
	private static void buildVerifyRecord(String taskId, String orgId) {
		if (StringUtils.isBlank(taskId)) {
			return;
		}
		logger.info("qxy-开始生成任务 taskId={}", taskId);
		try (TXHandle handle = TX.required()) {
			try {
				DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByBusinessField(orgId, SJYZ.getExecuteType(), qxy.getCode(), ExecuteStatusEnum.PROCESSING);
				if (qxySjyzTask == null) {
					qxySjyzTask = TsateDeclareRecordBusiness.assembleDeclareRecord(orgId, SJYZ, qxy);
				}
				String recordId = qxySjyzTask.getString("id");
				DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(recordId, "4", "1");
				if (requestObj == null) {
					TsateRequestInfoBusiness.saveRequestId(orgId, taskId, recordId, "", "4", SupplierEnum.QXY);
				} else {
					TsateRequestInfoBusiness.updateRequestId(taskId, recordId, requestObj);
				}
			} catch (Exception e) {
				// The exception is not rethrown, so the rollback only undoes this transaction's
				// declare and request writes.
				handle.markRollback();
				logger.error("保存企业信息同时下发税务信息采集任务失败：error={} orgId={}", ExceptionUtil.toString(e), orgId);
			}
		}
	}

	/**
	 * Channel, channel id and taxpayer number are set only when the stored code is blank; existing
	 * bound records just receive the new code.
	 */
	private static void buildCompanyInfoAndSave(DynamicObject companyInfo, String qyId, String nsrshb) {
		String authorizationcode = companyInfo.getString("authorizationcode");
		if (StringUtils.equals(authorizationcode, qyId)) {
			// qyid没有改变不用更新
			return;
		}
		if (StringUtils.isBlank(authorizationcode)) {
			companyInfo.set("declarechannel", SupplierEnum.QXY.getId());
			companyInfo.set("nsrsbh", nsrshb);
			companyInfo.set("channel", SupplierEnum.QXY.getCode());
		}
		companyInfo.set("authorizationcode", qyId);
		TsateCompanyInfoBusiness.savaCompanyInfo(companyInfo);
	}
	/**
	 * Every exception is logged and swallowed, so a failed poll never reaches the caller.
	 */
	public static void synVerifyResult(String qyId, Long rocordId) {
		try {
			logger.info("qyx-开始进行税局验证状态获取");
			synTaskResult(qyId, rocordId);
		} catch (Exception e) {
			logger.error("同步采集任务状态失败：error={} rocordId={}", ExceptionUtil.toString(e), rocordId);
		}
	}

	/**
	 * Acts only when both the request row and a PROCESSING declare record exist for the id. A
	 * failed query, or a task that is still running, leaves all statuses unchanged, so a later
	 * call can poll again.
	 */
	private static void synTaskResult(String qyId, Long rocordId) {
		DynamicObject requestObj = TsateRequestInfoBusiness.queryOne(rocordId + "", "4", "1");
		DynamicObject qxySjyzTask = TsateDeclareRecordBusiness.getRecordByIdAndStatus(rocordId, ExecuteStatusEnum.PROCESSING);
		if (requestObj != null && qxySjyzTask != null) {
			String taskId = requestObj.getString("requestid");
			logger.info("qyx-调用查询任务状态开始 qyid={} taskdId={}", qyId, taskId);
			TaxResult<RepTaskData> taskResult = QxyApi.getTaskStatus(qyId, taskId);
			if (!taskResult.isSuccess()) {
				logger.info("查询接口调用失败 qyId={}，taskId={}", qyId, taskId);
				return;
			}
			if (QxyRepHelper.isRunningTask(taskResult)) {
				return;
			}
			QxyRepHelper.updateSingleTaskStatus(taskResult, rocordId, requestObj.getLong("id"));
		} else {
			logger.info("未找到对应的taskId或recordId，任务执行结束 rocordId={}", rocordId);
		}
	}
}
