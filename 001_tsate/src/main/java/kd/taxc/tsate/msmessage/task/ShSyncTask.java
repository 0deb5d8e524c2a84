/*
 * Registers one organisation's taxpayer number with a remote org service and records the result
 * locally. executor runs dynSH on the map passed to the constructor. dealParamToURL and
 * buildSignature build a signed orgInit URL, SzyhRequest posts the org fields, and dealResponse
 * reads the JSON reply. A Code of 200 upserts a tsate_declare_shinfo row that stores the returned
 * orgId. A blank reply, a non-200 code or an exception leads to failure instead. update_record
 * writes status "2" or "3" to the newest TBSH declare record and the org's dynsh row, and stores
 * the message as an uploaded log file.
 */
package kd.taxc.tsate.msmessage.task;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.ext.cloudcc.beans.UrlParams;
import kd.taxc.tsate.common.ext.cloudcc.utils.HttpUtils;
import kd.taxc.tsate.common.ext.cloudcc.utils.Md5Utils;
import kd.taxc.tsate.common.threadpools.Task;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.FileUploadUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.service.szyh.SzyhRequest;

import org.apache.commons.lang3.time.DateFormatUtils;

public class ShSyncTask extends Task<Map<String,Object>> {

	private static Log logger = LogFactory.getLog(ShSyncTask.class);
	private static final String VERSION="1.0";
	private static final String DATE_PATTERN="yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String FAIL_STATUS = "fail";
	private static final String SUCCESS_STATUS = "success";
	private static final String DYN_SH = "dynsh";
	private static final String TSATE_DECLARE_SHINFO = "tsate_declare_shinfo";
	private static final String DECLARE_RECORD_CS = "id,org,executetype,executestatus,creator,createtime,channel,detaillog,deallog";
	private static final String DECLARE_DYNSH = "id,org,nsrsbh,status,channel";
	/**
	 * Set only by the constructor; executor works on this map and not on its own argument. It must
	 * hold OrgName, OrgTaxNum, szyh_org_id and OrgId.
	 */
	private Map<String,Object> param;
	public  ShSyncTask( Map<String,Object> param) {
		this.param = param;
	}

	public List<Map<String, Object>> getValue() {
		return null;
	}

	@Override
	public Map<String,Object> executor(Map<String,Object> ex) {
		logger.info("开始执行:" + Thread.currentThread().getName());
		Map<String, Object> map = new HashMap<>();
		StringBuilder failedLog = new StringBuilder();
		ApiResult apiResult = null;

		apiResult = dynSH(param, failedLog);

		map.put("apiResult", apiResult);
		map.put("failedLog", failedLog);
		return map;
	}


	/**
	 * 动态码同步处理
	 * @param vo
	 * @param failedLog
	 * @return
	 */
	private  ApiResult  dynSH(Map<String,Object> vo, StringBuilder failedLog) {
		// This empty result is returned when the reply is blank or an exception is caught, and in
		// both cases the records are marked "3".
		ApiResult apiResult = new ApiResult();
		try {
			StringBuilder reqStringBuilder = new StringBuilder();
			// The URL, with its signed query string, is built before the body parameters, so
			// config or signing errors fall into the catch below.
			dealParamToURL(vo,reqStringBuilder);
			Map<String, Object> params = new HashMap<>();
			Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
			String groupId = configMap.get("cloudcc_access_group_id");
			params.put("GroupId", groupId);
			params.put("OrgName", vo.get("OrgName").toString());
			params.put("OrgTaxNum", vo.get("OrgTaxNum").toString());
			// Nsrdzdah is sent with the same value as OrgTaxNum.
			params.put("Nsrdzdah", vo.get("OrgTaxNum").toString());
			// The remote side receives szyh_org_id, while the local record lookups in
			// update_record use OrgId.
			params.put("OrgId", vo.get("szyh_org_id").toString());

			String response = SzyhRequest.doPost(reqStringBuilder.toString(), null, params);
			logger.info(String.format("cloudcc dynUser resonse: %s 登录名 %s", response,vo.get("OrgName").toString()));
			if(StringUtils.isBlank(response)){
				String message = ResManager.loadKDString("同步税号任务状态返回为空", "ShSyncTask_0", "taxc-tsate-mservice");
				StringBuilder sb = new StringBuilder();
				sb.append(message).append(ResManager.loadKDString(",执行失败,", "ShSyncTask_1", "taxc-tsate-mservice"));
				sb.append(ResManager.loadKDString("纳税人识别号：", "ShSyncTask_6", "taxc-tsate-mservice"));
				sb.append(vo.get("OrgTaxNum"));
				update_record("3", vo, sb.toString());
				return apiResult;
			}
			Map<String,Object> responseMap = JsonUtil.fromJson(response, Map.class);
			apiResult =dealResponse(responseMap, vo, DYN_SH);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append(ResManager.loadKDString("执行失败,", "ShSyncTask_3", "taxc-tsate-mservice"));
			sb.append(ResManager.loadKDString("纳税人识别号：", "ShSyncTask_6", "taxc-tsate-mservice"));
			sb.append(vo.get("OrgTaxNum"));
			update_record("3", vo, sb.toString());
		}
		return apiResult;
	}

	/**
	 * 组参获取url
	 * @param vo
	 * @param reqStringBuilder
	 */
	private void dealParamToURL(Map<String,Object> vo,StringBuilder reqStringBuilder) throws UnsupportedEncodingException {
		Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
		String baseUrl = configMap.get("cloudcc_base_url");
		String reqUrl = new StringBuilder(baseUrl).append("/servyou/orgService/orgInit").toString();
		String accessKeyId = configMap.get("cloudcc_access_id");
		reqStringBuilder.append(reqUrl);
		String password = configMap.get("cloudcc_access_password");
		String orgName = vo.get("OrgName").toString();
		String orgtaxNum = vo.get("OrgTaxNum").toString();
		UrlParams urlParams = new UrlParams();
		urlParams.setVersion(VERSION);
		// Each request gets a fresh timestamp, formatted in GMT+08:00, and a random UUID nonce.
		urlParams.setTimeStamp(DateFormatUtils.format(new Date(), DATE_PATTERN, TimeZone.getTimeZone("GMT+08:00")));
		urlParams.setSignatureNonce(UUID.randomUUID().toString());
		urlParams.setAccessKeyID(accessKeyId);
		buildSignature(urlParams,password, reqStringBuilder);
	}

	/**
	 * 结果返回处理 并update 申报纪录
	 * @param responseMap
	 * @param
	 * @param key
	 * @return
	 */
	private static ApiResult dealResponse(Map<String,Object> responseMap,Map<String,Object> vo,String key) throws InterruptedException {
		ApiResult apiResult=new ApiResult();
		if (responseMap!=null) {
			// String.valueOf lets both a string "200" and an Integer 200 match.
			if("200".equals(String.valueOf(responseMap.get("Code")))) {
				// 更新储存表
				DynamicObject[] orgtaxnums = BusinessDataServiceHelper.load(TSATE_DECLARE_SHINFO,"id,org,orgtaxnum,orgid", new QFilter[] { new QFilter("orgtaxnum", "=", vo.get("OrgTaxNum").toString())});
				DynamicObject dy = null;
				if (orgtaxnums != null && orgtaxnums.length > 0) {
					dy = orgtaxnums[0];
				} else {
					dy = BusinessDataServiceHelper.newDynamicObject(TSATE_DECLARE_SHINFO);
					dy.set("id", DB.genLongId(TSATE_DECLARE_SHINFO));
				}

				dy.set("org", vo.get("OrgName"));
				dy.set("orgtaxnum", vo.get("OrgTaxNum"));
				// Assumes a successful reply carries orgId, and that value is kept as the remote
				// org reference.
				dy.set("orgid", responseMap.get("orgId").toString());
				SaveServiceHelper.save(new DynamicObject[]{dy});
				update_record("2", vo, responseMap.get("Message").toString());
				apiResult = CustomApiResult.dealResponse(null, responseMap.get("Message").toString(), "3", true);

			} else  {
				StringBuilder sb = new StringBuilder();
				sb.append(responseMap.get("Message").toString()).append(",").append(ResManager.loadKDString("同步失败,", "ShSyncTask_4", "taxc-tsate-mservice"));
				sb.append(ResManager.loadKDString("纳税人识别号：", "ShSyncTask_6", "taxc-tsate-mservice"));
				sb.append(vo.get("OrgTaxNum"));
				update_record("3", vo, sb.toString());

				String message = ResManager.loadKDString("下发任务返回为空", "ShSyncTask_5", "taxc-tsate-mservice");
				apiResult = CustomApiResult.dealResponse(null, message, "3", false);
			}
		}
		return apiResult;
	}


	private static void update_record(String type,Map<String,Object> vo,String message) {
			//更新申报纪录,动态码
			DynamicObject[] load = BusinessDataServiceHelper.load("tsate_declare_record", DECLARE_RECORD_CS, new QFilter[] {new QFilter("org", "=", Long.valueOf(vo.get("OrgId").toString())).and("executetype", "=", "TBSH")},"createtime desc");
			load[0].set("executestatus", type);
			load[0].set("org",vo.get("OrgId"));
			// The log is attached before the save so that the deallog set by uploadLog is saved
			// with it.
			uploadLog(new StringBuilder(message), load[0]);
			SaveServiceHelper.save(new DynamicObject[] {load[0]});

			// The org's dynsh row gets the same status code as the declare record.
			DynamicObject ogs = BusinessDataServiceHelper.loadSingle("tsate_declare_dynsh",DECLARE_DYNSH,new QFilter[] {new QFilter("org","=",Long.valueOf(vo.get("OrgId").toString()))});
			ogs.set("status",type);
			SaveServiceHelper.save(new DynamicObject[] {ogs});
	}

	private static void buildSignature(UrlParams urlParams, String passWord, StringBuilder url) throws UnsupportedEncodingException {
		// The signature is computed over the parameters before the signature is set, so it does
		// not sign itself. The secret is the MD5 of the configured password.
		String urlParam = HttpUtils.buildUrlParams(urlParams);
		String accessKeySecret = Md5Utils.getEncode(passWord.getBytes("UTF-8"));
		String signature = Md5Utils.getSignature(urlParam.getBytes("UTF-8"), accessKeySecret.getBytes("UTF-8"));
		urlParams.setSignature(signature);
		// The parameters are rebuilt to include the signature, then appended to the base URL in
		// the shared builder.
		url.append("?").append(HttpUtils.buildUrlParams(urlParams));
	}

	private static void uploadLog(StringBuilder log, DynamicObject dynamicObject) {
		try(InputStream is = new ByteArrayInputStream(log.toString().getBytes(StandardCharsets.UTF_8))) {
			String billNo = dynamicObject.getString("id");
			// The upload happens only when the record has a non-blank id. The file is stored at
			// /taxc/tsate/msg/<id>.txt and deallog is set to "FILE:" plus the returned URL.
			if(org.apache.commons.lang3.StringUtils.isNotBlank(billNo)) {
				TsateDeclareRecordBusiness.setLogDetail(dynamicObject, log);
				String storePath = "/taxc/tsate/msg/" + dynamicObject.getString("id");
				String url = FileUploadUtils.upload(storePath + ".txt", dynamicObject.getString("id") + ".txt", is);
				dynamicObject.set("deallog", "FILE:" + url);
			}

		} catch (IOException e) {
			logger.error(e.getMessage());
		}
	}
}
