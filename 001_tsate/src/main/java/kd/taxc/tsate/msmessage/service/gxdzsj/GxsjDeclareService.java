/*
 * Sends tax-bureau requests for declaring, cancelling, checking declaration and payment status,
 * paying, and issuing or fetching vouchers, and turns the replies into ApiResult objects whose
 * data is usually a short status code. Most public methods first get login identity through
 * getIdentification and return its failure unchanged; every GxdzsjRequest call also gets app
 * credentials from getSjSysConfig, read fresh from the parameter table. Replies are matched by
 * substring or parsed by GxdzsjResponseHelper, then mapped to local codes and wrapped by
 * CustomApiResult.dealResponse. The class holds no state of its own. Declare, pay and voucher
 * calls write request records through ConnectConfigService and GxsjMessageSendServiceImpl, and
 * later status and voucher lookups read those records by taxpayer, type and period.
 */
package kd.taxc.tsate.msmessage.service.gxdzsj;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.RequestTypeEnum;
import kd.taxc.tsate.common.enums.gxdzsj.YzpzzlDmEnum;
import kd.taxc.tsate.common.enums.gxdzsj.ZsxmDmEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.MessageService;
import kd.taxc.tsate.msmessage.service.gxdzsj.api.GxdzsjRequest;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.DeclareInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.Identification;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.PayStatusInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.SjSysConfig;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.VoucherInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.bean.YjsfInfo;
import kd.taxc.tsate.msmessage.service.gxdzsj.helper.GxdzsjResponseHelper;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlUtil;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Only static members; the single static field is the logger, so calls share no mutable state
 * inside the class.
 */
public class GxsjDeclareService {

	private static Log logger = LogFactory.getLog(GxsjDeclareService.class);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private GxsjDeclareService() {

	}

	/**
	 * 作废申报
	 *
	 * @param info
	 * @return
	 */
	public static ApiResult cancellation(SBMessageBaseVo vo, DeclareInfo info) {

		// When no login data is found, the failure result is returned unchanged and no request is
		// sent.
		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();
		// Both app parameters are read from the database on each call, so a changed setting takes
		// effect on the next request.
		SjSysConfig config = getSjSysConfig();

		ApiResult canceResult = GxdzsjRequest.cancellation(info, identification, config);
		if (!canceResult.getSuccess()) {
			return canceResult;
		}

		if (canceResult.getData() != null) {
			String bodyXml = canceResult.getData().toString();
			// This is a plain substring test on the raw body: only the exact text
			// <returnBz>1</returnBz> counts as success, and any other body is treated as a
			// rejection.
			if (bodyXml.indexOf("<returnBz>1</returnBz>") != -1) {
				return canceResult;
			} else {
				try {
					Document doc = DocumentHelper.parseText(bodyXml);
					// The rejection text is read from the mesg node under taxML and SBSaveReturnVO
					// and becomes the failure message.
					String msg = XmlUtil.getSingleValueByPath(doc.getRootElement(), "taxML.SBSaveReturnVO.mesg");
					return CustomApiResult.dealResponse(null, msg, "3", false);
				} catch (DocumentException e) {
					// Reached when the body is neither the success marker nor well-formed XML.
					return CustomApiResult.dealResponse(null, "税局接口返回数据验签通过但返回业务报文不是xml格式，解析失败", "3",
							false);
				}

			}
		} else {
			return CustomApiResult.dealResponse(null, "税局接口返回数据验签通过但是未返回任何业务报文", "3", false);
		}
	}

	/**
	 * 评定指标信息
	 * 
	 * @param vo
	 * @param year
	 * @return
	 */
	public static ApiResult getYearEvaluation(SBMessageBaseVo vo, String year) {
		String nsrsbh = vo.getNsrsbh();
		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();
		// The year argument is passed through unchanged; no check of its format is made here.
		return GxdzsjRequest.queryYearEvaluation(nsrsbh, year, identification, getSjSysConfig());

	}

	/**
	 * 纳税信用等级信息查询
	 * 
	 * @param vo
	 * @return
	 */
	public static ApiResult getCredit(SBMessageBaseVo vo) {
		String nsrsbh = vo.getNsrsbh();
		// The credit query always uses these literal year and month values, whatever period vo
		// carries.
		String year = "2021";
		String month = "12";

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();
		return GxdzsjRequest.queryCredit(nsrsbh, year, month, identification, getSjSysConfig());

	}

	/**
	 * 申报初始化信息查询
	 * 
	 * @param vo
	 * @return
	 */
	public static ApiResult getDeclareInitInfo(SBMessageBaseVo vo) {
		String nsrsbh = vo.getNsrsbh();
		// The start and end dates of the init query are fixed literals, not taken from vo.
		String qq = "2022-03-01";
		String qz = "2022-03-31";

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();
		return GxdzsjRequest.queryDeclareInit(nsrsbh, qq, qz, identification, getSjSysConfig());
	}

	/**
	 * 综合待办信息(强制)查询
	 * 
	 * @param vo
	 * @return
	 */
	public static ApiResult getQc(SBMessageBaseVo vo) {
		String nsrsbh = vo.getNsrsbh();
		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();

		// Only the taxpayer number and identity are sent; this query takes no period.
		return GxdzsjRequest.queryTodo(nsrsbh, identification, getSjSysConfig());

	}

	/**
	 * 申报状态查询
	 *
	 * @param vo
	 * @return
	 */
	public static ApiResult getDeclareStatus(SBMessageBaseVo vo) {
		String nsrsbh = vo.getNsrsbh();

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			// The status code "3" is put into the failure result's data, so callers reading
			// getData as a status still get a code when identification fails.
			identificationResult.setData("3");
			return identificationResult;
		}

		// Looks for a stored request record for this taxpayer, type and period, matched with the
		// status argument "1". When one exists, its request id drives the query; otherwise the
		// query falls back to the whole tax period.
		DynamicObject requestObj = ConnectConfigService.getRequestId(nsrsbh, vo.getType(), vo.getSkssqq(),
				vo.getSkssqz(), "1");
		if (requestObj != null) {
			logger.info("gxsj-按请求流水号查询申报状态");
			String requestId = requestObj.getString("requestid");
			ApiResult reqResult = getDeclareStatusByRequest(vo, requestId);
			if (reqResult.getSuccess()) {
				// Any status other than "2" is saved as JSON on the record and the record's status
				// is set to "2". A "2" result leaves the record unchanged.
				if (!"2".equals(reqResult.getData().toString())) {
					ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSON.toJSONString(reqResult), "2");
				}
			}
			return reqResult;
		} else {
			logger.info("gxsj-按税期查询申报状态");
			ApiResult periodResult = getDeclareStatusByTaxperiod(vo);
			return periodResult;
		}
	}

	/**
	 * 申报状态查询(按请求流水号)
	 *
	 * @param vo
	 * @return
	 */
	public static ApiResult getDeclareStatusByRequest(SBMessageBaseVo vo, String requestId) {

		String nsrsbh = vo.getNsrsbh();

		// A new formatter per call, because SimpleDateFormat is not thread-safe and these methods
		// may run concurrently.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String qq = sdf.format(vo.getSkssqq());
		String qz = sdf.format(vo.getSkssqz());

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();

		ApiResult reqResult = GxdzsjRequest.queryDeclareStatusByRequestId(nsrsbh, requestId, qq, qz,
				identification, getSjSysConfig());

		// "2" is the default: it stays when the reply is empty, when a code tag has no usable
		// code, or when the code is unknown.
		String kdStatus = "2";
		StringBuilder kdMssage = new StringBuilder();

		// A reply with no data at all gives status "2" plus either the request's own message or a
		// hint to check the request log.
		if (reqResult.getData() == null) {
			kdMssage.append(ResManager.loadKDString("gxsj-接口异常信息：","GxsjDeclareService_2","taxc-tsate-mservice",new Object[0]));
			kdStatus = "2";
			if (reqResult.getMessage() != null) {
				kdMssage.append(reqResult.getMessage());
			} else {
				kdMssage.append(ResManager.loadKDString("接口未返回任何有效信息，请检查接口请求记录","GxsjDeclareService_3","taxc-tsate-mservice",new Object[0]));
			}
			logger.error(kdMssage.toString());
		} else {
			String xmlData = (String) reqResult.getData();
			// 申报成功
			if (xmlData.indexOf("<sbxxGridlb>") != -1) {
				kdMssage.append(ResManager.loadKDString("申报成功","GxsjDeclareService_4","taxc-tsate-mservice",new Object[0]));
				kdStatus = "4";
			}
			// 分析出的状态及提示信息
			else if (xmlData.indexOf("<code>") != -1) {
				// Bureau code to local status: "0" gives "1", "1" gives "2", "2" gives "4", "3"
				// and "4" give "3", and any other code gives "2". For example, code "3" with
				// codeName N and no message gives status "3" and the text "N " followed by the
				// fallback text.
				Map<String, String> map = GxdzsjResponseHelper.parseDeclareStatusFromRequest(xmlData);
				String status = map.get("code");
				String statusName = map.get("codeName");
				String warmMessage = map.get("message");
				if (StringUtils.isEmpty(warmMessage)) {
					warmMessage = ResManager.loadKDString("根据流水号查询当前税期的上次申报结果，税局未返回信息","GxsjDeclareService_5","taxc-tsate-mservice",new Object[0]);
				}
				kdMssage.append(statusName).append(" ").append(warmMessage);

				if (status != null) {
					switch (status) {
						case "0":
							kdStatus = "1";
							break;
						case "1":
							kdStatus = "2";
							break;
						case "2":
							kdStatus = "4";
							break;
						case "3":
							kdStatus = "3";
							break;
						case "4":
							kdStatus = "3";
							break;
						default:
							logger.warn("gxsj-查询接口返回状态异常");
							kdStatus = "2";
					}
				}
			} else {
				// A body with neither tag is status "3". If it contains the no-record text, which
				// is read from the language resource, the raw body is kept as the message.
				if (xmlData.indexOf(ResManager.loadKDString("无申报记录","GxsjDeclareService_6","taxc-tsate-mservice",new Object[0])) != -1) {
					kdStatus = "3";
					kdMssage.append(xmlData).append(ResManager.loadKDString("(税局未返回详细的错误提示信息)","GxsjDeclareService_7","taxc-tsate-mservice",new Object[0]));
				} else {
					kdStatus = "3";
					kdMssage.append(ResManager.loadKDString("税局返回的数据格式出现问题","GxsjDeclareService_8","taxc-tsate-mservice",new Object[0]));
				}
			}
		}

		// The local status is returned as data in a result marked successful; callers read the
		// outcome from the data, not from getSuccess.
		ApiResult result = CustomApiResult.dealResponse(kdStatus, kdMssage.toString(), "4", true);

		return result;
	}

	/**
	 * 提交申报数据
	 *
	 * @param vo
	 * @param zspmMap
	 */
	public static ApiResult declare(SBMessageBaseVo vo, Map<String, String> zspmMap) {

		ApiResult apiResult;
		try {
			ApiResult identificationResult = getIdentification(vo);
			if (!identificationResult.getSuccess()) {
				return identificationResult;
			}
			// Describes the message for MessageService.collectionData: a declare message for this
			// business id and type, region node and the GXSJ supplier.
			MessageSend send = new MessageSend();
			send.setMsgtype("declare");
			send.setBusinessid(vo.getBusinessId());
			send.setBusinesstype(vo.getType());
			send.setNodetype(vo.getSbdq());
			send.setSupplier(SupplierEnum.GXSJ.getName());

			// Builds the request body from the business data and the tax item map for this
			// taxpayer.
			String reqContent = MessageService.collectionData(send, zspmMap, vo.getDjxh(), vo.getNsrsbh());

			// 交易流水号
			String tranSeq = UUID.randomUUID().toString().replace("-", "");
			String nsrsbh = vo.getNsrsbh();

			StringBuilder detailLog = new StringBuilder();
			detailLog.append(ResManager.loadKDString("交易流水号","GxsjDeclareService_9","taxc-tsate-mservice",new Object[0])).append(tranSeq);
			detailLog.append(reqContent);

			// The transaction id and full request body are written to the detail log before
			// sending, so the log exists even if the send fails.
			DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());

			// The request record keyed by tranSeq is created before the send; the error branch
			// below finds it again by taxpayer, type and period.
			GxsjMessageSendServiceImpl.buildRequestId(tranSeq, vo);
			apiResult = GxdzsjRequest.declare(tranSeq, nsrsbh, reqContent,
					(Identification) identificationResult.getData(), getSjSysConfig());

			String erroCode = apiResult.getErrorCode();

			// When the error code is set and is not "2", the whole result is saved as JSON on the
			// record with status "2". A null or "2" code leaves the record as it is.
			if (erroCode != null && !"2".equals(erroCode)) {
				DynamicObject reqObj = ConnectConfigService.getRequestId(nsrsbh, vo.getType(), vo.getSkssqq(),
						vo.getSkssqz(), "1");
				ConnectConfigService.updateStatusInfo(reqObj.getLong("id"), JSON.toJSONString(apiResult), "2");
			}

		} catch (Exception e) {
			// Any exception in the steps above, including one from the request or logging helpers,
			// becomes a failed result whose message contains the exception text.
			String message = String.format(ResManager.loadKDString("申报处理异常, %s","GxsjDeclareService_1","taxc-tsate-mservice",new Object[0]), e.getMessage());
			logger.error("申报处理异常：" + e.getMessage());

			logger.error(message);
			apiResult = CustomApiResult.dealResponse(null, message, "3", false);
		}

		return apiResult;
	}

	/**
	 * 申报状态查询(按税期)
	 *
	 * @param vo
	 * @return
	 */
	public static ApiResult getDeclareStatusByTaxperiod(SBMessageBaseVo vo) {
		// Same period query, for callers that do not need the parsed declaration rows.
		return getDeclareStatusByTaxperiod(vo, null);
	}

	/**
	 * 按申报期查询申报状态
	 *
	 * @param vo
	 * @param statusInfo
	 * @return
	 */
	public static ApiResult getDeclareStatusByTaxperiod(SBMessageBaseVo vo, List<DeclareInfo> statusInfo) {

		String nsrsbh = vo.getNsrsbh();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String qq = sdf.format(vo.getSkssqq());
		String qz = sdf.format(vo.getSkssqz());

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			identificationResult.setData("3");
			return identificationResult;
		}

		Identification identification = (Identification) getIdentification(vo).getData();

		ApiResult result = GxdzsjRequest.queryDeclareStatusByPeriod(nsrsbh, qq, qz,
				identification, getSjSysConfig());

		// Maps the period reply to a status held in the result's data: no data gives "3",
		// in-progress text gives "2", sbxxGridlb with at least one parsed row gives "4", and
		// anything else gives "3".
		Object rep = result.getData();
		if (rep == null) {
			result.setData("3");
		} else {
			String repData = (String) rep;
			// The in-progress text is checked first and is loaded from the language resource, so a
			// body holding it gives "2" even if it also has sbxxGridlb.
			if (repData.indexOf(ResManager.loadKDString("申报处理中","GxsjDeclareService_10","taxc-tsate-mservice",new Object[0])) != -1) {
				result.setData("2");
			} else if (repData.indexOf("sbxxGridlb") != -1) {

				// The tag alone is not enough: if parsing yields no rows, the status is "3".
				List<DeclareInfo> list = GxdzsjResponseHelper.parseDeclareInfoFromStatusQuery(repData);
				if (list.size() > 0) {
					// The caller's list is optional; when given, the parsed rows are appended to
					// it, not replacing what it holds.
					if (statusInfo != null) {
						statusInfo.addAll(list);
					}

					result.setData("4");
				} else {
					result.setData("3");
				}

			}

			else {
				result.setData("3");
			}
		}

		return result;
	}

	/**
	 * 缴款状态查询
	 *
	 * @param vo
	 * @return
	 */
	public static ApiResult getPayStatus(SBMessageBaseVo vo, String requestId) {

		if (StringUtils.isNotEmpty(requestId)) {
			logger.info("gxsj 查询缴款状态,按流水号查询，流水号：" + requestId);
		} else {
			logger.info("gxsj 查询缴款状态,按税期查询:" + vo.getSkssqq() + "-" + vo.getSkssqz());
		}

		// getPayInfo does the identity check and the query; this method only classifies the rows
		// it returns.
		ApiResult payInfoResult = getPayInfo(vo, requestId);

		logger.info("gxsj 查询缴款状态,返回结果" + JSON.toJSONString(payInfoResult));

		String payStatus = "0";
		StringBuilder payFailMessage = new StringBuilder();

		if (payInfoResult.getSuccess()) {
			List<YjsfInfo> list = (List<YjsfInfo>) payInfoResult.getData();

			// Counters by outcome: index 0 unpaid, 1 in progress, 2 paid, 3 failed, 4
			// unrecognized.
			int[] statusCount = { 0, 0, 0, 0, 0 };

			// Order matters: jkzt "1" wins over any status value; status "0" to "3" are checked
			// next; jkzt "0" is used only when status matches none of them. For example, jkzt "0"
			// with status "2" counts as paid, and a row matching none of these counts as
			// unrecognized.
			list.forEach(yjsfInfo -> {
				if ("1".equals(yjsfInfo.getJkzt())) {
					String temp = ResManager.loadKDString("%s(%s)缴款成功，实缴金额-%s,应补退税额-%s;","GxsjDeclareService_13","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getKkje(), yjsfInfo.getYbtse()));
					statusCount[2]++;
				} else if ("0".equals(yjsfInfo.getStatus())) {
					String temp = ResManager.loadKDString("%s(%s)未缴款,应补退税额-%s;","GxsjDeclareService_19","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
					statusCount[0]++;
				} else if ("1".equals(yjsfInfo.getStatus())) {
					String temp = ResManager.loadKDString("%s(%s)缴款执行中，应补退税额-%s;","GxsjDeclareService_20","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
					statusCount[1]++;
				} else if ("2".equals(yjsfInfo.getStatus())) {
					String temp = ResManager.loadKDString("%s(%s)缴款成功，实缴金额-%s,应补退税额-%s;","GxsjDeclareService_13","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getKkje(), yjsfInfo.getYbtse()));
					statusCount[2]++;
				} else if ("3".equals(yjsfInfo.getStatus())) {
					String temp = ResManager.loadKDString("%s(%s)缴款失败，实缴金额-%s,应补退税额-%s,详情-%s;","GxsjDeclareService_14","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getKkje(), yjsfInfo.getYbtse(),
							yjsfInfo.getMessage()));
					statusCount[3]++;
				} else if ("0".equals(yjsfInfo.getJkzt())) {
					String temp = ResManager.loadKDString("%s(%s)未缴款,应补退税额-%s;","GxsjDeclareService_19","taxc-tsate-mservice",new Object[0]);
					payFailMessage.append(String.format(temp, yjsfInfo.getZsxmmc(),
							yjsfInfo.getZspmmc(), yjsfInfo.getYbtse()));
					statusCount[0]++;
				} else {
					payFailMessage.append(ResManager.loadKDString("税局返回数据异常(缴款状态异常);","GxsjDeclareService_21","taxc-tsate-mservice",new Object[0]));
					logger.error("gxsj 缴款状态查询返回数据异常，异常数据：" + JSON.toJSONString(yjsfInfo));
					statusCount[4]++;
				}

			});

			// 缴款失败
			if (statusCount[3] > 0) {
				payStatus = "4";
			}

			// 执行中
			else if (statusCount[1] > 0) {
				payStatus = "3";
			}

			// 未缴款
			else if (statusCount[0] > 0) {
				payStatus = "1";
			}

			// 数据异常
			else if (statusCount[4] > 0) {
				payStatus = "0";
			}
			// 成功
			else {
				payStatus = "2";
			}

			// An empty list overrides the "2" chosen by the else branch above and gives "0", with
			// the query's message added when present.
			if (list.size() == 0) {
				payFailMessage.append(ResManager.loadKDString("税局返回数据异常(缴款状态异常);","GxsjDeclareService_21","taxc-tsate-mservice",new Object[0]));

				if (payInfoResult.getMessage() != null) {
					payFailMessage.append(payInfoResult.getMessage());
				}
				logger.error("gxsj 缴款状态查询返回数据异常，数据为空");
				payStatus = "0";
			}

			logger.info("gxsj 查询缴款状态,查询成功，税局状态(GxdzsjMessageSendConstant)解析为：" + payStatus);

			// A successful query returns the status as data together with one line per row.
			return CustomApiResult.dealResponse(payStatus, payFailMessage.toString(), "4", true);
		} else {
			logger.info("gxsj 查询缴款状态,查询失败");
			payFailMessage.append(payInfoResult.getMessage());
		}

		// A failed query is returned with the default status "0" and its message.
		return CustomApiResult.dealResponse(payStatus, payFailMessage.toString(), "3", false);
	}

	/**
	 * 缴款扣款
	 *
	 * @param vo
	 * @param payInfo
	 * @return
	 */
	public static ApiResult pay(SBMessageBaseVo vo, List<YjsfInfo> payInfo, String tranSeq) {

		String nsrsbh = vo.getNsrsbh();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String qq = sdf.format(vo.getSkssqq());
		String qz = sdf.format(vo.getSkssqz());

		// Without a triple-agreement number, nothing is sent and no request record is written.
		String sfxyh = GxsjMessageSendServiceImpl.getTripleAggrementInfo(vo);

		if (sfxyh == null) {
			return CustomApiResult.dealResponse(null, ResManager.loadKDString("未正确设置纳税主体信息中的三方协议号","GxsjDeclareService_15","taxc-tsate-mservice",new Object[0]),
					"3", false);
		}

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			// Same as in the status queries: a failed identity lookup carries "3" as its data.
			identificationResult.setData("3");
			return identificationResult;
		}

		Identification identification = (Identification) getIdentification(vo).getData();

		SjSysConfig config = getSjSysConfig();

		// Rows to pay: status "0" or "3" are included, status "1" or "2" are skipped, and
		// otherwise jkzt decides, with only "0" included. For example, an empty status with jkzt
		// "0" is paid again, and status "5" with jkzt null is skipped.
		List<YjsfInfo> target = payInfo.stream().filter(info -> {
			if (StringUtils.isNotEmpty(info.getStatus())) {
				// 未缴款、缴款失败的需要缴款，执行中、成功的不处理
				if ("0".equals(info.getStatus()) || "3".equals(info.getStatus())) {
					return true;
				} else if ("1".equals(info.getStatus()) || "2".equals(info.getStatus())) {
					return false;
				} else if ("0".equals(info.getJkzt())) {
					return true;
				} else if ("1".equals(info.getJkzt())) {
					return false;
				}
			}

			return "0".equals(info.getJkzt());
		}).collect(Collectors.toList());

		// When every row is already paid or in progress, the method returns before any request
		// record is created.
		if (target.size() <= 0) {
			return CustomApiResult.dealResponse(null, ResManager.loadKDString("无需要缴款的应征凭证信息","GxsjDeclareService_22","taxc-tsate-mservice",new Object[0]),
					"3", false);
		}

		logger.info("gxsj缴款 开始记录缴款请求信息" + vo.getNsrsbh());

		// The PAY request record shares the caller's tranSeq, so the bureau's transaction and the
		// stored record carry the same id.
		DynamicObject obj = GxsjMessageSendServiceImpl.buildRequestId(tranSeq, vo,
				RequestTypeEnum.PAY);

		ApiResult payResult = GxdzsjRequest.pay(tranSeq, nsrsbh, sfxyh, target,
				identification, config);

		// The raw response data is stored as JSON on the record with status "2" before it is
		// parsed, so it is kept even if parsing or mapping fails.
		String statusInfo = JSON.toJSONString(payResult.getData());

		ConnectConfigService.updateStatusInfo(obj.getLong("id"), statusInfo, "2");
		logger.info("gxsj缴款 记录缴款请求结果" + statusInfo);

		PayStatusInfo payStatusInfo;
		String kdStatus;
		StringBuilder failedLog = new StringBuilder();
		if (payResult.getSuccess() && payResult.getData() != null) {
			payStatusInfo = GxdzsjResponseHelper.parsePayStatusFromPay(payResult.getData().toString());

			String taxStatus = payStatusInfo.getKkfhDm();
			String statusDescr = payStatusInfo.getKkfhmc();

			kdStatus = "0";

			// Bureau payment code to local status: "000" gives "2", "001" gives "3", and "002",
			// "999" and any other code give "4". Other codes add the code and the bureau's
			// description, or a placeholder when the description is empty.
			switch (taxStatus) {
				case "000":
					// 成功
					failedLog.append(ResManager.loadKDString("缴款成功","GxsjDeclareService_23","taxc-tsate-mservice",new Object[0]));
					kdStatus = "2";
					break;
				case "001":
					failedLog.append(ResManager.loadKDString("操作执行中","GxsjDeclareService_24","taxc-tsate-mservice",new Object[0]));
					kdStatus = "3";
					break;
				case "002":
					failedLog.append(ResManager.loadKDString("税局返回作废状态","GxsjDeclareService_25","taxc-tsate-mservice",new Object[0]));
					kdStatus = "4";

					// For the voided code, the record is written a second time with the same
					// statusInfo and status.
					ConnectConfigService.updateStatusInfo(obj.getLong("id"), statusInfo, "2");

					break;
				case "999":
					failedLog.append(ResManager.loadKDString("税局接口异常,核心征管连接税库银超时","GxsjDeclareService_26","taxc-tsate-mservice",new Object[0]));
					kdStatus = "4";
					break;
				default:
					failedLog.append(ResManager.loadKDString("税局返回：错误码","GxsjDeclareService_27","taxc-tsate-mservice",new Object[0])).append(taxStatus)
							.append(",");
					if (StringUtils.isNotEmpty(statusDescr)) {
						failedLog.append(statusDescr);
					} else {
						failedLog.append(ResManager.loadKDString("(税局接口未返回详细信息)","GxsjDeclareService_28","taxc-tsate-mservice",new Object[0]));
					}

					kdStatus = "4";
					break;
			}

			return CustomApiResult.dealResponse(kdStatus, failedLog.toString(), "4", true);

		} else {
			// An unsuccessful call, or one that returned no data, gives a failed result with no
			// status.
			return CustomApiResult.dealResponse(null, payResult.getMessage(), "3", false);
		}

	}

	/**
	 * 应征凭证信息查询
	 *
	 * @param vo
	 * @return
	 */

	public static ApiResult getPayInfo(SBMessageBaseVo vo, String requestId) {

		// The tax type comes from the TYPENUMBER key first and from vo.getType only when that key
		// is null.
		String taxType = vo.getString(SbpzMessageVo.Key.TYPENUMBER);

		if (taxType == null) {
			taxType = vo.getType();
		}

		String nsrsbh = vo.getNsrsbh();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		Date skssqq = vo.getSkssqq();
		Date skssqz = vo.getSkssqz();
		// The period dates fall back to the SKSSQQ and SKSSQZ keys. If both sources are null,
		// format throws NullPointerException.
		if (skssqq == null) {
			skssqq = vo.getDate(SbpzMessageVo.Key.SKSSQQ);
		}

		if (skssqz == null) {
			skssqz = vo.getDate(SbpzMessageVo.Key.SKSSQZ);
		}

		String qq = sdf.format(skssqq);
		String qz = sdf.format(skssqz);
		String transrc = vo.getTransrc();
		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			identificationResult.setData("3");
			return identificationResult;
		}

		Identification identification = (Identification) identificationResult.getData();

		SjSysConfig config = getSjSysConfig();

		// The tax type must map to both a levy item code and a voucher kind code; if either is
		// missing, the query is not sent.
		ZsxmDmEnum zsxmDm = ZsxmDmEnum.valueOfTaxType(taxType);
		YzpzzlDmEnum yzpzzlDm = YzpzzlDmEnum.valueOfTaxType(taxType);

		if (zsxmDm == null) {
			logger.error("gxsj-查询缴款参数 税种未设置对应的征收项目代码");
			// The data here is the string "null", not a null reference.
			return CustomApiResult.dealResponse("null", ResManager.loadKDString("税种未设置对应的征收项目代码，请联系技术人员","GxsjDeclareService_16","taxc-tsate-mservice",new Object[0]), "3",
					false);
		}

		if (yzpzzlDm == null) {
			logger.error("gxsj-查询缴款参数 税种未设置对应的应征凭证种类代码");
			return CustomApiResult.dealResponse("null", ResManager.loadKDString("税种未设置对应的应征凭证种类代码，请联系技术人员","GxsjDeclareService_17","taxc-tsate-mservice",new Object[0]), "3",
					false);
		}

		// The requestId may be null or empty; it is passed through as given.
		ApiResult payResult = GxdzsjRequest.queryPayInfo(nsrsbh, qq, qz, zsxmDm.getZsxmDm(),
				yzpzzlDm.getYzpzzlDm(), null, requestId, identification, config);

		if (payResult.getSuccess()) {

			String xml = payResult.getData().toString();

			List<YjsfInfo> payInfo = GxdzsjResponseHelper.parsePayInfoFromQuery(xml);
			StringBuilder failedLog = new StringBuilder();

			// No parsed rows makes a failed result. The raw XML becomes the message, with a prefix
			// unless it contains the no-payment-info text read from the language resource.
			if (payInfo.size() == 0) {
				if (xml.indexOf(ResManager.loadKDString("当前纳税人无缴款信息","GxsjDeclareService_29","taxc-tsate-mservice",new Object[0])) != -1) {
					failedLog.append(xml);
				} else {
					logger.error("gxsj 缴款状态查询 税局接口返回未定义数据");
					failedLog.append(ResManager.loadKDString("税局接口返回未定义数据:","GxsjDeclareService_30","taxc-tsate-mservice",new Object[0])).append(xml);
				}

				// The empty list is still returned as data, so callers casting getData to a list
				// do not get null.
				return CustomApiResult.dealResponse(payInfo, failedLog.toString(), "3", false);
			} else {

				return CustomApiResult.dealResponse(payInfo, failedLog.toString(), "4", true);
			}
		} else {
			return payResult;
		}

	}

	/**
	 * 转开凭证
	 *
	 * @param vo
	 * @return
	 */

	public static ApiResult issueVoucher(SBMessageBaseVo vo, String dzsphm) {

		String nsrsbh = vo.getNsrsbh();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String qq = sdf.format(vo.getSkssqq());
		String qz = sdf.format(vo.getSkssqz());

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			identificationResult.setData("3");
			return identificationResult;
		}

		// 交易流水号
		String uuid = UUID.randomUUID().toString().replace("-", "");

		// The VOUCHER request record is created before the call, so a record exists for getVoucher
		// to find whatever the outcome.
		DynamicObject requestDyn = GxsjMessageSendServiceImpl.buildRequestId(uuid, vo,
				RequestTypeEnum.VOUCHER);

		ApiResult result = GxdzsjRequest.issueVoucher(uuid, nsrsbh, qq, qz, dzsphm,
				(Identification) identificationResult.getData(), getSjSysConfig());

		Long id = requestDyn.getLong("id");

		StringBuilder erroInfo = new StringBuilder();

		// On failure, the bureau message is stored with status "3" and the raw failure result is
		// returned. On success, the record gets status "2" and the result's message.
		if (!result.getSuccess()) {
			erroInfo.append(result.getMessage());
			ConnectConfigService.updateStatusInfo(id, result.getMessage(), "3");
			return result;
		} else {
			ConnectConfigService.updateStatusInfo(id, result.getMessage(), "2");
		}

		// Parses the voucher from the reply data of a successful call.
		VoucherInfo info = GxdzsjResponseHelper.parseVoucherFromIssure(result.getData().toString());

		return CustomApiResult.dealResponse(info, null, "4", true);

	}

	/**
	 * 下载凭证
	 *
	 * @param vo
	 * @param wszmuuid 文书证明uuid
	 * @param fileuuid 文件uuid
	 * @return
	 */
	public static ApiResult getVoucher(SBMessageBaseVo vo, String wszmuuid, String fileuuid) {
		// If either key is missing, both are replaced by the request id of the stored VOUCHER
		// record found with status argument "2".
		if (wszmuuid == null || fileuuid == null) {
			DynamicObject requestDyn = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(),
					vo.getSkssqq(), vo.getSkssqz(), "2", RequestTypeEnum.VOUCHER);
			if (requestDyn == null) {
				return CustomApiResult.dealResponse(null, ResManager.loadKDString("未查询到转开凭证请求记录","GxsjDeclareService_31","taxc-tsate-mservice",new Object[0]), "3", false);
			}

			String tranSeqOfVoucher = requestDyn.getString("requestid");
			// The same transaction id serves as both the document id and the file id.
			wszmuuid = tranSeqOfVoucher;
			fileuuid = tranSeqOfVoucher;
		}

		String nsrsbh = vo.getNsrsbh();

		ApiResult identificationResult = getIdentification(vo);
		if (!identificationResult.getSuccess()) {
			identificationResult.setData("3");
			return identificationResult;
		}
		ApiResult result = GxdzsjRequest.queryVoucher(nsrsbh, wszmuuid, fileuuid,
				(Identification) identificationResult.getData(), getSjSysConfig());
		// A failed query is returned as is; only a successful reply is parsed.
		if (!result.getSuccess()) {
			return result;
		}
		VoucherInfo info = GxdzsjResponseHelper.parseVoucherFromIssure(result.getData().toString());
		return CustomApiResult.dealResponse(info, null, "4", true);
	}

	/**
	 * 下载凭证
	 *
	 * @param vo
	 * @param sphm 税票号码
	 * @return
	 */
	public static ApiResult downloadVoucher(SBMessageBaseVo vo, String sphm) {
		VoucherInfo voucherInfo = null;
		logger.info("gxsj 通过转开获取凭证文件");
		// First step: try to issue the voucher, which returns it directly on success.
		ApiResult voucherInfoResult1 = issueVoucher(vo, sphm);

		if (!voucherInfoResult1.getSuccess()) {
			// Only a failure whose message contains the no-untransferred-tax text is tolerated,
			// meaning the voucher was issued earlier. Any other failure, including a null message,
			// marks the log "3" and ends here.
			if (voucherInfoResult1.getMessage() == null || voucherInfoResult1.getMessage()
					.indexOf(ResManager.loadKDString("查询不到未转开的税款信息","GxsjDeclareService_32","taxc-tsate-mservice",new Object[0])) == -1) {
				logger.error("gxsj 转开凭证失败,原因：" + voucherInfoResult1.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3",new StringBuilder(
						voucherInfoResult1.getMessage() == null ? "" : voucherInfoResult1.getMessage()));
				return voucherInfoResult1;
			} else {
				logger.warn("gxsj 凭证已转开，不需要重复执行,税票号：" + sphm);
			}
		} else {
			voucherInfo = (VoucherInfo) voucherInfoResult1.getData();
		}

		// Second step, reached when issuing hit the already-issued case or succeeded with null
		// data: the voucher is fetched through the stored issue request id.
		if (voucherInfo == null) {
			logger.warn("gxsj 通过转开流水号获取凭证文件");
			ApiResult voucherInfoResult2 = getVoucher(vo, null, null);
			if (!voucherInfoResult2.getSuccess()) {
				logger.error("gxsj 查询凭证失败（辅助），原因：" + voucherInfoResult2.getMessage());
				DirectDeclareLogUtils.updateStatus(vo.getId(), "3",new StringBuilder(ResManager.loadKDString("税局查询凭证接口异常","GxsjDeclareService_33","taxc-tsate-mservice",new Object[0]))
						.append(voucherInfoResult2.getMessage()));
				return voucherInfoResult2;
			} else {
				voucherInfo = (VoucherInfo) voucherInfoResult2.getData();
			}
		}
		return CustomApiResult.dealResponse(voucherInfo, null, "4", true);
	}

	/**
	 * Reads the two app parameters from tsate_param_setting. A missing row leaves its field unset,
	 * and no error is raised here.
	 */
	private static SjSysConfig getSjSysConfig() {
		SjSysConfig config = new SjSysConfig();
		QFilter filter = new QFilter("key", "in", new String[] { "gxdzsj_appid", "gxdzsj_appsecret" });

		QueryServiceHelper.query("tsate_param_setting", "key,value", new QFilter[] { filter })
				.forEach(dynamicObject -> {
					String key = dynamicObject.getString("key");
					String value = dynamicObject.getString("value");

					if ("gxdzsj_appid".equals(key)) {
						config.setAppid(value);
					} else if ("gxdzsj_appsecret".equals(key)) {
						config.setKey(value);
					}

				});

		return config;

	}

	/**
	 * Builds the login identity from the configured identity data. The only failure is when no
	 * configuration is found.
	 */
	private static ApiResult getIdentification(SBMessageBaseVo vo) {
		Identification identification = new Identification();

		IdentityData identityData = ConnectConfigService.queryIdentityData(vo);

		if (identityData == null) {
			return CustomApiResult.dealResponse(null, ResManager.loadKDString("税局登录配置未正确设置","GxsjDeclareService_34","taxc-tsate-mservice",new Object[0]), "3", false);
		}

		String sfzjhm = identityData.getTaxmanSfz();
		String xm1 = identityData.getTaxmanName();
		String pd = identityData.getPassword();

		// These three values are fixed constants for every request; only the name, id number and
		// password come from configuration.
		identification.setRole("3");
		identification.setSfzjlxDm("201");
		identification.setYhlx("1");
		identification.setXm(xm1);
		identification.setSfzjhm(sfzjhm);
		identification.setPd(pd);

		// Wraps the identity as a successful result with an empty message; callers cast getData
		// back to Identification.
		return CustomApiResult.dealResponse(identification, "", "4", true);
	}

}
