/*
 * Wraps the QXY tax platform's REST endpoints for payment, cancelling a filing, filing tax and
 * financial data, task polling, certificate and PDF downloads, company info, secondary-number
 * binding and opening-balance data. Each public method builds a fastjson request body, sends it
 * through req, and turns the reply into a typed TaxResult via QxyRepHelper.parseRep. getQxyWebUrl
 * instead wraps the raw reply. Most calls only start a remote task and return its id, which
 * callers then pass to getTaskStatus or getSbxx. req goes through getAPI, which keeps one shared
 * client in the static field and rebuilds it whenever the stored configuration has changed.
 */
package kd.taxc.tsate.msmessage.service.qxy.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ttk.agg.openapi.sdk.AggOpenAPI;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.bean.DiaologOption;
import kd.taxc.tsate.msmessage.service.qxy.bean.QxyConfig;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepCompanyInfoData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepDeclareTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepQcData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepSendFileTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.bean.ZsxmRequestData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyTaxTypeEnum;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyCfgHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyRepHelper;
import kd.taxc.tsate.msmessage.service.qxy.helper.QxyReqHelper;

public class QxyApi {
	private static Log logger = LogFactory.getLog(QxyApi.class);
	/**
	 * Shared client reused by every request; it starts from fixed constructor values and is
	 * replaced by getAPI on the first call whose configuration differs.
	 */
	protected static AggOpenAPI aggOpenAPI = new AggOpenAPI("t","t","t");
	/**
	 * Reads the configuration on every call and compares host, key and secret with the current
	 * client. A new AggOpenAPI is built only when at least one of the three differs, so
	 * configuration changes take effect on the next request without a restart.
	 */
	public static AggOpenAPI getAPI() {
		QxyConfig cfg = QxyCfgHelper.getConfig();
		String host = aggOpenAPI.getApiHost();
		String key = aggOpenAPI.getAppKey();
		String secret = aggOpenAPI.getAppSecret();
		if (!host.equals(cfg.getApiHost()) || !key.equals(cfg.getAppKey()) || !secret.equals(cfg.getAppSecret())) {
			aggOpenAPI = new AggOpenAPI(cfg.getApiHost(), cfg.getAppKey(), cfg.getAppSecret());
		}
		return aggOpenAPI;
	}

	/**
	 * Common send path for all endpoints: it logs the path and body, calls rest on the current
	 * client, and logs the serialized reply before returning it unchanged.
	 */
	protected static JSONObject req(String path, String jsonParam) {

		logger.info("{} 请求参数：{}", path, jsonParam);
		JSONObject rep = getAPI().rest(path, jsonParam);
		logger.info("{} 响应：{}", path, JSON.toJSONString(rep));
		return rep;
	}

	/*
	 * 获取缴款的任务id
	 */
	public static TaxResult<RepTaskData> pay(QxyTaxTypeEnum yzpzzlDm, String qyId, BigDecimal money, Date skssqq,
			Date skssqz, String agreementAccount) {
		// The year and period come from today's date, not from the tax period. Calendar.MONTH is
		// zero-based, hence the +1: a payment made in March sends period 3.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("year", year);
		json.put("period", month);
		json.put("aggOrgId", qyId);
		JSONObject detail = new JSONObject();
		detail.put("yzpzzlDm", yzpzzlDm.getQxyCode());
		detail.put("fromDate", DateUtils.format(skssqq));
		detail.put("toDate", DateUtils.format(skssqz));
		// toPlainString keeps the amount out of exponent notation, so a value like 1E+3 is sent as
		// 1000.
		detail.put("taxAmount", money.toPlainString());
		if (StringUtil.isNotEmpty(agreementAccount)) {
			//有协议号才放入协议号字段
			detail.put("agreementAccount", agreementAccount);
		}
		// The endpoint takes a detail array, but this method always sends exactly one entry.
		JSONArray array = new JSONArray();
		array.add(detail);
		json.put("detail", array);

		JSONObject rep = req("/v2/tax/qys/loadPaymentTask", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/*
	 * 获取作废申报的任务id
	 */
	public static TaxResult<RepTaskData> undo(QxyTaxTypeEnum yzpzzlDm, String qyId, Date skssqq, Date skssqz) {
		JSONObject json = new JSONObject();
		json.put("yzpzzlDm", yzpzzlDm.getQxyCode());
		// The declaration period is the month after the period end. A tax period ending in
		// December therefore gives year+1 and period 1 in the request, while ssqQ and ssqZ still
		// carry the original period dates.
		Date sbqj = DateUtils.addMonth(skssqz, 1);//选择所属期转换为申报期间
		Calendar sbqjC = Calendar.getInstance();
		sbqjC.setTime(sbqj);
		json.put("year", sbqjC.get(Calendar.YEAR));
		json.put("period", sbqjC.get(Calendar.MONTH) + 1);
		json.put("ssqQ", DateUtils.format(skssqq));
		json.put("ssqZ", DateUtils.format(skssqz));
		json.put("aggOrgId", qyId);

		JSONObject rep = req("/v2/tax/qys/loadCancelDeclareTask", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/**
	 * 获取企业云网址
	 */
	public static TaxResult<Object> getQxyWebUrl(String qyId) {
		JSONObject json = new JSONObject();
		json.put("pageName", "ttk-tax-app-rpa-declare-payment");
		json.put("aggOrgId", qyId);
		JSONObject rep = req("/AGG/getWebUrl", json.toJSONString());
		// The reply is wrapped as-is without parseRep, so callers must read the URL and any error
		// out of the raw JSONObject.
		return new TaxResult<Object>(rep);
	}

	/*
	 * 获取申报数据任务id
	 */
	public static TaxResult<RepDeclareTaskData> declare(String qyId, Date sbqj, String bwKey, String bwContent) {
		// Convenience overload that passes an empty option list, which leaves optionCodeList out
		// of the request.
		return declare(qyId, sbqj, bwKey, bwContent, new ArrayList<DiaologOption>());
	}

	/*
	 * 获取申报数据任务id
	 */
	public static TaxResult<RepDeclareTaskData> declare(String qyId, Date sbqj, String bwKey, String bwContent,
			List<DiaologOption> options) {
		Calendar c = Calendar.getInstance();
		c.setTime(sbqj);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("year", year);
		json.put("period", month);
		json.put("aggOrgId", qyId);
		// The body uses the caller-supplied bwKey as its field name, so the same endpoint carries
		// different report types. If bwKey matches a name such as year or aggOrgId, it overwrites
		// that value.
		json.put("kkfs", "1");
		boolean isDerectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
		json.put("isDirectDeclare", isDerectDeclare);
		json.put(bwKey, bwContent);
		// optionCodeList is added only when at least one option is given. Null and empty lists
		// both omit it.
		if (options != null && options.size() > 0) {
			json.put("optionCodeList", JSON.toJSON(options));
		}

		JSONObject rep = req("/v2/tax/qys/writeTaxData", json.toJSONString());
		return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
	}

	/*
	 * 获取财报申报数据任务id
	 */
	public static TaxResult<RepDeclareTaskData> declareFi(String qyId, Date sbqj, String bwContent,
			List<Map<String, String>> attachmentsData) {
		QxyConfig cfg = QxyCfgHelper.getConfig();
		Calendar c = Calendar.getInstance();
		c.setTime(sbqj);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("year", year);
		json.put("period", month);
		json.put("aggOrgId", qyId);
		boolean isDerectDeclare = QxyCfgHelper.getConfig().isDirectDeclare();
		json.put("isDirectDeclare", isDerectDeclare);
		// overloadKjzdzz is taken from the cbzldm configuration flag. The configuration is read
		// twice here, once into cfg and again for isDirectDeclare.
		json.put("overloadKjzdzz", cfg.isCbzldmConfig());
		json.put("cbData", bwContent);

		// Only the first map of attachmentsData is used. Its entries are merged at the top level
		// after the other fields, so a key such as year or cbData in it replaces the value set
		// above.
		if (!EmptyCheckUtils.isEmpty(attachmentsData)) {
			Map<String, String> attachmentsDataMap = attachmentsData.get(0);
			json.putAll(attachmentsDataMap);
		}

		JSONObject rep = req("/v2/tax/qys/writeFiData", json.toJSONString());
		return QxyRepHelper.parseRep(new RepDeclareTaskData(), rep);
	}

	/*
	 * 根据任务id查询任务结果
	 */
	public static TaxResult<RepTaskData> getTaskStatus(String qyId, String taskId) {
		JSONObject json = new JSONObject();
		json.put("taskId", taskId);
		json.put("aggOrgId", qyId);

		JSONObject rep = req("/v2/tax/qys/queryTaskIdsInfo", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/*
	 * 获取下载完税证明任务id
	 */
	public static TaxResult<RepTaskData> downloadWspz(String qyId, List<ZsxmRequestData> requestData, Date declareDate) {
		JSONObject json = QxyReqHelper.buildCommonRequest(qyId, declareDate);
		// The list is serialized and parsed back so that zsxmDtos is embedded as a JSON array
		// rather than as a quoted string.
		String requestJson = JSONObject.toJSONString(requestData);
		json.put("zsxmDtos", JSON.parseArray(requestJson));
		String requestJsonString = json.toJSONString();
		logger.info("qxy-downloadVoucherReq qyId={} requestJson={}", qyId, requestJsonString);
		JSONObject rep = req("/v2/tax/qys/loadWszmTask", requestJsonString);
		logger.info("qxy-downloadVoucherRep rep={}", rep.toJSONString());
		return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
	}

	/*
	 * 获取下载申报确认表任务id
	 */
	public static TaxResult<RepTaskData> downloadDeclarePdf(String qyId, ZsxmRequestData requestData, Date declareDate, SbpzMessageVo vo) {
		JSONObject taskReq = null;
		String path = null;
		// isPassDate picks between two endpoints and builders. Only the current-date branch uses
		// vo; the past-date branch ignores it.
		if (QxyReqHelper.isPassDate(declareDate)) {
			taskReq = QxyReqHelper.buildPassDateReqData(qyId, requestData, declareDate);
			path = "/v2/tax/qys/loadWqPdfTask";
		} else {
			taskReq = QxyReqHelper.buildNowDateReqData(qyId, requestData, declareDate, vo);
			path = "/v2/tax/qys/loadPdfTask";
		}
		String requestJsonString = taskReq.toJSONString();
		logger.info("qxy-downloadDeclarePdf path ={} qyId={} requestJson={}", path, qyId, requestJsonString);
		JSONObject rep = req(path, requestJsonString);
		logger.info("qxy-downloadDeclarePdfRep rep={}", rep.toJSONString());
		return QxyRepHelper.parseRep(new RepSendFileTaskData(), rep);
	}

	/**
	 * Shared by createCompanyInfo and modifyCompanyInfo, which differ only in the endpoint path;
	 * both send the body built from loginInfo.
	 */
	private static TaxResult<RepCompanyInfoData> dealCompanyInfo(IdentityData loginInfo, String path) {
		JSONObject json = QxyReqHelper.buildCompanyInfoReq(loginInfo);
		logger.info("qxy-dealCompanyInfo requestJson={}", json.toString());
		JSONObject rep = req(path, json.toJSONString());
		logger.info("qxy-dealCompanyInfo Rep rep={}", rep.toJSONString());
		return QxyRepHelper.parseRep(new RepCompanyInfoData(), rep);
	}

	/*
	 * 创建申报企业信息
	 */
	public static TaxResult<RepCompanyInfoData> createCompanyInfo(IdentityData loginInfo) {
		return dealCompanyInfo(loginInfo, "/v2/public/org/createInfo");
	}

	/*
	 * 修改申报企业信息
	 */
	public static TaxResult<RepCompanyInfoData> modifyCompanyInfo(IdentityData loginInfo) {
		return dealCompanyInfo(loginInfo, "/v2/public/org/updateInfo");
	}

	/*
	 * 1. 绑定小号
	 */
	public static TaxResult bindXh(String phone, String xh) {
		JSONObject json = new JSONObject();
		json.put("phoneNoA", phone);
		json.put("phoneNoX", xh);

		JSONObject rep = req("/v2/sjhm/bindAxn", json.toJSONString());
		return QxyRepHelper.parseRep(new RepData(), rep);
	}

	/*
	 * 2. 解绑小号
	 */
	public static TaxResult unbindXh(String phone, String xh) {
		JSONObject json = new JSONObject();
		json.put("phoneNoA", phone);
		json.put("phoneNoX", xh);

		JSONObject rep = req("/v2/sjhm/unbind", json.toJSONString());
		return QxyRepHelper.parseRep(new RepData(), rep);
	}

	/*
	 * 3. 修改真实手机号
	 */
	public static TaxResult updateXh(String oldPhone, String newPhone, String xh) {
		JSONObject json = new JSONObject();
		json.put("oldNoA", oldPhone);
		json.put("phoneNoA", newPhone);
		json.put("phoneNoX", xh);

		JSONObject rep = req("/v2/sjhm/updateNoA", json.toJSONString());
		return QxyRepHelper.parseRep(new RepData(), rep);
	}

	/*
	 * 获取期初任务id
	 */
	public static TaxResult<RepTaskData> startQcTask(String qyId, String yzpzzlDm, String zspmDm, String zlbsxlDm,
			String templateCode, Date sbqj, Date skssqq, Date skssqz) {
		// year and period come from the declaration period sbqj, while ssqQ and ssqZ come from the
		// tax period bounds.
		Calendar c = Calendar.getInstance();
		c.setTime(sbqj);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("aggOrgId", qyId);
		json.put("year", year);
		json.put("period", month);
		JSONArray details = new JSONArray();
		JSONObject detail = new JSONObject();
		detail.put("yzpzzlDm", yzpzzlDm);
		detail.put("ssqQ", DateUtils.format(skssqq));
		detail.put("ssqZ", DateUtils.format(skssqz));
		// Optional codes are omitted only when null; an empty string is still sent.
		if (zspmDm != null)
			detail.put("zspmDm", zspmDm);
		if (zlbsxlDm != null)
			detail.put("zlbsxlDm", zlbsxlDm);
		if (templateCode != null)
			detail.put("templateCode", templateCode);
		details.add(detail);
		json.put("zsxmList", details);

		JSONObject rep = req("/v2/tax/qys/loadInitDataTask", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/*
	 * 获取期初数据
	 */
	public static TaxResult<RepQcData> getQcData(String qyId, String yzpzzlDm, Date sbqj) {
		Calendar c = Calendar.getInstance();
		c.setTime(sbqj);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("aggOrgId", qyId);
		json.put("year", year);
		json.put("period", month);
		json.put("yzpzzlDm", yzpzzlDm);

		JSONObject rep = req("/v2/tax/qys/getInitData", json.toJSONString());
		return QxyRepHelper.parseRep(new RepQcData(), rep);
	}

	/*
	 * 获取加载申报信息（已申报）任务id
	 */
	public static TaxResult<RepTaskData> startLoadDeclareInfoTask(String qyId, Date sbqj) {
		// Same endpoint as loadSbxxTask, but it derives the 1-based month from a date instead of
		// taking year and period directly.
		Calendar c = Calendar.getInstance();
		c.setTime(sbqj);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;

		JSONObject json = new JSONObject();
		json.put("aggOrgId", qyId);
		json.put("year", year);
		json.put("period", month);

		JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/**
	 *  加载申报信息（已申报）任务
	 */
	public static TaxResult<RepTaskData> loadSbxxTask(String qyId, int year, int period) {
		JSONObject json = new JSONObject();
		json.put("aggOrgId", qyId);
		json.put("year", year);
		json.put("period", period);
		
		JSONObject rep = req("/v2/tax/qys/loadDeclareInfoTask", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}

	/**
	 * 获取申报信息
	 */
	public static TaxResult<RepTaskData> getSbxx(String qyId, String requestId) {
		JSONObject json = new JSONObject();
		json.put("taskId", requestId);
		json.put("aggOrgId", qyId);
		JSONObject rep = req("/v2/tax/qys/queryTaskTaxInfo", json.toJSONString());
		return QxyRepHelper.parseRep(new RepTaskData(), rep);
	}
}
