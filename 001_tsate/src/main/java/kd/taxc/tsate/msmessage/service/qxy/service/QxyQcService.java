/*
 * Runs the Qxy opening-balance (期初) download for one declaration record in two phases. startQcTask
 * maps the declare type and tax period to the codes the Qxy API expects. It starts a remote task
 * and stores the task id under request type "6". A later refresh looks up that processing task id
 * and polls its status; only when the status is SUCCESS does it call downloadQcDdata. The download
 * converts the payload to XML through the message service, flattens it into "#"-joined keys,
 * merges taxpayer info and passes it to the bdtaxr saveData service, updating the record's status
 * and log along the way.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.business.historydeclaration.HistoryDeclarationHandlerFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.helper.CommonUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.HistoryDataUtils;
import kd.taxc.tsate.common.util.template.TemplateUtils;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.exception.MessageException;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyPzlDmEnum;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

public class QxyQcService {

	private static final Log logger = LogFactory.getLog(QxyQcService.class);

	/**
	 * 发起申报期初数据下载任务
	 *
	 * @param vo 申报参数
	 * @return 任务发起结果
	 */
	public static TaxResult<RepTaskData> startQcTask(SBMessageBaseVo vo) {
		// The record id is captured up front so that the task id returned later can be linked back
		// to this declaration record.
		Long recordId = vo.getId();
		// Resolves the id Qxy knows this taxpayer by; refresh and downloadQcDdata repeat the same
		// lookup instead of receiving it.
		String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
		DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(vo.getType());
		Date skssqq = vo.getSkssqq();
		Date skssqz = vo.getSkssqz();
		// The filing month is one month after the period end, e.g. a period ending in month 3
		// gives month 4; downloadQcDdata derives it the same way, so both calls address the same
		// remote data.
		Date sbqj = DateUtils.addMonth(skssqz, 1);
		TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
		// Declare type plus the period type derived from the dates select the Qxy voucher code;
		// when no enum entry matches, yzpzzlDm is sent as null.
		QxyPzlDmEnum zldm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(declareType.getCode(), periodType.getCode());
		String yzpzzlDm = (zldm == null) ? null : zldm.getQxyCode();
		String zspmDm = null;
		String zlbsxlDm = null;
		String templateCode = null;
		// Only FR0001, FR0002 and FR0003 set a report subtype: FR0001 and FR0002 share ZL1001001
		// and differ only by template code, FR0003 gets no template code, and every other type
		// sends both as null.
		if(DeclareTypeEnum.FR0001 == declareType){
			zlbsxlDm = "ZL1001001";
			templateCode = "1";
		}else if(DeclareTypeEnum.FR0002 == declareType){
			zlbsxlDm = "ZL1001001";
			templateCode = "2";
		}else if(DeclareTypeEnum.FR0003 == declareType){
			zlbsxlDm = "ZL1001003";
		}
		// zspmDm is passed as null for every declare type.
		TaxResult<RepTaskData> result = QxyApi.startQcTask(qyId, yzpzzlDm, zspmDm, zlbsxlDm, templateCode, sbqj, skssqq, skssqz);
		if (result.isSuccess()) {
			// 返回任务id
			String taskId = result.getData().getTaskId();
			// Request type "6" is the same type refresh queries together with PROCESSING status;
			// that pairing is what ties the two phases together.
			TsateRequestInfoBusiness.saveRequestId(taskId, (recordId + ""), null, "6");
			logger.info("企享云期初数据下载任务发起成功");
		} else {
			// 2.1如果任务发起失败，更新对应记录中的执行状态、执行日志
			StringBuilder failedLog = new StringBuilder();
			failedLog.append(result.getMessage());
			// On a failed start, the remote message becomes the record's log and the record is
			// marked FAIL; the result is still returned to the caller.
			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
			logger.info("企享云期初数据下载任务发起失败");
		}
		return result;
	}


	/**
	 * A FAILD status is written to the record inside syncQcTaskStatus; any status other than
	 * SUCCESS or FAILD returns without touching the record, so refresh can simply be called again
	 * later.
	 */
	public static void refresh(SBMessageBaseVo vo) {
		StringBuilder failedLog = new StringBuilder();
		String recordId = (vo.getId() + "");

		// 0. 根据记录id，获取最新发起的任务id和任务状态
		String type = "6";	//期初数据
		String requestStatus = ExecuteStatusEnum.PROCESSING.getCode();
		// Only a request still in PROCESSING state is picked up; if none exists, the record is
		// marked FAIL below.
		String taskId = TsateRequestInfoBusiness.queryOneRequestId(recordId, type, requestStatus);
		String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
		// 1. 企享云查询任务状态
		if (taskId != null) {
			QxyBusinessStatusEnum taskStatus = syncQcTaskStatus(vo.getId(), qyId, taskId);
			if (QxyBusinessStatusEnum.SUCCESS == taskStatus) {
				// 2. 下载并分析期初数据信息
				downloadQcDdata(vo);
			}
		} else {
			failedLog.append("不存在执行中的任务记录，请联系开发人员检查");
			DirectDeclareLogUtils.updateStatus(vo.getId(), ExecuteStatusEnum.FAIL.getCode(), failedLog);
		}


	}


	/**
	 * 查询申报期初数据下载任务的状态
	 *
	 * @param recordId 记录id
	 * @param qyId    企业id
	 * @param taskId  任务id
	 * @return 任务状态，未结束时为null
	 */
	private static QxyBusinessStatusEnum syncQcTaskStatus(Long recordId, String qyId, String taskId) {
		StringBuilder failedLog = new StringBuilder();
		if (taskId != null) {
			if (qyId == null) {
				failedLog.append(ResManager.loadKDString("企业id为空，请确认企业信息是否已正确同步到企享云",
					"QxyDeclareService_0", "taxc-tsate-mservice"));
				DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
			}
			// 筛选出某一发起任务
			TaxResult<RepTaskData> result = QxyApi.getTaskStatus(qyId, taskId);
			RepTaskData taskRep = result.getData();
			// Polling ends only on a successful query that reports FAILD or SUCCESS; a failed
			// query or any other status falls through to null, which refresh treats as still
			// running.
			if (result.isSuccess()) {
				QxyBusinessStatusEnum status = result.getData().getTaskStatus();
				if (QxyBusinessStatusEnum.FAILD == status) {
					failedLog.append(taskRep.getMessage());
					DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
					return QxyBusinessStatusEnum.FAILD;
				} else if (QxyBusinessStatusEnum.SUCCESS == status) {
					return QxyBusinessStatusEnum.SUCCESS;
				}
			}
		} else {
			failedLog.append("不存在执行中的任务记录，请联系开发人员检查");
			DirectDeclareLogUtils.updateStatus(recordId, ExecuteStatusEnum.FAIL.getCode(), failedLog);
		}
		return null;
	}

	/**
	 * 下载期初数据
	 *
	 * @param vo 申报参数
	 */
	public static void downloadQcDdata(SBMessageBaseVo vo) {
		// Company id, voucher code and filing month are recomputed from vo as in startQcTask, so
		// the download matches the task that was started; here the raw type code goes straight
		// into the enum lookup.
		String qyId = TsateCompanyInfoBusiness.getQyId(vo.getNsrsbh(), SupplierEnum.QXY);
		String declareType = vo.getType();
		TaxPeriodType periodType = getTaxPeriod(vo);
		QxyPzlDmEnum zldm = QxyPzlDmEnum.getByTaxLimitAndTaxTypeCode(declareType, periodType.getCode());
		String yzpzzlDm = (zldm == null) ? null : zldm.getQxyCode();
		Date skssqz = vo.getSkssqz();
		Date sbqj = DateUtils.addMonth(skssqz, 1);
		TaxResult<RepQcData> result = QxyApi.getQcData(qyId, yzpzzlDm, sbqj);
		if (!result.isSuccess()) {
			logger.info("期初数据下载失败");
			StringBuilder failedLog = new StringBuilder();
			failedLog.append(ResManager.loadKDString("期初数据下载失败","KdMessageSendServiceImpl_16", "taxc-tsate-mservice"));
			failedLog.append(":").append(result.getMessage());
			DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
		} else {
			logger.info("期初数据下载成功，开始保存数据");
			try {
				JSONObject qcData = new JSONObject();
				// The payload is wrapped under the key "qcdata", the shape that getBw hands to the
				// message service.
				qcData.put("qcdata", result.getData().getQcData());
				String historyData = getBw(qcData, vo.getType(), vo.getNsrsbh());
				// 记录返回结果日志
				TsateDeclareRecordBusiness.appendDetailLog(vo.getId(), historyData);


				// 报表结构转换
				Map<String, Object> sbbDataRootMap = XmlTJsonUtil.xml2ObjectMap(historyData);
				// The parsed XML becomes nested maps, and the report data is read from the "Root"
				// element.
				Map<String, Object> sbbDataMap = (Map<String, Object>) sbbDataRootMap.get("Root");

				//参数转换
				Map<String, Object> objectMap = HistoryDataUtils.embeded2Plate(sbbDataMap, "#");
				//附加纳税人信息
				QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(vo.getSkssqq())))
					.and(new QFilter("skssqz", "=", DateUtils.stringToDate((DateUtils.format(vo.getSkssqz())))));
				QFilter typeFilter = new QFilter("type", "=", vo.getType());
				QFilter orgFilter = new QFilter("org", "=", Long.parseLong(vo.getOrg()));
				// 附加纳税人信息
				Map<String, String> nsrxxMap = TemplateUtils.dataToMap("tcvat_nsrxx", "#", new QFilter[]{dateFilter, typeFilter, orgFilter});
				// When no taxpayer info matches the exact period start, period end, type and org,
				// a new set is built with a freshly generated tcvat_nsrxx id and the period dates
				// as yyyy-MM-dd strings.
				if (nsrxxMap == null || nsrxxMap.size() == 0) {
					nsrxxMap = CommonUtils.createYbnsr(String.valueOf(DB.genLongId("tcvat_nsrxx")), vo.getType(), vo.getOrg(), DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"), DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"), true, new HashMap<String, String>(), null);
				}
				// Taxpayer fields are merged last, so on a key clash they overwrite values from
				// the downloaded data.
				objectMap.putAll(nsrxxMap);
				TemplateUtils.dealData("#", objectMap);

				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("orgId", vo.getOrg());
				paramMap.put("templateType", vo.getType());
				paramMap.put("skssqq", DateUtils.format(vo.getSkssqq(), "yyyy-MM-dd"));
				paramMap.put("skssqz", DateUtils.format(vo.getSkssqz(), "yyyy-MM-dd"));
				Map<String, String> businessMap = new HashMap<String, String>(8);
				businessMap.put("declaredatatype", "0");
				paramMap.put("businessMap", businessMap);

				// Request logging has its own try block, so a serialization error here is only
				// logged and does not stop the save.
				try {
					// 记录服务请求参数
					StringBuilder reqInfo = new StringBuilder("服务请求参数：");
					reqInfo.append("param").append(SerializationUtils.toJsonString(paramMap)).append(";");
					reqInfo.append("object").append(JSON.toJSONString(objectMap));
					DirectDeclareLogUtils.dealDetailLog(reqInfo,vo.getId());
				}catch (Exception e){
					logger.error("保存服务请求参数失败");
					logger.error(ExceptionUtil.toString(e));
				}
				// The taxpayer attachment entry is dropped after it was logged and before
				// objectMap goes to saveData.
				objectMap.remove("tcvat_nsrxx#1" + "#attachment");
				// saveData is reached through the dispatch service of the bdtaxr app and answers
				// with a JSON RequestResult; an empty reply leaves the record status unchanged.
				String resonse = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TaxBureauDeclareService",
					"saveData", new Object[]{SerializationUtils.toJsonString(paramMap),objectMap});
				if(EmptyCheckUtils.isNotEmpty(resonse)){
					StringBuilder failedLog = new StringBuilder();
					RequestResult reqResult = (RequestResult) SerializationUtils.fromJsonString(resonse, RequestResult.class);
					// On success the status is updated with an empty log, and every post handler
					// registered for this declare type receives the same paramMap and objectMap.
					if(reqResult.getSuccess()){
						DirectDeclareLogUtils.updateStatus(vo.getId(), "2", failedLog);
						HistoryDeclarationHandlerFactory.get(vo.getType()).forEach(hanlder -> hanlder.post(paramMap, objectMap));
					}else {
						failedLog.append(ResManager.loadKDString("期初数据保存失败","KdMessageSendServiceImpl_16", "taxc-tsate-mservice"));
						DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
					}
				}
				logger.info("期初数据保存结束");
			}catch (Exception e){
				logger.error(ExceptionUtil.toString(e));
				StringBuilder failedLog = new StringBuilder();
				failedLog.append("保存期初数据异常");
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
			}

		}
	}



	/**
	 * Builds a QCXZ message request that uses the declare type as both business type and taxpayer
	 * type, with Qxy as supplier; MessageService turns the wrapped payload into the XML text that
	 * downloadQcDdata parses.
	 */
	private static  String getBw(JSONObject qxyQcData, String declareType,String nsrsbh) throws MessageException {
		MessageSend send = new MessageSend();
		send.setMsgtype(ExecuteTypeEnums.QCXZ.getKey());
		send.setBusinesstype(declareType);
		send.setNsrType(declareType);
		send.setSupplier(SupplierEnum.QXY.getName());
		// 获取申报数据
		String historyData = MessageService.collectionHistoryData(send,qxyQcData, nsrsbh);
		return historyData;
	}


	/**
	 * 获取税期参数，用于税种判断
	 *
	 * @return TaxPeriodType
	 * @see TaxPeriodType
	 */
	private static TaxPeriodType getTaxPeriod(SBMessageBaseVo vo) {
		Date skssqq = vo.getSkssqq();
		Date skssqz = vo.getSkssqz();
		TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
		return periodType;
	}
}
