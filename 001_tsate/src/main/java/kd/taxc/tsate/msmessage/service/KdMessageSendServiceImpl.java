/*
 * Runs declaration, payment, verification, screenshot, voucher and data-download jobs for one
 * taxpayer through KdDirectDeclareService, and writes each outcome onto the declare record and,
 * for declaration and payment, onto the tcvat_nsrxx business row. The task entries first load
 * channel identity data and save company info through dealQyxx; a missing identity or a failed
 * save ends the job as failed with a message built in a per-call failedLog StringBuilder. Most
 * remote calls go through deal* helpers that retry while the error code is "001" and turn other
 * failures into a code "3" result. Callers then branch on the error code, treating "4" as success
 * and "3" as failure. In query mode they only poll a task's status instead of starting it, and
 * refresh is the polling entry that maps a task name to dealSuccessStatus or dealFailedStatus.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.constant.ErrorCode;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.KdDownloadTypeEnum;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.service.lsxz.HistoryDataAdditionFactory;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzStrategyFactory;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msmessage.util.SbpzRecordSaveUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.lang.StringUtils;

public class KdMessageSendServiceImpl implements MessageSendService {
	
	private static Log logger = LogFactory.getLog(KdMessageSendServiceImpl.class);
	/**
	 * Platform line separator, put between the "taxpayer / settings error" header and the
	 * localized detail in failure messages so the stored log shows them on separate lines.
	 */
	private static final String SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Declaration entry: checks identity data and company info, then hands off to dealResult,
	 * which checks QC data and runs the declaration. Any failure found here, and any exception,
	 * marks the tcvat_nsrxx row declarefailed and the record "3". The failure is written before
	 * returning, so callers need not write it again.
	 */
	@Override
	public ApiResult sendMessage(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try{
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR)
						.append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				// On a missing channel identity, the business row and record are failed before
				// returning. The returned ApiResult is the freshly built one, with no error code
				// or message set.
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			// dealQyxx has already retried "001" responses and turned any other failure into a
			// code "3" result, so one success check is enough here.
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				return result;
			}
			// The Boolean is unboxed when passed to dealResult's boolean parameter. A null query
			// flag therefore throws there and ends in the catch block as a declaration failure.
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			// dealResult writes every status change itself and returns nothing. Reassigning its
			// result parameter does not change the value this method returns.
			dealResult(result,vo,identityData,failedLog,isQuery);
		}catch(Exception e){
			// Any exception, including ones thrown inside dealResult or dealSbProcess, is turned
			// into a FAIL error code plus a declarefailed status, with the exception message kept
			// in the log.
			logger.error("处理失败：" + ExceptionUtil.toString(e));
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
		}
		return result;
	}

	/**
	 * Payment entry. It first polls the "fastpay" task status and only calls pay again when that
	 * status is not already "4". In query mode it retries payment only for an initial status while
	 * the row's paystatus is still "paying"; otherwise it records the failure.
	 */
	@Override
	public ApiResult paymentRequest(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try{
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR)
						.append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
				return result;
			}
			logger.info("zwy扣款第一步,查询状态"+vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			// Status is polled before paying so that a payment already done is not sent twice. A
			// "4" here goes straight to paid without calling tryPay.
			result = dealGetStatus(vo,"fastpay");
			logger.info("扣款状态返回"+JsonUtil.toJson(result));
			// Code "4" marks the row paid with record status "2", and failedLog is saved as it
			// stands, usually empty at this point.
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zwy扣款第二步,状态为扣款成功，更新扣款状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
			}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())||StringUtils.equals("1", result.getErrorCode())){
				logger.info("缴款失败"+ JsonUtil.toJson(result));
				if(isQuery){
					// In query mode a hard failure or "3" is final. The status is written before
					// FAIL is set on the result, so the stored log carries only what failedLog
					// held before the append below.
					if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
						logger.info("缴款失败-仅查询"+ JsonUtil.toJson(result));
						result.setErrorCode(ErrorCode.FAIL.getCode());
						result.setSuccess(false);
						failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "KdMessageSendServiceImpl_9", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
					}else if(StringUtils.equals("1", result.getErrorCode())){
						// Code "1" in query mode pays again only if the tcvat_nsrxx row still
						// shows paystatus "paying". A missing row or any other paystatus leaves it
						// untouched.
						DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
						if(declare!=null&&"paying".equals(declare.getString("paystatus"))){
							result = tryPay(vo, result, failedLog, identityData);
						}
					}
				}else{
					// Outside query mode every failure, "3" or "1" result pays again through
					// tryPay, which records paid or payfailed from the new result.
					result = tryPay(vo, result, failedLog, identityData);
				}
				
			}
		}catch(Exception e){
			// Exceptions mark paystatus payfailed and the record "3", the same status the explicit
			// failure paths write.
			logger.error("处理失败："+e);
			logger.error("处理失败："+e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
		}
		return result;
	}

	/**
	 * Verification entry. It polls the "verify" task and then either records the outcome (query
	 * mode) or runs verification again. Identity data is marked "1" after a successful
	 * verification and "2" after a failure, and the record gets "2" or "3".
	 */
	@Override
	public ApiResult verify(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		// Identity data is loaded outside the try block. An exception from this lookup is not
		// caught here and reaches the caller with no status written.
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		try{
			
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR).append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				// A company-info failure also marks the identity data "2", the same value later
				// verification failures write.
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			logger.info("zwy税局验证第一步查询状态"+vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			result = dealGetStatus(vo,"verify");
			logger.info("验证状态返回"+JsonUtil.toJson(result));
			// Success with any code but "3" lands here. Only "4" and "1" are acted on, so codes
			// such as "2" leave every status unchanged for a later poll.
			if(result.getSuccess()&&!StringUtils.equals("3", result.getErrorCode())){
				if(StringUtils.equals("4", result.getErrorCode())){
					// With "4" in query mode the stored verification is just confirmed. Outside
					// query mode verification runs again even though the channel already reports
					// success.
					if(isQuery){
						logger.info("zwy税局验证第二步,状态为验证成功"+vo.getNsrsbh());
						ConnectConfigService.updateIdentityData(identityData.getId(), "1");
						DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
					}else{
						logger.info("zwy税局验证第二步,开始验证"+vo.getNsrsbh());
						result = dealVirifyStatus(vo, failedLog, identityData);
					}	
				}else if(StringUtils.equals("1", result.getErrorCode())){
					logger.info("zwy申报第二步,状态为未验证，开始验证"+vo.getNsrsbh());
					result = dealVirifyStatus(vo, failedLog, identityData);
				}
			}else{
				logger.info("税局验证失败"+JsonUtil.toJson(result));
				// In query mode a failure or "3" is final: identity marked "2", record "3".
				// Outside query mode verification is tried again.
				if(isQuery){
					logger.info("税局验证失败-仅查询"+JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
					ConnectConfigService.updateIdentityData(identityData.getId(), "2");
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}else{
					logger.info("zwy申报第二步,状态为验证失败，重新验证"+vo.getNsrsbh());
					result = dealVirifyStatus(vo, failedLog, identityData);
				}
			}
			
		}catch(Exception e){
			logger.error("处理失败："+e);
			logger.error("处理失败："+e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			// The identity id is needed for the status update, so the null case skips it and still
			// fails the record.
			if(identityData!=null){
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			}
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Screenshot entry. In query mode, or when the message comes from the "schtask" source, it
	 * only polls getQynsxx and saves the file once the channel reports it ready. Otherwise it asks
	 * the channel to take the screenshot through dealScreenStatus.
	 */
	@Override
	public ApiResult screenshot(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try{
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR)
						.append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			logger.info("zwy截图第一步"+vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			// Messages from the "schtask" source are always treated as polling, whatever the query
			// flag says, so a scheduled run never starts a new screenshot.
			if("schtask".equals(vo.getString(SbpzMessageVo.Key.MSG_SOURCE))) {
				isQuery = true;
				logger.info("zwy截图任务-定时任务查询任务结果");
			}
			logger.info("是否仅查询"+isQuery);
			if(isQuery){
				// A null failedLog is passed, so nothing from this call is added to this method's
				// log.
				result = KdDirectDeclareService.getQynsxx(vo,null);
				logger.info("截图状态返回"+JsonUtil.toJson(result));
				// Code "2" returns without touching the record, leaving it pending so the next
				// scheduled run polls again.
				if(StringUtils.equals("2", result.getErrorCode())){
					logger.info("截图处理中,等待下次定时触发刷新任务状态"+JsonUtil.toJson(result));
					return result;
				}
				if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
					logger.info("截图失败"+JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}else if(result.getSuccess()||StringUtils.equals("4", result.getErrorCode())){
					logger.info("截图成功-仅查询"+JsonUtil.toJson(result));
					logger.info("zwy截图第二步,状态截图成功，保存附件"+vo.getNsrsbh());
					result = dealAttachment(vo, failedLog);
				}
			}else{
				logger.info("zwy截图第二步,开始截图"+vo.getNsrsbh());
				// dealScreenStatus writes the record status for failures; on "4" it saves the
				// attachment.
				result = dealScreenStatus(vo,failedLog,identityData);
			}
		}catch(Exception e){
			logger.error("处理失败："+e);
			logger.error("处理失败："+e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * Voucher download entry. Query mode polls the search result through refreshVoucher; otherwise
	 * dealDownloadStatus starts the download named by the voucher type and saves the file when the
	 * channel returns "4".
	 */
	@Override
	public ApiResult downloadVoucher(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try{
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR)
						.append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			logger.info("zwy下载第一步"+vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			if(isQuery){
				// refreshVoucher writes the record status and saves the attachment itself. Its
				// return value is not assigned here, so the method returns the company-info
				// result.
				refreshVoucher(vo,identityData);
			}else{
				logger.info("zwy下载第二步,开始截图"+vo.getNsrsbh());
				result = dealDownloadStatus(vo,failedLog,identityData);
			}
		}catch(Exception e){
			logger.error("处理失败："+ExceptionUtil.toString(e));
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}

	/**
	 * QC and history downloads share one flow; the task name carried on vo later picks "0" or "1"
	 * as the declare data type in dealHistoryData.
	 */
	@Override
	public ApiResult downloadQcData(SBMessageBaseVo vo) {
		return downloadDeclareData(vo);
	}

	@Override
	public ApiResult downloadHistoryData(SBMessageBaseVo vo) {
		return downloadDeclareData(vo);
	}
	
	/**
	 * 下载申报数据
	 */
	private ApiResult downloadDeclareData(SBMessageBaseVo vo){
		// Shared body of the QC and history data downloads: identity and company-info checks
		// first, then dealHistoryProcess polls or starts the download and saves the parsed data.
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		try{
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR)
						.append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			//查询企业信息
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				return result;
			}
			logger.info("zwy获取历史数据第一步"+vo.getNsrsbh());
			Boolean isQuery = vo.getQuery();
			logger.info("是否仅查询"+isQuery);
			// dealHistoryProcess writes the record status itself; its returned result is not
			// assigned here.
			dealHistoryProcess(isQuery,result,vo,identityData,failedLog);
		}catch(Exception e){
			logger.error("处理失败："+e);
			logger.error("处理失败："+e.getMessage());
			String message = String.format(ResManager.loadKDString("纳税人识别号：%s 处理失败：%s", "KdMessageSendServiceImpl_12", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh(),e.getMessage());
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setMessage(message);
			failedLog.append(message);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
	/**
	 * Declaration-item download: after the identity and company-info checks, the strategy factory
	 * does the work for the ZWY supplier, and the finally block writes "2" or "3" from the final
	 * result.
	 */
	@Override
	public ApiResult downloadSbsx(SBMessageBaseVo vo) {
		// Starts as a code "3" failure so that an early return or an exception leaves a failed
		// result for the finally block to record. Only the line after doCommonHandler turns it
		// into success.
		ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString("账无忧申报事项信息下载调用失败",
						"KdMessageSendServiceImpl_19", "taxc-tsate-mservice", new Object[0]),
				"3", false);
		Long recordId = vo.getId();

		StringBuilder failedLog = new StringBuilder();
		try {
			if (!checkIdentityDataAndSaveInfo(failedLog, vo)){
				return result;
			}
			SbsxxzStrategyFactory.doCommonHandler(vo, SupplierEnum.ZWY);
			result = CustomApiResult.dealResponse(null, ResManager.loadKDString("成功", "SzyhMessageSendServiceImpl_18", "taxc-tsate-mservice", new Object[0]), "4", true);

		} catch (Exception e) {
			String stackMsg = ExceptionUtil.toString(e);
			failedLog.append(
					ResManager.loadKDString("调用申报事项下载接口异常或失败,详情：", "SzyhMessageSendServiceImpl_21",
							"taxc-tsate-mservice", new Object[0])).append(e.getMessage());
			logger.error("调用申报事项下载失败,recordId={}" + e.getMessage(), recordId);
			logger.error(stackMsg);
		}finally {
			// The finally block runs on the early return too, so a failed identity or company
			// check is stored with the text checkIdentityDataAndSaveInfo put in failedLog.
			if (result.getSuccess()) {
				DirectDeclareLogUtils.updateStatus(recordId, "2", failedLog);
			} else {
				DirectDeclareLogUtils.updateStatus(recordId, "3", failedLog);
			}
		}

		return result;

	}

	/**
	 * 校验纳税人信息
	 */
	private boolean checkIdentityDataAndSaveInfo(StringBuilder failedLog, SBMessageBaseVo vo) throws Exception {
		// Same checks as the other entries, but without writing any status: it returns false with
		// the reason in failedLog and leaves the status update to the caller.
		boolean checkFlag = false;
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		if (identityData == null) {
			failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh()))
					.append("基础设置异常")
					.append(SEPARATOR)
					.append(ResManager.loadKDString("未配置通道验证信息",
							"KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
			return checkFlag;
		}
		ApiResult result = dealQyxx(identityData, vo, failedLog);
		if (!result.getSuccess()) {
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：",
					"KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh()))
					.append(result.getMessage());
			return checkFlag;
		}
		checkFlag = true;
		return checkFlag;
	}

	/**
	 * Query mode polls downloadHistoryData and saves the returned tax data; otherwise dealHistory
	 * starts the download task. Failures write record status "3", and the result is returned for
	 * refresh to pass on.
	 */
	private ApiResult dealHistoryProcess(boolean isQuery, ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog) throws Exception {
		if(isQuery){
			result = KdDirectDeclareService.downloadHistoryData(vo);
			logger.info("获取历史数据状态返回"+JsonUtil.toJson(result));
			// This covers success with any code but "3". getSuccess is already true, so the inner
			// test always passes and any non-null data is saved.
			if(result.getSuccess()&&!StringUtils.equals("3", result.getErrorCode())){
				if(result.getSuccess()||StringUtils.equals("4", result.getErrorCode())){
					logger.info("获取历史数据成功-仅查询"+JsonUtil.toJson(result));
					logger.info("zwy获取历史数据第二步,获取成功，保存历史数据"+vo.getNsrsbh());
					Object data = result.getData();
					if(data!=null){
						@SuppressWarnings("unchecked")
						Map<String,Object> historyData = (Map<String,Object>) data;
						// The raw response is stored in the record's detail log before parsing, so
						// it is kept even if parsing or saving fails later.
						DirectDeclareLogUtils.dealDetailLog(new StringBuilder(JsonUtil.toJson(historyData)),vo.getId());
						// The payload's "taxData" entry is a JSON string, parsed into a map for
						// dealHistoryData. A missing or non-string entry would fail the cast or
						// the parse before dealHistoryData's own error handling is reached.
						dealHistoryData(vo, (Map<String, Object>)JsonUtil.fromJson((String)historyData.get("taxData"),Map.class),failedLog);
					}
				}
			}else{
				logger.info("下载历史数据失败"+JsonUtil.toJson(result));
				result.setErrorCode(ErrorCode.FAIL.getCode());
				result.setSuccess(false);
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}else{
			logger.info("zwy截图第二步,开始获取历史数据"+vo.getNsrsbh());
			// dealHistory starts the history task and, on "4", saves the data at once.
			result = dealHistory(vo,failedLog,identityData);
		}
		return result;
	}

	/**
	 * 截图处理
	 * @throws Exception 
	 */
	private ApiResult dealScreenStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		// Requests the screenshot through dealScreenShot and routes by code: "4" saves the
		// attachment, "3" or a call failure writes record status "3". Other successful codes
		// change nothing, so a later poll settles them.
		ApiResult result;
		result = dealScreenShot(vo, identityData,failedLog);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zw截图第三步,截图状态状态为截图成功"+vo.getNsrsbh());
				result = dealAttachment(vo, failedLog);
			}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
				logger.info("zw截图第三步,截图状态状态为截图失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
				.append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}else{
			// Any failed call is stamped with the FAIL code before the status is written, so the
			// returned result carries it.
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
			.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
	/**
	 * 保存截图附件
	 * @param vo
	 */
	private static ApiResult dealAttachment(SBMessageBaseVo vo, StringBuilder failedLog) {
		// Fetches the finished file's URL and saves it as an attachment on the declare record.
		// Screenshot tasks ("kkjt", "sbjt") read it from getQynsxx and voucher tasks read it from
		// searchResult. Every failure, including opening the URL, is caught, logged and written as
		// record status "3", and the fetched ApiResult is returned.
		ApiResult result = new ApiResult();
		if("kkjt".equals(vo.getName())||"sbjt".equals(vo.getName())) {
			result = KdDirectDeclareService.getQynsxx(vo,null);
		}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))) {
			IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
			result = KdDirectDeclareService.searchResult(vo, identityData);
		}
		InputStream in = null;
		try {

			// A failed fetch or empty data saves nothing and writes no status here; the caller
			// handles the failed result.
			if(result.getSuccess()){
				if(EmptyCheckUtils.isNotEmpty(result.getData())){
					String screenUrl = null;
					String suffixName = null;
					if("kkjt".equals(vo.getName())||"sbjt".equals(vo.getName())) {
						screenUrl = (String) result.getData();
						// The attachment name is a localized label plus the URL's extension, for
						// example a URL ending "report.png" with screenshot type "1" gives the
						// declare label followed by ".png". A URL with no "." makes lastIndexOf
						// return -1, and the substring throws into the catch below.
						if(StringUtils.equals("1", vo.getScreenshotType())){
							suffixName = ResManager.loadKDString("申报", "KdMessageSendServiceImpl_2", "taxc-tsate-mservice", new Object[0])+screenUrl.substring(screenUrl.lastIndexOf("."));
						}else if(StringUtils.equals("2", vo.getScreenshotType())){
							suffixName = ResManager.loadKDString("缴款", "KdMessageSendServiceImpl_3", "taxc-tsate-mservice", new Object[0])+screenUrl.substring(screenUrl.lastIndexOf("."));
						}
					}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))) {
						// For voucher downloads the data is a map whose "data" entry holds the
						// file URL.
						Map<String,String> dataMap = (Map<String,String>)result.getData();
						screenUrl = dataMap.get("data");
						suffixName = ResManager.loadKDString("申报表文件", "KdMessageSendServiceImpl_18", "taxc-tsate-mservice", new Object[0])+screenUrl.substring(screenUrl.lastIndexOf("."));
					}
					
					if (StringUtils.isNotBlank(screenUrl)){
						DynamicObject recordObj = BusinessDataServiceHelper.loadSingle(vo.getId(), "tsate_declare_record");
						
						// The file is saved only while the record's executestatus is "1".
						// Otherwise nothing is saved and no status is written here.
						if(StringUtils.equals(recordObj.getString("executestatus"), "1")){
							// The attachment is named after the organization found by the taxpayer
							// number. A missing bastax_taxorg row throws and ends in the catch as
							// an attachment failure.
							DynamicObject taxOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[] { new QFilter("unifiedsocialcode", "=", vo.getNsrsbh()) });
							String name = ((DynamicObject) taxOrg.get("org")).getString("name");
							// When a gateway address is configured, the host part of the URL is
							// replaced so the download goes through that gateway.
							screenUrl = dealWithGatewayUrl(screenUrl);
							URL url = new URL(screenUrl);
							
							Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
							String proxyUrl = configMap.get("kd_file_proxy");

							if (StringUtils.isNotEmpty(proxyUrl)) {
								// The kd_file_proxy setting must be "host:port", for example
								// "proxyhost:3128" splits into host "proxyhost" and port 3128. A
								// value without a colon fails with a configuration error, and a
								// non-numeric port throws NumberFormatException; both are caught
								// below.
								String[] values = proxyUrl.trim().split(":");
								if (values.length < 2) {
									throw new KDBizException(ResManager.loadKDString("代理配置格式错误",
											"KdMessageSendServiceImpl_17", "taxc-tsate-mservice", new Object[0]));
								}

								Proxy proxy = new Proxy(Proxy.Type.HTTP,
										new InetSocketAddress(values[0], Integer.parseInt(values[1])));
								in = url.openConnection(proxy).getInputStream();
							} else {
								in = url.openStream();
							}
							// SbpzRecordSaveUtils reads the stream while it is still open; the
							// finally block closes it afterwards.
							SbpzRecordSaveUtils.saveRecord(vo, in, name, suffixName, failedLog);
						}
					}else {
						// A blank URL on a successful result counts as no attachment and fails the
						// record.
						failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh()))
								.append(ResManager.loadKDString("暂无附件截图", "KdMessageSendServiceImpl_5", "taxc-tsate-mservice", new Object[0]));
						DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
					}
				}
			}
			
		} catch (Exception e) {
			logger.error("处理附件异常", e);
			failedLog.append(String.format("纳税人识别号：%s", vo.getNsrsbh())).append(ResManager.loadKDString("处理附件异常",
					"KdMessageSendServiceImpl_6", "taxc-tsate-mservice", new Object[0]));
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		} finally {
			// The stream is null whenever no download was opened, for example on failed results,
			// skipped records or errors before opening; that case only logs a warning.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭流异常", ExceptionUtil.toString(e));
				}
			} else {
				logger.warn("流已关闭");
			}
		}

		return result;
	}

	/**
	 * Delegates to refresh, which writes every status itself. The returned ApiResult is a fresh
	 * one carrying nothing from refresh.
	 */
	@Override
	public ApiResult getStatus(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		refresh(vo);
		return result;
	}

	/**
	 * Polling entry: re-reads the channel status for the task named on vo and records it. For
	 * "tbzt" and "directdeclare" it first ensures QC data exists, starting the QC download and
	 * stopping when it does not. Most paths return null, except QC and history downloads and
	 * voucher refreshes, whose results are returned; exceptions are written through
	 * dealFailedStatus with the request trace id.
	 */
	@Override
	public ApiResult refresh(SBMessageBaseVo vo) {
		ApiResult result = new ApiResult();
		StringBuilder failedLog = new StringBuilder();
		IdentityData identityData = null;
		//查询企业信息
		try {
			identityData = ConnectConfigService.queryIdentityData(vo);
			//未配置第三方信息
			if(identityData==null){
				failedLog = failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh()))
						.append("基础设置异常")
						.append(SEPARATOR).append(ResManager.loadKDString("未配置通道验证信息", "KdMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]));
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				return result;
			}
			result = dealQyxx(identityData, vo, failedLog);
			if(!result.getSuccess()){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s 保存企业信息异常：", "KdMessageSendServiceImpl_10", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
						.append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				return result;
			}

			// 下载税费种核定信息
			if("sfzhdxx".equals(vo.getName())){
				// Approved-info downloads are finished here: the helper saves the data and marks
				// the record "2", and returns early when the data is not yet available.
				downLoadApprovedInfosRefresh(vo);
				return result;
			}
			// Declaration and "tbzt" tasks need QC data first. "tbzt" uses the overloads that take
			// true, the declaration task uses the plain ones.
			if("tbzt".equals(vo.getName())||"directdeclare".equals(vo.getName())){
				boolean isObtainQCData = false; 
				boolean isExistQcRecord = false;
				if("tbzt".equals(vo.getName())) {
					isExistQcRecord = ConnectConfigService.isExistQcRecord(vo,true);
					isObtainQCData = ConnectConfigService.isObtainQcData(vo,true);
				}else {
					isExistQcRecord = ConnectConfigService.isExistQcRecord(vo);
					isObtainQCData = ConnectConfigService.isObtainQcData(vo);
				}
				// When QC data is already obtained, this whole block is skipped and the task's own
				// status is polled below.
				if(!isObtainQCData){
					// The getData status is read before the record check, but it is only used
					// after a QC record has been found.
					result = dealGetStatus(vo,"getData");
					//申报中状态查询数据库是否存在期初记录信息，若不存在直接请求期初获取
					if(!isExistQcRecord){
						// With no QC record stored, the QC download is started and this poll
						// stops; a later refresh picks up the task.
						logger.info("数据库不存在期初记录，将发起期初");
						dealGetQcData(vo,identityData,failedLog);
						return null;
					}
					// Code "1" means the QC task was never run, so it is started and the poll
					// stops here.
					if(StringUtils.equals("1", result.getErrorCode())){
						logger.info("zwy期初状态为初始化，将发起期初");
						dealGetQcData(vo,identityData,failedLog);
						return null;
					}
					// A finished QC task marks the sign info "1" and falls through to poll the
					// declaration status in the same call.
					if(result.getSuccess()&&StringUtils.equals("4", result.getErrorCode())){
						logger.info("zwy期初状态为成功，将继续执行后续业务");
						ConnectConfigService.updateSignInfo(vo, "1");
					}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
						logger.info("zwy期初状态为失败，将修改申报业务状态为失败");
						ConnectConfigService.updateSignInfo(vo, "2");
						failedLog.append(result.getMessage());
						dealFailedStatus(vo, failedLog,identityData);
						return null;
					}else {
						// Any other QC code, such as a task still running, is only logged; the
						// next refresh polls again.
						logger.info("zwy期初任务状态:"+JSON.toJSONString(result));
						return null;
					}
				}
			}
			ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());
			// QC and history downloads are always polled in query mode here, never restarted.
			if(ExecuteTypeEnums.QCXZ==executeType||ExecuteTypeEnums.LSXZ==executeType){
				return dealHistoryProcess(true,result,vo,identityData,failedLog);
			}else if("wspz".equals(vo.getName())||"sbbfile".equals(vo.getName())){
				return refreshVoucher(vo,identityData);
			}
			
			String statusType = vo.getName();
			if("tbzt".equals(vo.getName())){
				// "tbzt" asks for the declaration task's status, so both names share one status
				// query.
				statusType =  "directdeclare";
			}
			result = dealGetStatus(vo,statusType);
			String resultMsg = result.getMessage();
			// The channel message is logged for every outcome, not only failures, so a successful
			// status still keeps its message.
			if(kd.bos.util.StringUtils.isNotEmpty(resultMsg)){
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
					.append(result.getMessage());
			}
			// A successful call with any code but "3" is acted on by code: "4" success, "5" and
			// "6" recorded, "1" handled per task. Other codes leave statuses for the next poll.
			if(result.getSuccess()&&!StringUtils.equals("3", result.getErrorCode())){
				 if(StringUtils.equals("4", result.getErrorCode())){
					logger.info("zwy获取状态成功"+vo.getNsrsbh());
					dealSuccessStatus(vo, failedLog, identityData);
				}else if(StringUtils.equals("5", result.getErrorCode())){
					logger.info("zwy有留抵退税选项, 记录url"+vo.getNsrsbh());
					// Code "5" hands the returned data to dealFkxx for the business row; the
					// declaration status is not changed.
					ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(), true);
				}else if(StringUtils.equals("6", result.getErrorCode())){
					logger.info("zwy已申报未导入, 更新申报状态"+vo.getNsrsbh());
					// Code "6" moves declarestatus to importing with record status "1", so the
					// task stays open for later polls.
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
				}else if(StringUtils.equals("1", result.getErrorCode())){
					logger.info("zwy未处理"+vo.getNsrsbh());
					if("directdeclare".equals(vo.getName())){
						// 重试
						DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
						// The declare row's status is read as an enum; a null row gives a null
						// status, and the next check then skips resubmission.
						DeclareStatusEnum declareStatus = declare == null ? null : DeclareStatusEnum.valueOfCode(declare.getString("declarestatus"));
						if(declare!=null&&(DeclareStatusEnum.SUBMITTED==declareStatus||DeclareStatusEnum.DECLARING==declareStatus)){
							logger.info("zwy无申报记录，继续申报"+vo.getNsrsbh());
							// Resubmission waits at least three whole minutes after sbrq. For
							// example, sbrq at 10:00 and now 10:02:59 gives 2 minutes, so nothing
							// happens; at 10:03:00 it gives 3 and dealSbProcess runs again in
							// query mode.
							Long minutes = Duration.between(declare.getDate("sbrq").toInstant(), Instant.now()).toMinutes();
							if (minutes >= 3) {
								dealSbProcess(result, vo, identityData, failedLog, true);
							}
							
						}
					}else if("tbzt".equals(vo.getName())){
						DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
						
						// For "tbzt", code "1" on a row marked declared resets declarestatus to
						// editing with record status "2". Any other row state fails the record
						// with the explanatory text.
						if(declare!=null&&"declared".equals(declare.getString("declarestatus"))){
							logger.info("zwy无申报记录，更新申报记录状态为无申报"+vo.getNsrsbh());
							DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "editing", "2", failedLog);
						}else {
							failedLog.append("申报记录状态不是申报成功,不需要同步税局作废状态");
							DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
						}
					}
				}
			}else{
				logger.info("zwy获取状态失败"+vo.getNsrsbh());
				// A failed call with an empty message gets a fixed note, so the stored log is
				// never blank.
				if(kd.bos.util.StringUtils.isEmpty(resultMsg)){
					failedLog.append("通道提供方未返回提示信息");
				}
				dealFailedStatus(vo, failedLog, identityData);
			}
			
		} catch (Exception e) {
			logger.error("查询状态异常"+vo.getNsrsbh());
			logger.error(ExceptionUtil.toString(e));
			// The trace id of the current request is appended to the log so the failure can be
			// matched with server logs.
			failedLog.append("处理异常：").append(e.getMessage()).append(" traceid-").append(RequestContext.get().getTraceId());
			dealFailedStatus(vo, failedLog, identityData);
		}
		// Status changes have already been written by the branches above, and no result is
		// returned on these paths.
		return null;
	}

	/**
	 * Approved-info download entry: after the identity and company-info checks it only starts the
	 * channel task. The result stays the preset code "3" failure unless the task call succeeds.
	 * The finally block records failures only, prefixing the preset message to failedLog; a
	 * success writes no status here.
	 */
	@Override
	public ApiResult downloadVerification(SBMessageBaseVo sbMessageBaseVo) {
		ApiResult result = CustomApiResult.dealResponse(null, ResManager.loadKDString("账无忧税费种核定信息下载调用失败：",
						"KdMessageSendServiceImpl_20", "taxc-tsate-mservice", new Object[0]),
				"3", false);
		Long recordId = sbMessageBaseVo.getId();
		String nsrsbh = sbMessageBaseVo.getNsrsbh();

		StringBuilder failedLog = new StringBuilder();
		try {
			if (!checkIdentityDataAndSaveInfo(failedLog, sbMessageBaseVo)){
				return result;
			}
			logger.info("zwy开始下载税费种核定信息 recordId={} 纳税人识别号={}", recordId, nsrsbh);
			// Only the task start is checked here; fetching and saving the approved info happens
			// later in downLoadApprovedInfosRefresh when the record is refreshed.
			ApiResult taskResult = ZwyApi.downLoadApprovedinfosTask(nsrsbh);
			if (taskResult.getSuccess()) {
				result = CustomApiResult.dealResponse(null,
						ResManager.loadKDString("成功", "SzyhMessageSendServiceImpl_18", "taxc-tsate-mservice", new Object[0]), "4", true);
			} else {
				failedLog.append(taskResult.getMessage());
			}

		} catch (Exception e) {
			String stackMsg = ExceptionUtil.toString(e);
			failedLog.append(e.getMessage());
			logger.error("zwy税费种核定信息下载失败,recordId={}" + e.getMessage(), recordId);
			logger.error(stackMsg);
		}finally {
			// A new builder is used so the stored log starts with the result message, followed by
			// any detail collected in failedLog.
			if (!result.getSuccess()) {
				StringBuilder failMsg = new StringBuilder();
				failMsg.append(result.getMessage()).append(failedLog);
				DirectDeclareLogUtils.updateStatus(recordId, "3", failMsg);
			}
		}
		return result;
	}

	/**
	 * 定时获取税费种核定信息
	 */
	private void downLoadApprovedInfosRefresh(SBMessageBaseVo sbMessageBaseVo){

		// Fetches approved info for the taxpayer, converts it through the shared helper's XML and
		// saves and compares it against stored data. It then marks the record "2" with an empty
		// log. Failures are thrown as KDBizException, and refresh's catch records them.
		ApiResult approvedInfos = ZwyApi.downLoadApprovedInfos(sbMessageBaseVo.getNsrsbh());
		String message = approvedInfos.getMessage();
		// Error code "1003" returns quietly with no status written, leaving the record for another
		// refresh.
		if("1003".equals(approvedInfos.getErrorCode())){
			return;
		}else if(!approvedInfos.getSuccess()){
			// The message is concatenated onto an empty string so that a null message still gives
			// a non-null exception text.
			throw new KDBizException(""+message);
		}
		Object data = approvedInfos.getData();
		if(EmptyCheckUtils.isEmpty(data)){
			throw new KDBizException("无可用数据："+message);
		}
		// The data is parsed as JSON, turned into XML by doDataCollection, and read back as a map;
		// the saved fields are under the "Root" element.
		Map<String, Object> approvedData = (Map<String, Object>) JSON.parseObject(data.toString(), Map.class);
		String sfzhdData = TsateSfzhdxxHelper.doDataCollection(sbMessageBaseVo, approvedData, SupplierEnum.ZWY);
		Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(sfzhdData);
		Map<String,Object> sfzhdMap = (Map<String, Object>) sbbDataRootMap.get("Root");
		if(CollectionUtils.isEmpty(sfzhdMap)){
			throw new KDBizException("转换后无数据");
		}

		// 保存并比对核定数据
		TsateSfzhdxxHelper.saveAndCompareData(sfzhdMap, sbMessageBaseVo.getOrg(), sbMessageBaseVo.getId());
		// Success is written with an empty log, so any earlier messages in the caller's failedLog
		// are not stored.
		DirectDeclareLogUtils.updateStatus(sbMessageBaseVo.getId(), "2", new StringBuilder());
	}

	/**
	 * 成功状态处理
	 * @param vo
	 * @param failedLog
	 * @param identityData
	 * @throws Exception
	 */
	private void dealSuccessStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) throws Exception {
		//申报
		if("directdeclare".equals(vo.getName())){
			// Applies a "4" status by task name: business statuses move to declared, paid or
			// yypaid, verification marks the identity "1", and file tasks save the attachment.
			// Every branch ends with record status "2", and a successful declaration also goes on
			// to the yyjk step.
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
			// Right after a successful declaration, dealYyjk checks the row's paytype and, for
			// "2", polls and records the yyjk payment.
			dealYyjk(vo, failedLog);
			//缴款
		}else if("fastpay".equals(vo.getName())){
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
			//预约缴款
		}else if("yyjk".equals(vo.getName())){
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "yypaid", "2", failedLog);
			DynamicObject declareObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()), "tcvat_nsrxx");
			// The returned records are unused here; the call makes sure a "ZLJK" declare record
			// exists for this row, creating and numbering one if needed.
			assembleDeclareRecord(declareObj,"ZLJK");
			//验证
		}else if("verify".equals(vo.getName())){
			// identityData is used without a null check, so this branch relies on refresh having
			// loaded identity data before reaching it.
			ConnectConfigService.updateIdentityData(identityData.getId(), "1");
			DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
		}else if("sbjt".equals(vo.getName())||"kkjt".equals(vo.getName())||"sbbfile".equals(vo.getName())){
			logger.info("zwy截图第二步,状态截图成功，保存附件"+vo.getNsrsbh());
			// dealAttachment may itself write "3" on a save error; the "2" update follows it
			// regardless.
			dealAttachment(vo, failedLog);
			DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
		}else{
			DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
		}
	
	}
	

	/**
	 * 失败状态处理
	 * @param vo
	 * @param failedLog
	 * @param identityData
	 */
	private void dealFailedStatus(SBMessageBaseVo vo, StringBuilder failedLog, IdentityData identityData) {
		//申报
		if("directdeclare".equals(vo.getName())){
			// Mirrors dealSuccessStatus for failures: declaration and payment tasks set their
			// failure values on the business row, and the rest write record status "3". It is also
			// called from refresh's catch, where identity data may still be null, so verification
			// checks it first.
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
			//缴款
		}else if("fastpay".equals(vo.getName())){
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
			//预约缴款
		}else if("yyjk".equals(vo.getName())){
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "yypayfailed", "3", failedLog);
			//验证
		}else if("verify".equals(vo.getName())){
			if(identityData!=null){
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			}
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}else{
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
	}
	/**
	 * 申报流程
	 * @param result
	 * @param vo
	 * @param identityData
	 * @param failedLog
	 * @param isQuery
	 * @throws Exception
	 */
	private static void dealSbProcess(ApiResult result,SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog,boolean isQuery) throws Exception{
		// Declaration flow: submit the data, poll the "directdeclare" status, then record
		// declared, importing or the dealFkxx data. A failed status is either recorded (query
		// mode) or answered by declaring again through tryDeclare. Reassigning the result
		// parameter changes nothing for the caller; every outcome is written here.
		logger.info("zwy申报第一步,保存报文"+vo.getNsrsbh());
		// A failed data submission stops the flow with declarefailed, before any status is polled.
		result = dealWithData(vo,failedLog);
		if(!result.getSuccess()){
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
			.append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
			return;
		}
		logger.info("zwy申报第二步,查询状态"+vo.getNsrsbh());
		result = dealGetStatus(vo,"directdeclare");
		logger.info("申报状态返回"+JsonUtil.toJson(result));
		// "4" is checked before success, so even a result marked unsuccessful with code "4" is
		// recorded as declared, with any channel message kept in the log.
		if(StringUtils.equals("4", result.getErrorCode())){
			logger.info("zwy申报第三步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
			if(kd.bos.util.StringUtils.isNotEmpty(result.getMessage())){
				failedLog.append(result.getMessage());
			}
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
			dealYyjk(vo, failedLog);
		}else if(result.getSuccess()&&!StringUtils.equals("3", result.getErrorCode())&&!StringUtils.equals("1", result.getErrorCode())){
			if(StringUtils.equals("5", result.getErrorCode())){
				logger.info("zwy申报第三步,有留抵退税选项, 记录url"+vo.getNsrsbh());
				ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(), true);
			}else if(StringUtils.equals("6", result.getErrorCode())){
				logger.info("zwy申报第三步,已申报未导入, 更新申报状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
			}
			
		}else{
			logger.info("申报失败"+JsonUtil.toJson(result));
			if(isQuery){
				// Reaching here with success and a code other than "3" means the code is "1". In
				// query mode that declares again only while the row is still "submitted".
				if(!StringUtils.equals("3", result.getErrorCode())&&result.getSuccess()){
					if(StringUtils.equals("1", result.getErrorCode())){
						DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(vo.getBusinessId()), "tcvat_nsrxx");
						if(declare!=null&&"submitted".equals(declare.getString("declarestatus"))){
							tryDeclare(result, vo, identityData, failedLog);
						}
					}
				}else{
					logger.info("申报失败-仅查询"+JsonUtil.toJson(result));
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
					.append(result.getMessage());
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				}
			}else{
				// Outside query mode any failure, "3" or "1" declares again at once.
				logger.info("zwy申报第三步,状态为申报失败，重新申报"+vo.getNsrsbh());
				tryDeclare(result, vo, identityData, failedLog);
			}
		}
	}

	/**
	 * Calls declare through dealDeclare and records the new code: "4" declared plus the yyjk step,
	 * "3" or a failed call declarefailed, "5" dealFkxx data, "6" importing. Other successful codes
	 * write nothing.
	 */
	private static void tryDeclare(ApiResult result, SBMessageBaseVo vo, IdentityData identityData, StringBuilder failedLog)
			throws Exception {
		result = dealDeclare(vo, identityData,failedLog);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zwy申报第四步,状态为已申报，更新申报状态为已申报"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declared", "2", failedLog);
				dealYyjk(vo, failedLog);
			}else if(StringUtils.equals("3", result.getErrorCode())){
				logger.info("zwy申报第四步,状态为申报失败，更新申报状态为申报失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
			}else if(StringUtils.equals("5", result.getErrorCode())){
				logger.info("zwy申报第四步,有留抵退税选项, 记录url"+vo.getNsrsbh());
				ConnectConfigService.dealFkxx(result.getData(), vo.getBusinessId(), true);
			}else if(StringUtils.equals("6", result.getErrorCode())){
				logger.info("zwy申报第四步,已申报未导入, 更新申报状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "importing", "1", failedLog);
			}
		}else{
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
		}
	}
	
	/**
	 * Calls pay through dealPay and records "4" as paid and "3" or a failed call as payfailed.
	 * Other successful codes leave paystatus unchanged, and the new result is returned.
	 */
	private ApiResult tryPay(SBMessageBaseVo vo, ApiResult result,StringBuilder failedLog,IdentityData identityData) throws Exception{
		logger.info("zwy扣款第二步,缴款状态为缴款失败，重新缴款"+vo.getNsrsbh());
		result = dealPay(vo, identityData,failedLog);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zwy扣款第三步,状态为无需扣款或扣款成功，更新扣款状态"+vo.getNsrsbh());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paid", "2", failedLog);
			}else if(StringUtils.equals("3", result.getErrorCode())){
				logger.info("zwy扣款第三步,缴款状态为缴款失败，更新缴款状态为缴款失败"+vo.getNsrsbh());
				failedLog.append(String.format("纳税人识别号：%s",vo.getNsrsbh())).append(ResManager.loadKDString("缴款失败：", "KdMessageSendServiceImpl_9", "taxc-tsate-mservice", new Object[0])).append(result.getMessage());
				DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
			}
		}else{
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
			DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "payfailed", "3", failedLog);
		}
		return result;
	}
	
	/**
	 * Runs verification through dealVerifyInfo, which marks the identity "3" first. "4" then moves
	 * it to "1" with record "2", and "3" or a failed call moves it to "2" with record "3". Other
	 * successful codes leave the identity at "3".
	 */
	private ApiResult dealVirifyStatus(SBMessageBaseVo vo,StringBuilder failedLog,IdentityData identityData) throws Exception{
		ApiResult result;
		result = dealVerifyInfo(vo, identityData,failedLog);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zwy税局验证第三步,状态为验证成功"+vo.getNsrsbh());
				ConnectConfigService.updateIdentityData(identityData.getId(), "1");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
			}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
				logger.info("zwy申报第三步,状态为验证失败，更新验证状态"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
				ConnectConfigService.updateIdentityData(identityData.getId(), "2");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
			
		}else{
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
			ConnectConfigService.updateIdentityData(identityData.getId(), "2");
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
	
	/**
	 * QC gate before declaring: when QC data is missing it polls the getData status and, for "1"
	 * or "3", downloads QC data before declaring. Sign info is updated to "1" on success or "2" on
	 * failure. A status of "4" declares at once, and any other code, such as a running task, does
	 * nothing in this call.
	 */
	private static void dealResult(ApiResult result,SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog,boolean isQuery) throws Exception{
		boolean isObtainQCData = ConnectConfigService.isObtainQcData(vo);
		if(!isObtainQCData){
			result = dealGetStatus(vo,"getData");
			if(StringUtils.equals("1", result.getErrorCode())||StringUtils.equals("3", result.getErrorCode())){
				//获取期初数据
				result = dealGetQcData(vo,identityData,failedLog);
				// Only "3" and "4" from the QC download are acted on. Other codes, such as a task
				// still running, leave the declaration for a later refresh.
				if(StringUtils.equals("3", result.getErrorCode())){
					logger.info("zwy获取期初状态"+vo.getNsrsbh());
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
					ConnectConfigService.updateSignInfo(vo, "2");
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declarefailed", "3", failedLog);
				}else if(StringUtils.equals("4", result.getErrorCode())){
					ConnectConfigService.updateSignInfo(vo, "1");
					dealSbProcess(result, vo, identityData, failedLog,isQuery);
				}
			}else if(StringUtils.equals("4", result.getErrorCode())){
				ConnectConfigService.updateSignInfo(vo, "1");
				dealSbProcess(result, vo, identityData, failedLog,isQuery);
			}
		}else{
			// With QC data already obtained, the declaration flow starts directly.
			dealSbProcess(result, vo, identityData, failedLog,isQuery);
		}
	}
	
	/**
	 * Saves company info through the channel. Error code "001" triggers repeated calls, and any
	 * other failure, or a "001" still there after retrying, is returned as a code "3" failure with
	 * the channel's message. The failedLog parameter is not used.
	 */
	private static ApiResult dealQyxx(IdentityData identityData,SBMessageBaseVo vo,StringBuilder failedLog) throws Exception{
		//查询企业信息
		ApiResult result = KdDirectDeclareService.saveQyxx(identityData,vo);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("处理企业信息重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				// count is raised before each call and the loop runs while count <= 3, so the
				// calls happen at count 1, 2, 3 and 4: four retries after the first call, five in
				// all. The loop ends early as soon as a code other than "001" comes back.
				do{
					count++;
					result = KdDirectDeclareService.saveQyxx(identityData,vo);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				// A result still at "001" after the retries becomes an ordinary code "3" failure,
				// so callers only need to check success and "3".
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			// Failures with any other code keep only their message; the channel's own error code
			// is replaced by "3".
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	
	/**
	 * Verification call with the same "001" retry and failure mapping as dealQyxx. After the first
	 * call the identity data is marked "3", before any outcome is known; dealVirifyStatus later
	 * moves it to "1" or "2".
	 */
	private static ApiResult dealVerifyInfo(SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.verify(vo, identityData,failedLog);
		ConnectConfigService.updateIdentityData(identityData.getId(), "3");
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("验证重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.verify(vo, identityData,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Polls a task's status with the same "001" retry and failure mapping. Screenshot tasks
	 * ("kkjt", "sbjt") use getQynsxx, anything with a voucher type uses searchResult, and
	 * everything else uses queryTaskStatus with the given type. The same source is chosen again on
	 * each retry.
	 */
	private static ApiResult dealGetStatus(SBMessageBaseVo vo,String type) throws Exception{

		// Identity data is read again here, not passed in, because only the searchResult branch
		// needs it; it may be null when none is configured.
		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
		ApiResult result;
		if("kkjt".equals(vo.getName())||"sbjt".equals(vo.getName())) {
			result = KdDirectDeclareService.getQynsxx(vo,null);
		}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))) {
			result = KdDirectDeclareService.searchResult(vo, identityData);
		}else {
			result = KdDirectDeclareService.queryTaskStatus(vo,type);
		}
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("获取状态重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					if("kkjt".equals(vo.getName())||"sbjt".equals(vo.getName())) {
						result = KdDirectDeclareService.getQynsxx(vo,null);
					}else if(StringUtils.isNotBlank(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE))) {
						result = KdDirectDeclareService.searchResult(vo, identityData);
					}else {
						result = KdDirectDeclareService.queryTaskStatus(vo,type);
					}
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * QC data download with the same "001" retry and code "3" failure mapping as dealQyxx.
	 */
	private static ApiResult dealGetQcData(SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.getQcData(vo, identityData,failedLog);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("获取期初重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.getQcData(vo, identityData,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Submits the declaration data with the same "001" retry and code "3" failure mapping.
	 */
	private static ApiResult dealWithData(SBMessageBaseVo vo,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.withData(vo,failedLog);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("提交申报数据重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.withData(vo,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Declare call with the same "001" retry and code "3" failure mapping.
	 */
	private static ApiResult dealDeclare(SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.declare(vo, identityData,failedLog);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("申报重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.declare(vo, identityData,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Pay call with the same "001" retry and code "3" failure mapping.
	 */
	private static ApiResult dealPay(SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.pay(vo, identityData,failedLog);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("缴款重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.pay(vo, identityData,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Screenshot request, passing the screenshot type from vo, with the same "001" retry and code
	 * "3" failure mapping.
	 */
	private static ApiResult dealScreenShot(SBMessageBaseVo vo,IdentityData identityData,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.screenShot(vo, identityData,failedLog,vo.getScreenshotType());
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("截图重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.screenShot(vo, identityData,failedLog,vo.getScreenshotType());
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Starts the history download and, when the channel answers "4" with data, parses its
	 * "taxData" JSON string and saves it at once. A "3" code or a failed call writes record status
	 * "3"; other successful codes leave the record untouched.
	 */
	private ApiResult dealHistory(SBMessageBaseVo vo,StringBuilder failedLog, IdentityData identityData) throws Exception{
		ApiResult result;
		result = dealHistoryDataTask(vo, identityData);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zwy下载历史数据第三步,状态为成功"+vo.getNsrsbh());
				Object data = result.getData();
				if(data!=null){
					@SuppressWarnings("unchecked")
					Map<String,Object> historyData =(Map<String,Object>) data;
				    dealHistoryData(vo, (Map<String, Object>)JsonUtil.fromJson((String)historyData.get("taxData"),Map.class),failedLog);
				}
			}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
				logger.info("zwy下载历史数据第三步,状态为失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}else{
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
			.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
	
	/**
	 * Starts the voucher download by reflection and saves the attachment on "4". A "3" code or a
	 * failed call writes record status "3", and other successful codes leave it pending.
	 */
	private ApiResult dealDownloadStatus(SBMessageBaseVo vo,StringBuilder failedLog, IdentityData identityData) throws Exception{
		ApiResult result;
		result = dealDownloadTask(vo, identityData);
		if(result.getSuccess()){
			if(StringUtils.equals("4", result.getErrorCode())){
				logger.info("zw截图第三步,截图状态状态为截图成功"+vo.getNsrsbh());
				result = dealAttachment(vo, failedLog);
			}else if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
				logger.info("zw截图第三步,截图状态状态为截图失败"+vo.getNsrsbh());
				failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}
		}else{
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
		return result;
	}
	
	private static ApiResult dealDownloadTask(SBMessageBaseVo vo, IdentityData identityData) throws Exception {
		// The KdDirectDeclareService method is picked at run time from the voucher type. The class
		// needs a public no-argument constructor and a public method of that name taking
		// (SBMessageBaseVo, IdentityData) and returning ApiResult. A missing method throws
		// NoSuchMethodException, and errors inside it arrive wrapped in InvocationTargetException;
		// all of these reach downloadVoucher's catch.
		Class clazz = Class.forName("kd.taxc.tsate.msmessage.service.KdDirectDeclareService");
		Constructor constructor = clazz.getConstructor();
		Object newInstance = constructor.newInstance();
		Method method = clazz.getMethod(KdDownloadTypeEnum.getMethodNameByType(vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE)), 
				SBMessageBaseVo.class,IdentityData.class);
		ApiResult result = (ApiResult) method.invoke(newInstance, vo,identityData);
		// No "001" retry is made here; any failure is just mapped to a code "3" result.
		if(!result.getSuccess()){
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	/**
	 * 处理从税务局下载的历史数据
	 * @param vo
	 * @param map
	 * @throws MessageException
	 */
	@SuppressWarnings("unchecked")
	private void dealHistoryData(SBMessageBaseVo vo,Map<String, Object> map,StringBuilder failedLog) throws MessageException {
		// Turns downloaded tax data into the declaration template's flat map and saves it through
		// the bdtaxr TaxBureauDeclareService. A matching tcvat_nsrxx row is reused, or a new one
		// is built, and the record is marked "2" or "3" from the service reply. Every exception is
		// caught and stored as record status "3" with a fixed message.
		try {
			ExecuteTypeEnums executeType = ExecuteTypeEnums.valuesOfKey(vo.getName());
			// 期初下载为"0"，其余为"1"
			String declareDataType = ExecuteTypeEnums.QCXZ==executeType? "0":"1";
			MessageSend send = new MessageSend();
			if ("0".equals(declareDataType)) {
				send.setMsgtype(ExecuteTypeEnums.QCXZ.getKey());
			} else {
				send.setMsgtype("history");
			}
			send.setBusinessid(vo.getBusinessId());
			send.setBusinesstype(vo.getType());
			send.setNsrType(vo.getType());
			send.setNodetype(vo.getSbdq());
			send.setSupplier(SupplierEnum.ZWY.getName());
			// Tax-type-specific handlers may add or change entries in the map for the org and
			// period before it is collected into XML.
			HistoryDataAdditionFactory.get(vo.getType()).forEach(handler->{
				   handler.handle(Long.parseLong(vo.getOrg()), vo.getSkssqq(), vo.getSkssqz(), vo.getNsrsbh(), map);
			   });
			// The collected XML is appended to the record's detail log, then read back so its
			// "Root" element can be flattened with "#" joining the nested keys.
			String historyData = MessageService.collectionHistoryData(send, map, vo.getNsrsbh());
			TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);
			Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
			Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");
			Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");

			// The period filters format each date and parse it back, so the query compares dates
			// without any time of day.
			QFilter dateQF = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq())))
					.and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqz()))));
			QFilter typeQF = new QFilter("type", "=", vo.getType());
			QFilter orgQF = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
			// 查询已有纳税人信息，不存在则新建
			Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[] { dateQF, typeQF,
					orgQF });
			// With no stored row for this org, type and period, a new one is built with a fresh id
			// from the tcvat_nsrxx sequence.
			if (nsrxxMap == null || nsrxxMap.size() == 0) {
				nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(),
						vo.getOrg(), DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"),
						DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<>(), null);
			}
			// The row's fields are added after the downloaded data, so for keys both share the
			// stored row's values win.
			objectMap.putAll(nsrxxMap);
			TemplateUtils.dealData("#", objectMap);
			Map<String,Object> paramMap = new HashMap<>();
			if(map.containsKey("tcvat_nsrxx")&&map.get("tcvat_nsrxx")!=null){
				List<Map<String,Object>> zwyNsrxxMap = (List<Map<String, Object>>) map.get("tcvat_nsrxx");
				if(!CollectionUtils.isEmpty(zwyNsrxxMap)){
					Map<String,Object> extendParam = new HashMap<>();
					extendParam.put("sbrq", zwyNsrxxMap.get(0).get("sbrq"));
					// Only the first tcvat_nsrxx entry from the channel is used; its sbrq and
					// taxAmount go into extendParams, with a missing or empty tax amount stored as
					// "0.00".
					extendParam.put("bqybtse",EmptyCheckUtils.isNotEmpty(zwyNsrxxMap.get(0).get("taxAmount"))?zwyNsrxxMap.get(0).get("taxAmount"):"0.00");
					paramMap.put("extendParams", extendParam);
				}
			}
			
			paramMap.put("orgId", vo.getOrg());
			paramMap.put("templateType", vo.getType());
			paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
			paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
			Map<String,String> businessMap = new HashMap<String,String>(8);
			businessMap.put("declaredatatype", declareDataType);
			paramMap.put("businessMap", businessMap);
			// Writing the request to the detail log is kept in its own try so a logging error
			// never stops the save.
			try{
				StringBuilder reqInfo = new StringBuilder("服务请求参数：");
				reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
				reqInfo.append("object").append(JSON.toJSONString(objectMap));
				DirectDeclareLogUtils.dealDetailLog(reqInfo,vo.getId());
			}catch(Exception e){
				logger.error("保存服务请求参数失败");
				logger.error(ExceptionUtil.toString(e));
			}
			// The attachment entry is removed after it has been logged and before the map is sent
			// to the save service.
			objectMap.remove("tcvat_nsrxx#1#attachment");
			String response = (String) DispatchServiceHelper.invokeBizService("taxc","bdtaxr","TaxBureauDeclareService","saveData",
					new Object[]{SerializationUtils.toJsonString(paramMap),objectMap});
			// An empty reply writes no status at all. A successful reply marks the record "2" and
			// runs each type-specific post handler with the same parameters and data.
			if(EmptyCheckUtils.isNotEmpty(response)){
				RequestResult result = (RequestResult) SerializationUtils.fromJsonString(response,RequestResult.class);
				if(result.getSuccess()){
					DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
					HistoryDeclarationHandlerFactory.get(vo.getType()).forEach(hanlder->{
						   hanlder.post(paramMap, objectMap);
					});
				}else{
					failedLog.append(ResManager.loadKDString("下载历史数据保存失败", "KdMessageSendServiceImpl_16", "taxc-tsate-mservice", new Object[0]));
					DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
				}
			}
		} catch (Exception e) {
			// The outer catch covers parsing, lookup and save errors; the stack trace goes to the
			// log and only a fixed message goes to the record.
			logger.error(ExceptionUtil.toString(e));
			failedLog.append("数据异常");
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}
	}
	
	/**
	 * History download request with the same "001" retry; unlike the other wrappers, a result
	 * still marked "001" after the retries is returned as it is, not mapped to code "3".
	 */
	private static ApiResult dealHistoryDataTask(SBMessageBaseVo vo, IdentityData identityData) throws Exception{
		ApiResult result = KdDirectDeclareService.obtainHistory(vo, identityData);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("截图重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.obtainHistory(vo, identityData);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
					
				}while(!isCompleted&&count<=3);
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * getQynsxx with the same "001" retry and code "3" failure mapping, passing failedLog to the
	 * service.
	 */
	private static ApiResult dealGetQyxx(SBMessageBaseVo vo,StringBuilder failedLog) throws Exception{
		ApiResult result = KdDirectDeclareService.getQynsxx(vo,failedLog);
		if(!result.getSuccess()){
			if(StringUtils.equals("001", result.getErrorCode())){
				logger.info("截图重试任务已下发+"+result.getErrorCode()+"重试开始");
				boolean isCompleted = false;
				int count = 0;
				do{
					count++;
					result = KdDirectDeclareService.getQynsxx(vo,failedLog);
					if(!StringUtils.equals("001", result.getErrorCode())){
						isCompleted = true;
					}
					
				}while(!isCompleted&&count<=3);
				if(StringUtils.equals("001", result.getErrorCode())){
					result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
				}
				return result;
			}
			result = CustomApiResult.dealResponse(null, result.getMessage(), "3", false);
		}
		return result;
	}
	
	/**
	 * Runs only when the declaration row's paytype is "2". It makes sure a "YYJK" declare record
	 * exists, polls the "yyjk" status and writes yypaid or yypayfailed against that record's id.
	 * Codes other than "3" and "4" on a successful call leave paystatus unchanged.
	 */
	private static void dealYyjk(SBMessageBaseVo vo,StringBuilder failedLog) throws Exception{
		DynamicObject declareObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(vo.getBusinessId()), "tcvat_nsrxx");
		if(declareObj!=null){
			String payType = declareObj.getString("paytype");
			if("2".equals(payType)){
				DynamicObject[] records = assembleDeclareRecord(declareObj,"YYJK");
				ApiResult	result = dealGetStatus(vo, "yyjk");
				if(result.getSuccess()){
					if(StringUtils.equals("4", result.getErrorCode())){
						logger.info("zwy预约扣款成功，更新缴款状态为预约成功"+vo.getNsrsbh());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"), "paystatus", "yypaid", "2", failedLog);
					}else if(StringUtils.equals("3", result.getErrorCode())){
						logger.info("zwy预约扣款失败，更新缴款状态为预约失败"+vo.getNsrsbh());
						failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
						DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"), "paystatus", "yypayfailed", "3", failedLog);
					}
				}else{
					result.setErrorCode(ErrorCode.FAIL.getCode());
					result.setSuccess(false);
					failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh())).append(result.getMessage());
					DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), records[0].getLong("id"), "paystatus", "yypayfailed", "3", failedLog);
				}
			}
		}
	}
	
	
	
	/**
	 * Returns the open ("1") declare records for this declaration and task type, or creates one
	 * when none exist. A new record copies org, period and type from the declaration and takes the
	 * task type and channel when they can be found. It is saved once so the code rule can number
	 * it, then saved again with its billno, and the stored array is returned.
	 */
	private static DynamicObject[] assembleDeclareRecord(DynamicObject declare,String executeType) {
		QFilter qFilter = new QFilter("sbbid", "=", declare.getString("id"))
				.and(new QFilter("tasktype.number", "=", executeType))
				.and(new QFilter("executestatus", "=", "1"));
		DynamicObject[] recordObjs = BusinessDataServiceHelper.load("tsate_declare_record",
				MetadataUtil.getAllFieldString("tsate_declare_record"), new QFilter[] { qFilter });
		// When several open records match, all are returned; callers use the first.
		if(recordObjs!=null&&recordObjs.length>0){
			return recordObjs;
		}
		DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
		DynamicObject org = declare.getDynamicObject("org");
		recordObj.set("org", org.getLong("id"));
	    recordObj.set("skssqq", declare.getDate("skssqq"));
	    recordObj.set("createtime",new Date());
	    recordObj.set("creator",RequestContext.get().getUserId());
	    recordObj.set("executestatus", "1");
	    recordObj.set("skssqz", declare.getDate("skssqz"));
	    recordObj.set("type", declare.getString("type"));
	    recordObj.set("billstatus", "C");
	    //申报表id
	    recordObj.set("sbbid", declare.getString("id"));
	    DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("tsate_tasktype", 
	    		MetadataUtil.getAllFieldString("tsate_tasktype"), new QFilter[] {new QFilter("number", "=", executeType)});
	    // If no task type with this number exists, the record is still saved, only without
	    // executetype and tasktype.
	    if(taskObj!=null){
	    	 recordObj.set("executetype", executeType);
	    	 recordObj.set("tasktype", taskObj.getLong("id"));
	    }
	    DynamicObject channelObj = CommonInfoUtil.getChannel(declare.getLong("id"));
	    if(channelObj!=null){
	    	recordObj.set("channel", channelObj.getDynamicObject("declarechannel").getString("number"));
	    	recordObj.set("declarechannel", channelObj.getDynamicObject("declarechannel").getLong("id"));
	    }
		// The first save gives a persisted object for the code rule to work from; billno is
		// generated from it and stored by the second save.
		DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[] {recordObj});
		recordObj = objs[0];
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		String billNo = codeRuleService.getNumber("tsate_declare_record", recordObj, null);
		recordObj.set("billno", billNo);
		return SaveServiceHelper.save(new DynamicObject[] {recordObj});
	}

	/**
	 * 若配置了网关地址，则将url的主机部分替换为网关地址
	 * @param urlStr
	 * @return
	 */
	private static String dealWithGatewayUrl(String urlStr) {
		try {
			QFilter filter = new QFilter("key", "=", "zwy_gateway_url");
			DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "key,value", new QFilter[]{filter});
			if(obj==null||obj.getString("value")==null){
				return urlStr;
			}
			String gatewayUrl = obj.getString("value");
			if(kd.bos.util.StringUtils.isEmpty(gatewayUrl)){
				return urlStr;
			}
				
			URL originUrl = new URL(urlStr);
			// A single trailing slash is trimmed so the path's own leading slash does not double
			// it.
			if(gatewayUrl.endsWith("/")){
				gatewayUrl = gatewayUrl.substring(0,gatewayUrl.length()-1);
			}
			// The first occurrence of the path marks where the kept part starts; the query string
			// follows it and is kept as well.
			int subIndex = urlStr.indexOf(originUrl.getPath());
			String targetUrl = gatewayUrl+urlStr.substring(subIndex);
			logger.info("已变更为网关URL"+targetUrl);
			return targetUrl;
			
		} catch (MalformedURLException e) {
			logger.error(urlStr+" 转换url异常");
		}
		return urlStr;
	}
	
	/**
	 * Saves raw bytes as a zip attachment named after the voucher type, under the organization
	 * found by the taxpayer number. The log collected by the save is not used afterwards, and a
	 * missing org row throws to the caller.
	 */
	private void savePzFile(SBMessageBaseVo vo,byte[] datas){
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bastax_taxorg", "org", new QFilter[] {new QFilter("unifiedsocialcode", "=", vo.getNsrsbh())});
		String name = ((DynamicObject)org.get("org")).getString("name");
		String suffixName = vo.getPzTypeName()+".zip";
		InputStream in = null;
		StringBuilder logDetail = new StringBuilder();
		try {
			in = new ByteArrayInputStream(datas);
			SbpzRecordSaveUtils.saveRecord(vo, in, name, suffixName, logDetail);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭流异常");
				}
			}
		}
	}
	/**
	 * Polls a voucher or table-file task through searchResult and acts on the code: a failure or
	 * "3" writes record status "3", and "4" saves the attachment and returns dealAttachment's
	 * result. "2" only logs and leaves the record for another poll, and any other code is returned
	 * with no status written.
	 */
	private ApiResult refreshVoucher(SBMessageBaseVo vo,IdentityData identityData) {
		ApiResult result = KdDirectDeclareService.searchResult(vo, identityData);
		StringBuilder failedLog = new StringBuilder();
		logger.info("下载状态返回"+JsonUtil.toJson(result));
		if(!result.getSuccess()||StringUtils.equals("3", result.getErrorCode())){
			logger.info("下载失败"+JsonUtil.toJson(result));
			result.setErrorCode(ErrorCode.FAIL.getCode());
			result.setSuccess(false);
			failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "KdMessageSendServiceImpl_11", "taxc-tsate-mservice", new Object[0]),vo.getNsrsbh()))
			.append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		}else if(result.getSuccess()&&StringUtils.equals("4", result.getErrorCode())){
			logger.info("下载成功-仅查询"+JsonUtil.toJson(result));
			logger.info("zwy下载第二步,税表下载成功，保存附件"+vo.getNsrsbh());
			result = dealAttachment(vo, failedLog);
		}else if(StringUtils.equals("2", result.getErrorCode())){
			logger.info("下载进行中-仅查询"+JsonUtil.toJson(result));
		}
		return result;
	}
}
