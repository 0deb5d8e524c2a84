/*
 * Sends one taxpayer's requests to a remote reporting service's HTTP API. It registers or updates
 * the company, issues declare, payment, void and identification tasks, sets up forced declarations
 * and fetches tax-certificate links. Each public method builds a parameter map from the
 * SBMessageBaseVo (plus IdentityData for company calls), reads the base URL and appCode from
 * CommonInfoUtil.getCommonConfigInfo, sends the request through YzfRequest and wraps the reply
 * with CustomApiResult.dealResponse. Result codes follow one scheme: "1" issued, "2" processing,
 * "3" failed, "4" done. Task calls start polling through dealResponse and queryTaskStatus only
 * after the service accepts the task, and each public method catches its own exceptions and
 * returns them as a failed result.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.yzf.YzfMessageSendConstant;
import kd.taxc.tsate.common.enums.yzf.YzfdlfsMappingEnums;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbpzMessageVo;
import kd.taxc.tsate.msmessage.enums.yzf.YzfdlsfMappingEnums;
import kd.taxc.tsate.msmessage.service.yzf.YzfRequest;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Has only static methods and one static logger, so nothing is kept between calls except what
 * dealAreaCode writes back onto the vo; each request method builds its own header and parameter
 * maps.
 */
public class YzfDirectDeclareService {
    
    /**
     * Shared by all methods; the company calls log their request through toLogJson, while the
     * certificate calls log the parameter JSON directly, and that map has no credential keys.
     */
    private static Log logger = LogFactory.getLog(YzfDirectDeclareService.class);

    /**
     * 新增企业接口
     */
    public static ApiResult addCompany(IdentityData identityData, SBMessageBaseVo vo) {

        // Registers the company: builds the map from vo and identityData, POSTs it as JSON to
        // /open/api/user/company/add and returns success "4" with the service's qyid as data, or
        // failure "3" with the service or exception message.
        ApiResult apiResult;
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);

            paramMap.put("qymc", vo.getOrgName());// 企业名称
            paramMap.put("nsrzgdm", "001");// 纳税人资格代码 001一般纳税人
            // The area id is looked up in the xzqh map by declaration area; an unmapped area
            // leaves a null value under this key.
            paramMap.put("xzqhid", YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq())); // 地区
            // Login type and dlsf are translated through the mapping enums; gsjbrlx is added only
            // when dlsf is not empty.
            paramMap.put("gsdlfs", YzfdlfsMappingEnums.getDlfsByCode(identityData.getLoginType())); // 代理方式
            paramMap.put("nsrsbh", vo.getNsrsbh()); // 纳税人识别号
            if (EmptyCheckUtils.isNotEmpty(identityData.getDlsf())) {
                paramMap.put("gsjbrlx", YzfdlsfMappingEnums.getDlsfByCode(identityData.getDlsf())); // 经办人类型
            }

            // The tax office name is optional: it is added only when the org is set and its
            // tctb_tax_main record gives a non-null taxoffice.
            DynamicObject taxoffice = getTaxoffice(vo);
            if (taxoffice != null) {
                paramMap.put("gszgswjg", taxoffice.getString("name")); // 主管税务机关
            }

            paramMap.put("generalMode", true); // 通用模式
            paramMap.put("gsbdsjh", identityData.getTelephoneNum()); // 绑定手机号
            paramMap.put("gsclientyhm", identityData.getTaxmanName()); // 客户端用户名
            paramMap.put("gsclientmm", identityData.getTaxmanPwd()); // 客户端密码
            // gsclientmm, gscadlmm, gsdlmm and smdlmm are the keys toLogJson strips before
            // logging, so any new secret key added here must also be removed there.
            paramMap.put("gscadlmm", identityData.getCapassword());
            // 电子税务局用户名
            paramMap.put("gsdlyhm", identityData.getUsername());
            // 电子税务局登录密码
            paramMap.put("gsdlmm", identityData.getPassword());
            // 身份证号
            paramMap.put("gssfzh", identityData.getUsername());

            paramMap.put("gszjlx", "1");
            // 手机端用户名、密码
            paramMap.put("smdlmm", identityData.getTaxmanPwd());
            paramMap.put("smdlyhm", identityData.getTaxmanName());



            // A null base URL makes the StringBuilder constructor throw, and the catch below turns
            // that into a failure result.
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/user/company/add").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // Logs a copy without the credential keys; paramMap itself, which is sent next, still
            // contains them.
            logger.info("请求参数={}", toLogJson(paramMap));
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            logger.info("nsrsbh = {} 接口返回值={}", vo.getNsrsbh(), response);

            // A blank reply returns failure "3" at once; a reply that parses to null gets the same
            // message in the branch below.
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("新增企业接口返回为空", "YzfDirectDeclareService_0",
                        "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            Map<String, Object> responseMap =
                (Map<String, Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("新增企业接口返回为空", "YzfDirectDeclareService_0",
                    "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // String.valueOf makes a numeric 0 and a string "0" both count as success; on
                // success the qyid inside result becomes the returned data.
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(((Map)responseMap.get("result")).get("qyid"),
                        String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                String.format(ResManager.loadKDString("新增企业处理异常, %s", "YzfDirectDeclareService_1",
                    "taxc-tsate-mservice"), e.getMessage());
            // The exception text is logged first, then the full trace from ExceptionUtil.
            logger.error("新增企业处理异常：" + e);
            logger.error(ExceptionUtil.toString(e));
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;

    }

    /**
     * 修改企业信息
     */
    public static ApiResult modifyCompany(SBMessageBaseVo vo, IdentityData identityData) {
        // Updates an existing registration: the same map as addCompany plus qyid from
        // vo.getQybdid, POSTed to /open/api/user/company/modify. Success returns "4" with no data,
        // so the caller's stored qyid is not replaced.
        ApiResult apiResult;
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);

            // qyid names the registration to change; it is the same vo field the task calls send
            // as the company id.
            paramMap.put("qyid",vo.getQybdid());
            paramMap.put("qymc", vo.getOrgName());// 企业名称
            paramMap.put("nsrzgdm", "001");// 纳税人资格代码 001 一般纳税人 002 小规模纳税人
            paramMap.put("xzqhid", YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq())); // 地区
            paramMap.put("gsdlfs", YzfdlfsMappingEnums.getDlfsByCode(identityData.getLoginType())); // 代理方式
            paramMap.put("nsrsbh", vo.getNsrsbh()); // 纳税人识别号
            if (EmptyCheckUtils.isNotEmpty(identityData.getDlsf())) {
                paramMap.put("gsjbrlx", YzfdlsfMappingEnums.getDlsfByCode(identityData.getDlsf())); // 经办人类型
            }

            DynamicObject taxoffice = getTaxoffice(vo);
            if (taxoffice != null) {
                paramMap.put("gszgswjg", taxoffice.getString("name")); // 主管税务机关
            }

            paramMap.put("generalMode", true); // 通用模式
            paramMap.put("gsbdsjh", identityData.getTelephoneNum()); // 绑定手机号
            paramMap.put("gsclientyhm", identityData.getTaxmanName()); // 客户端用户名
            paramMap.put("gsclientmm", identityData.getTaxmanPwd()); // 客户端密码
            paramMap.put("gscadlmm", identityData.getCapassword());
            // 电子税务局用户名
            paramMap.put("gsdlyhm", identityData.getUsername());
            // 电子税务局登录密码
            paramMap.put("gsdlmm", identityData.getPassword());
            // 身份证号
            paramMap.put("gssfzh", identityData.getUsername());

            paramMap.put("gszjlx", "1");
            // 手机端用户名、密码
            paramMap.put("smdlmm", identityData.getTaxmanPwd());
            paramMap.put("smdlyhm", identityData.getTaxmanName());

            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/user/company/modify").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            logger.info("请求参数={}", toLogJson(paramMap));
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            logger.info("nsrsbh = {} 接口返回值={}", vo.getNsrsbh(),
                response);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("修改企业接口返回为空", "YzfDirectDeclareService_13",
                        "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("修改企业接口返回为空", "YzfDirectDeclareService_13",
                    "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // Uses the same String.valueOf check as addCompany, so a numeric 0 or a string "0"
                // both count as success.
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                    String.format(ResManager.loadKDString("修改企业处理异常, %s", "YzfDirectDeclareService_14",
                        "taxc-tsate-mservice"), e.getMessage());
            logger.error("修改企业处理异常：" + e);
            logger.error(ExceptionUtil.toString(e));
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 申报
     */
    public static ApiResult declare(SBMessageBaseVo vo) {
        // Sends the collected declaration: MessageService.collectionData builds the body and the
        // detail log stores it under vo.getId(). The period and tax-limit codes go in the URL
        // query. Once the service answers with code "0", the task is polled as type "5" through
        // dealResponse and the last polled status is returned.
        ApiResult apiResult;

        try {
            // 采集申报数据
            MessageSend send =  new MessageSend();
            // These fields tell collectionData which message type, business record, area node and
            // supplier to collect for; it is called with a null second argument and the taxpayer
            // id.
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getBusinessType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.YZF.getName());
            String reqContent = MessageService.collectionData(send, null, vo.getNsrsbh());
            // 保存明细日志
            DirectDeclareLogUtils.dealDetailLog(new StringBuilder(reqContent), vo.getId());
            Map<String, Object> paramMap = new HashMap<>(16);
            // The key is qyId here, while the other task calls send qyid; the service receives the
            // keys exactly as written.
            paramMap.put("qyId", vo.getQybdid()); // 企业编号
            // Year and month both come from the period end date skssqz; skssqq only feeds the
            // tax-limit code.
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz())); // 所属年度
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz())); // 所属期间
            paramMap.put("version", "version3");
            // getTaxLimit derives the period code from the start and end dates; a period it does
            // not recognise sends an empty string.
            paramMap.put("nsqxdm", getTaxLimit(vo.getSkssqq(), vo.getSkssqz()));
            String urlParam = buildUrlParams(paramMap);
            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/declare").append("?").append(urlParam).toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // The POST body is the collected content itself; paramMap travels only in the query
            // string.
            String response = YzfRequest.doPost(url, httpHeader, reqContent);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "YzfDirectDeclareService_2",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("下发申报任务返回为空", "YzfDirectDeclareService_2",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // The raw value is compared without String.valueOf, so only a parsed value equal
                // to the String "0" counts as accepted.
                if ("0".equals(responseMap.get("code"))) {
                    // 下发成功 开始查询返回状态
                    apiResult = dealResponse(vo, "5");
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                    String.format(ResManager.loadKDString("申报处理异常, %s", "YzfDirectDeclareService_3",
                        "taxc-tsate-mservice"), e.getMessage());
            // Only the formatted message is logged here, not the stack trace.
            logger.error("申报处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 任务下发后查询并重试获取处理结果
     */
    private static ApiResult dealResponse(SBMessageBaseVo vo, String type) throws Exception {

        // Polls the task status for the given type. The first query decides what happens: a
        // failure, a finished task, or any code other than "1" or "2" is returned at once;
        // otherwise the loop queries again.
        ApiResult apiResult = queryTaskStatus(vo, type);

        // 任务下发成功 1任务已下发 2处理中
        if (apiResult.getSuccess() && ("1".equals(apiResult.getErrorCode()) || "2".equals(apiResult.getErrorCode()))) {
            logger.info("任务已下发+" + apiResult.getErrorCode() + "重试开始");
            // 重试
            boolean isCompleted = false;
            // Worked count: times runs 1, 2, 3, 4, and the check times <= 3 ends the loop after
            // the fourth pass. That makes at most four more queries, five in all, sent back to
            // back with no pause in this method. A task still at "1" or "2" after that is returned
            // as it stands.
            int times = 0;
            do {
                times++;
                // Each pass overwrites apiResult, so only the latest query result is returned.
                apiResult = queryTaskStatus(vo, type);
                // 接口失败或处理结束（3处理失败、4处理成功）时停止
                if (!apiResult.getSuccess() || "3".equals(apiResult.getErrorCode()) || "4".equals(apiResult.getErrorCode())) {
                    isCompleted = true;
                }
            } while (!isCompleted && times <= 3);
            return apiResult;
        }
        return apiResult;
    }

    /**
     * 扣款
     */
    public static ApiResult pay(SBMessageBaseVo vo) {
        // Issues a payment task: a JSON body with company, declaration name, period, bank details,
        // period code and the amount ybtse is POSTed to /open/api/report/task/payment. An accepted
        // task is polled as type "8", and while the service reports processing, queryTaskStatus
        // marks the pay status as paying.
        ApiResult apiResult = new ApiResult();

        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid());// 企业编号
            // The declaration name is looked up by business type; an unmapped type puts a null
            // value here.
            paramMap.put("sbbmc",
                YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType())); // 申报表名称
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz())); // 所属年度
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz())); // 所属期间
            // Adds xyh and yhzh from the org's tax main record, or only a localized default-bank
            // text for yhzh when no bank row is found.
            dealBankInfo(vo, paramMap);

            paramMap.put("nsqxdm", getTaxLimit(vo.getSkssqq(), vo.getSkssqz()));
            paramMap.put("money", vo.getYbtse());

            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/payment").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // Unlike declare, every parameter, the period included, goes in the JSON body.
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发扣款任务返回为空", "YzfDirectDeclareService_4",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("下发扣款任务返回为空", "YzfDirectDeclareService_4",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // Same raw comparison as declare: the parsed code must equal the String "0" for
                // polling to start.
                if ("0".equals(responseMap.get("code"))) {
                    // 下发成功 开始查询返回状态
                    apiResult = dealResponse(vo, "8");
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message = String.format(ResManager.loadKDString("扣款处理异常, %s", "YzfDirectDeclareService_5", "taxc-tsate-mservice"),
                e.getMessage());
            logger.error("扣款处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Fills the bank agreement number xyh and account yhzh from the entryentity rows of the org's
     * tctb_tax_main record. The first row flagged taxacct wins, and if none is flagged the first
     * row is used. With no org, no record or no rows, only yhzh is set, to the localized
     * default-bank text, and xyh is left out.
     */
    private static void dealBankInfo(SBMessageBaseVo vo, Map<String, Object> paramMap) {
        if (EmptyCheckUtils.isNotEmpty(vo.getOrg())) {
            DynamicObject d = BusinessDataServiceHelper.loadSingle("tctb_tax_main",
                    "entryentity.tripleaggrement,entryentity.bankacct,entryentity.taxacct",
                    new QFilter[] {new QFilter("orgid", "=", Long.valueOf(vo.getOrg()))});
            if (null != d) {
                DynamicObjectCollection objs = d.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(objs)) {
                    Optional<DynamicObject>
                    optional = objs.stream().filter(obj -> obj.getBoolean("taxacct")).findFirst();
                    if (optional.isPresent()) {
                        paramMap.put("xyh", optional.get().getString("tripleaggrement"));
                        paramMap.put("yhzh", optional.get().getString("bankacct"));
                    } else {
                        paramMap.put("xyh", objs.get(0).getString("tripleaggrement"));
                        paramMap.put("yhzh", objs.get(0).getString("bankacct"));
                    }

                } else {
                    paramMap.put("yhzh",
                        ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice"));
                }

            } else {
                paramMap.put("yhzh", ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice"));
            }
        } else {
            paramMap.put("yhzh", ResManager.loadKDString("默认银行", "YzfDirectDeclareService_12", "taxc-tsate-mservice"));
        }
    }

    /**
     * Loads only id and taxoffice from the org's tctb_tax_main record and returns the taxoffice
     * reference. Returns null when the org is empty or no record matches; callers check for null
     * before reading the name.
     */
    private static DynamicObject getTaxoffice(SBMessageBaseVo vo) {
        if (EmptyCheckUtils.isNotEmpty(vo.getOrg())) {
            DynamicObject taxMain = BusinessDataServiceHelper.loadSingle("tctb_tax_main", "id,taxoffice",
                    new QFilter[] {new QFilter("orgid", "=", Long.valueOf(vo.getOrg()))});
            if (null != taxMain) {
                return taxMain.getDynamicObject("taxoffice");
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 新增完税证明任务
     */
    public static ApiResult addCertificateTask(SBMessageBaseVo vo, IdentityData identityData) {
        // Requests a tax-certificate task by POSTing period, voucher subtype, period code,
        // declaration name and area code as JSON to addCertificateTask. When the task is accepted,
        // the certificate links are fetched once through getCertificateTaskUrls, without the retry
        // loop the other tasks use. Dates and codes are read through the vo's key-based getters.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid());
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ))); // 所属年度
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ))); // 所属期间
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER); // 申报表代码
            // A combined fcscztdsys declaration is narrowed by the taxtype parameter to fcs or
            // cztdsys, so the name lookup finds the single tax. Any other taxtype leaves
            // fcscztdsys unchanged.
            if ("fcscztdsys".equals(declareType)) {
                String taxcode = (String)vo.getParams().get("taxtype");
                if (DeclareTaxType.FCS.getBaseTaxCode().equals(taxcode)) {
                    declareType = "fcs"; // 申报表代码
                } else if (DeclareTaxType.CZTDSYS.getBaseTaxCode().equals(taxcode)) {
                    declareType = "cztdsys"; // 申报表代码
                }
            }

            paramMap.put("subType", vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE));
            String nsqxdm = getTaxLimit(vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));// 纳税期限代码
            paramMap.put("nsqxdm", nsqxdm);
            paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(declareType)); // 申报表名称

            // May write a fallback sbdq onto vo before computing areaCode, so this call changes
            // the vo.
            dealAreaCode(vo, paramMap);// 处理地区属性

            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/addCertificateTask").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);
            // These lines log the full parameter JSON; this map carries no credential keys.
            logger.info("yzf申报凭证下载请求任务开始"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求任务参数"+JsonUtil.toJson(paramMap));
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            logger.info("yzf申报凭证下载请求任务结束"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求任务返回"+response);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发完税任务返回为空", "YzfDirectDeclareService_6",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("下发完税任务返回为空", "YzfDirectDeclareService_6", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // The parsed code must equal the String "0" before the certificate links are
                // fetched.
                if ("0".equals(responseMap.get("code"))) {
                    // 下发成功 开始查询返回状态
                    apiResult = dealCertificateTaskResponse(vo);
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                String.format(ResManager.loadKDString("新增完税任务处理异常：%s", "YzfDirectDeclareService_7",
                    "taxc-tsate-mservice"), e.getMessage());
            logger.error("新增完税任务处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 获取完税凭证结果
     */
    public static ApiResult getCertificateTaskUrls(SBMessageBaseVo vo) {
        // Fetches certificate links with a GET to getCertificateTaskUrls, sending the same fields
        // as addCertificateTask in the query string. getCertificateTaskStatus maps the reply code
        // to "4", "2" or "3" and keeps the result list as JSON data. If the reply parses to null,
        // the empty ApiResult created here is returned.
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid());
            paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ))); // 所属年度
            paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getDate(SbpzMessageVo.Key.SKSSQZ))); // 所属期间
            // The raw type number is used for the name lookup; the fcscztdsys split done in
            // addCertificateTask is not applied here.
            String declareType = vo.getString(SbpzMessageVo.Key.TYPENUMBER); // 申报表代码

            paramMap.put("subType", vo.getString(SbpzMessageVo.Key.VOUCHER_TYPE));
            String nsqxdm = getTaxLimit(vo.getDate(SbpzMessageVo.Key.SKSSQQ), vo.getDate(SbpzMessageVo.Key.SKSSQZ));// 纳税期限代码
            paramMap.put("nsqxdm", nsqxdm);
            paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(declareType)); // 申报表名称

            dealAreaCode(vo, paramMap);// 处理地区属性

            String urlParam = buildUrlParams(paramMap);
            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/getCertificateTaskUrls").append("?").append(urlParam).toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            logger.info("yzf申报凭证下载查询任务结果开始"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载请求查询任务结参数"+JsonUtil.toJson(paramMap));
            // The map is both encoded into the URL and handed to doGet; what doGet does with it is
            // up to YzfRequest.
            String response = YzfRequest.doGet(url, httpHeader, paramMap);
            logger.info("yzf申报凭证下载查询任务结果结束"+vo.getNsrsbh());
            logger.info("yzf申报凭证下载查询任务结果返回"+response);

            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询完税任务状态返回为空", "YzfDirectDeclareService_8",
                        "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            Map<String, Object>  responseMap = (Map<String, Object>) JsonUtil.fromJson(response, Map.class);
            if (responseMap != null) {
                apiResult = getCertificateTaskStatus(responseMap);
            }
        } catch (Exception e) {
            String message =
                String.format(ResManager.loadKDString("获取完税凭证处理异常, %s", "YzfDirectDeclareService_9",
                    "taxc-tsate-mservice"), e.getMessage());
            logger.error("获取完税凭证处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 完税凭证下载
     */
    private static ApiResult dealCertificateTaskResponse(SBMessageBaseVo vo) throws Exception {
    	// A single lookup of the links with no polling, so the result can still carry "2" if the
    	// service reports the task as in progress.
    	ApiResult apiResult = getCertificateTaskUrls(vo);
        return apiResult;
    }

    /**
     * 查询任务状态
     */
    public static ApiResult queryTaskStatus(SBMessageBaseVo vo, String type) {

        // Queries one task's status with a GET to /open/api/report/task/query and maps the reply
        // through getTaskStatus into the "1" to "4" scheme. When the mapped status is "2", declare
        // tasks ("5") set declarestatus to declaring and payment tasks ("8") set paystatus to
        // paying through DirectDeclareLogUtils, with the service message attached. Other task
        // types only log.
        ApiResult apiResult = new ApiResult();

        // Declared outside the try so the catch can log a raw reply that failed to parse.
        String response = null;
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid()); // 企业编号

            // Without a period end date, the current year and month are sent instead.
            if (vo.getSkssqz() != null) {
                paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz())); // 所属年度
                paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz())); // 所属期间
            } else {
                paramMap.put("kjnd", DateUtils.getYearOfDate(new Date())); // 所属年度
                paramMap.put("kjqj", DateUtils.getMonthOfDate(new Date())); // 所属期间
            }
            // sbbmc is left out only when the business type is empty; a non-empty but unmapped
            // type sends a null name.
            if (EmptyCheckUtils.isNotEmpty(vo.getBusinessType())) {
                paramMap.put("sbbmc", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType())); // 申报表名称
            }
            paramMap.put("type", type); // 任务类型：2-鉴定信息 5-申报 8-扣款 11-作废
            String urlParam = buildUrlParams(paramMap);
            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            // The query string already holds every parameter; buildUrlParams does the encoding.
            String url = new StringBuilder(baseUrl).append("/open/api/report/task/query").append("?").append(urlParam).toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            response = YzfRequest.doGet(url, httpHeader, paramMap);
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("查询任务状态返回为空", "YzfDirectDeclareService_10",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            // A reply that parses to null returns the empty ApiResult created at the top.
            if (responseMap != null) {
                apiResult = getTaskStatus(responseMap, type);
                // The check reads the mapped code, so "2" here means the service reported its raw
                // status 1, processing.
                if (kd.bos.dataentity.utils.StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("yzf处理中" + JsonUtil.toJson(apiResult));
                    StringBuilder msg = new StringBuilder();
                    if (kd.bos.util.StringUtils.isNotEmpty(apiResult.getMessage())) {
                        msg.append(apiResult.getMessage());
                    }
                    if ("5".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                "declarestatus", "declaring", "1",
                                    msg);
                    } else if ("8".equals(type)) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(),
                                "paystatus", "paying", "1",
                                    msg);
                    }
                }
            }
        } catch (Exception e) {
            String message =
                    String.format(ResManager.loadKDString("获取结果处理异常, %s", "YzfDirectDeclareService_11",
                        "taxc-tsate-mservice"), e.getMessage());
            // The raw reply is logged only when the failure happened after the GET returned.
            logger.error("处理异常：" + e);
            if (response != null) {
                logger.error("查询结果：" + response);
            }
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 申报表作废
     */
    public static ApiResult undo(SBMessageBaseVo vo) {
        // Issues a void task with qyid, period and declaration name as JSON, and on acceptance
        // polls it as type "11". No status row is updated while it is processing, because
        // queryTaskStatus updates only types "5" and "8".
        ApiResult apiResult= new ApiResult();
        try {
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid());// 企业编号
            paramMap.put("kjnd",DateUtils.getYearOfDate(vo.getSkssqz())); //所属年度
            paramMap.put("kjqj",DateUtils.getMonthOfDate(vo.getSkssqz())); //所属期间
            paramMap.put("sbbmc",YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType())); // 申报表名称
            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            // The void request names no task type; "11" is used only when polling.
            String url = new StringBuilder(baseUrl).append("/open/api/report/task/undo").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));

            if (StringUtils.isBlank(response)) {
                String message =
                    ResManager.loadKDString("下发作废任务返回为空", "YzfDirectDeclareService_17",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message =
                    ResManager.loadKDString("下发作废任务返回为空", "YzfDirectDeclareService_17",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // The parsed code must equal the String "0" before polling starts.
                if ("0".equals(responseMap.get("code"))) {
                    // 下发成功 开始查询返回状态
                    apiResult = dealResponse(vo, "11");
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message = String.format(
                ResManager.loadKDString("漏报检查处理异常, %s", "YzfDirectDeclareService_16",
                    "taxc-tsate-mservice"), e.getMessage());
            logger.error("下发作废任务处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Sets up forced declarations: one map per force code, each with the same company, period,
     * period code, declaration name and optional two-character areaCode, POSTed together as a JSON
     * array to addSbQzsbBean. With no force codes it returns an empty ApiResult without calling
     * the service. Success gives "4" and a rejection "3", and no polling follows.
     */
    public static ApiResult addSbQzsbBean(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();

        try {
            List<Map<String, Object>> paramMaps = new ArrayList<>();
            // Double negative: returns early when the force-code list is null or empty.
            if(!CollectionUtils.isNotEmpty(vo.getForceCodes())) {
                return apiResult;
            }
            for (String forceCode : vo.getForceCodes()) {
                // A new map for each force code; the entries differ only in forceCode.
                Map<String, Object> paramMap = new HashMap<String, Object>(16);
                paramMap.put("qymc", vo.getOrgName());// 企业名称
                paramMap.put("qyId", vo.getQybdid()); // 企业编号
                paramMap.put("kjnd", DateUtils.getYearOfDate(vo.getSkssqz())); // 所属年度
                paramMap.put("kjqj", DateUtils.getMonthOfDate(vo.getSkssqz())); // 所属期间
                paramMap.put("forceCode", forceCode);
                paramMap.put("nsqxdm", getTaxLimit(vo.getSkssqq(), vo.getSkssqz()));
                paramMap.put("sbbname", YzfMessageSendConstant.getTaxTypeMap().get(vo.getBusinessType()));// 申报表名称

                // 处理地区代码
                String areaCode = (String) YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq());// 行政区划代码
                if (StringUtils.isNotBlank(areaCode)) {
                    paramMap.put("areaCode", areaCode.substring(0, 2));
                }
                paramMaps.add(paramMap);
            }

            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/addSbQzsbBean").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            // The body is a JSON array, unlike the single-object bodies of the other POST calls.
            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMaps));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("强制申报配置接口返回为空",
                    "YzfDirectDeclareService_21",
                        "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }
            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("强制申报配置接口返回为空",
                    "YzfDirectDeclareService_21",
                        "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // String.valueOf accepts a numeric or string 0 here, as in addCompany.
                if ("0".equals(String.valueOf(responseMap.get("code")))) {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "4", true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                String.format(ResManager.loadKDString("新增企业处理异常, %s", "YzfDirectDeclareService_1",
                    "taxc-tsate-mservice"), e.getMessage());
            logger.error("新增企业处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;

    }

    /**
     * Issues a task for the company's identification data for the current year and month, and once
     * the service accepts it, polls it as type "2" through dealResponse.
     */
    public static ApiResult addJdxxTask(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();

        try {
            // 下发
            Map<String, Object> paramMap = new HashMap<String, Object>(16);
            paramMap.put("qyid", vo.getQybdid()); // 企业编号
            // The period is taken from the current date, whatever period the vo holds;
            // queryTaskStatus uses the current date only when vo has no skssqz.
            paramMap.put("kjnd", DateUtils.getYearOfDate(new Date())); // 所属年度
            paramMap.put("kjqj", DateUtils.getMonthOfDate(new Date())); // 所属期间

            // 配置信息
            Map<String, String> configMap = CommonInfoUtil.getCommonConfigInfo();
            String appCode = configMap.get("yzf_app_Code");
            String baseUrl = configMap.get("yzf_base_url");

            String url = new StringBuilder(baseUrl).append("/open/api/report/task/addJdxxTask").toString();
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("appCode", appCode);

            String response = YzfRequest.doPost(url, httpHeader, JsonUtil.toJson(paramMap));
            if (StringUtils.isBlank(response)) {
                String message = ResManager.loadKDString("下发企业鉴定信息任务返回为空",
                    "YzfDirectDeclareService_22",
                        "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

            Map<String, Object> responseMap = (Map<String,Object>)JsonUtil.fromJson(response, Map.class);
            if (responseMap == null) {
                String message = ResManager.loadKDString("下发企业鉴定信息任务返回为空",
                    "YzfDirectDeclareService_22",
                    "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            } else {
                // The parsed code must equal the String "0" before polling starts.
                if ("0".equals(responseMap.get("code"))) {
                    // 下发成功 开始查询返回状态
                    apiResult = dealResponse(vo, "2");
                } else {
                    apiResult = CustomApiResult.dealResponse(null,
                        String.valueOf(responseMap.get("message")), "3", false);
                }
            }
        } catch (Exception e) {
            String message =
                String.format(ResManager.loadKDString("企业鉴定信息任务处理异常, %s",
                    "YzfDirectDeclareService_23",
                        "taxc-tsate-mservice"), e.getMessage());
            logger.error("下发企业鉴定信息任务处理异常：" + e);
            logger.error(message);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * 去除密码字段后转为日志用的JSON
     */
    private static String toLogJson(Map<String, Object> paramMap) {
        // Works on a copy, so the map still sent to the service keeps every key; only the four
        // password keys are removed, and user names and phone number stay in the log.
        Map<String, Object> logMap = new HashMap<>(paramMap);
        logMap.remove("gsclientmm");
        logMap.remove("gscadlmm");
        logMap.remove("gsdlmm");
        logMap.remove("smdlmm");
        return JsonUtil.toJson(logMap);
    }

    /**
     * 参数拼接
     */
    private static String buildUrlParams(Map<String, Object> paramMap) {
        // Joins entries as key=value pairs separated by '&', URL-encoding each value in UTF-8 and
        // leaving keys unchanged. Order follows the map's iteration, which for a HashMap is not
        // insertion order. Example: qyid=abc and type=5 give qyid=abc&type=5 or the reverse; a
        // null value is sent as the text null and a space becomes '+'.
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Object>>
            iterator = paramMap.entrySet().iterator();
        Map.Entry<String, Object> item;
        while (iterator.hasNext()) {
            item = iterator.next();
            // 值按 UTF-8 编码（申报表名称为中文）
            try {
                stringBuilder.append(item.getKey()).append('=').append(URLEncoder.encode(String.valueOf(item.getValue()), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch exists only to handle the
                // checked exception.
                throw new IllegalStateException(e);
            }
            // Adds '&' only between pairs, so an empty map produces an empty string.
            if (iterator.hasNext()) {
                stringBuilder.append('&');
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 解析返回任务报文
     */
    private static ApiResult getTaskStatus(Map<String, Object> responseMap, String type) {
        // Turns a task-query reply into an ApiResult. A code other than "0" gives failure "3" with
        // the reply message. Otherwise the first non-null key of result.status is the service
        // status, and its value is appended to result.message. Mapping: 3 or 0 become failure "3",
        // 2 becomes done "4", 1 becomes processing "2", and 4 or blank become issued "1".
        ApiResult apiResult = new ApiResult();
        if (!StringUtils.equals("0", String.valueOf(responseMap.get("code")))) {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), "3", false);
        } else {
            // A result that is not a map throws ClassCastException, which ends up in
            // queryTaskStatus's catch as failure "3".
            Map<String, Object> result = (Map<String, Object>)responseMap.get("result");
            // If result or result.status is missing, the empty ApiResult from the start is
            // returned.
            if(result != null){
                Map<String, Object> statusMap = (Map<String, Object>)result.get("status");
                if(statusMap != null){
                    // 获取状态信息
                    String status = null;
                    // String.valueOf turns a missing message into the text null, which is swapped
                    // for one space before the status text is appended. Example: no message and
                    // status {"1":"working"} give message " working" and code "2".
                    String message = String.valueOf(result.get("message"));
                    boolean isSuccess = true;
                    for(Map.Entry<String, Object> entry : statusMap.entrySet()){
                        status = entry.getKey();
                        // Only the first entry with a non-null key is read, then the loop breaks.
                        // An empty status map leaves status null, which counts as blank and maps
                        // to "1".
                        if(status == null){
                            continue;
                        }
                        if(message == null || "null".equals(message)){
                            message =" ";
                        }
                        // The status text is appended with no separator, and "<br/>" tags are then
                        // stripped from the whole message.
                        message += entry.getValue().toString();
                        message = message.replace("<br/>", "");
                        break;
                    }
                    // A status value outside 0 to 4 passes through unchanged and still counts as
                    // success.
                    if("3".equals(status) || "0".equals(status)){ // 处理失败
                        isSuccess = false;
                        status = "3";
                    } else if("2".equals(status)){ // 处理完成
                        status = "4";
                    } else if("1".equals(status)){ // 处理中
                        status = "2";
                    }  else if("4".equals(status) || StringUtils.isBlank(status)){ // 任务已下发
                        status = "1";
                    }
                    // The whole result map is serialised with fastjson as the data, so callers get
                    // the full status payload.
                    apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(result),
                            message, status, isSuccess);
                    return apiResult;

                }
            }
        }
        return apiResult;
    }

    /**
     * 解析完税凭证报文
     */
    private static ApiResult getCertificateTaskStatus(Map<String, Object> responseMap) {
        // Maps the top-level reply code directly: 0 becomes done "4", 1 processing "2", and
        // anything else, including a missing code read as null, failure "3". When result is
        // present, it is serialised back to JSON as the data.
        ApiResult apiResult;
        String status = String.valueOf(responseMap.get("code"));
        boolean isSuccess = true;
        if("0".equals(status)){
            status =  "4";
        } else if("1".equals(status)){
            status =  "2";
        } else{
            isSuccess = false;
            status = "3";
        }

        if (responseMap.get("result") != null) {
            List<Map<String, Object>> result = (List<Map<String, Object>>) responseMap.get("result");
            apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(result),
                    String.valueOf(responseMap.get("message")), status, isSuccess);
        } else {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("message")), status, isSuccess);
        }
        return apiResult;
    }

    /**
     * Translates DateUtils' period kind into the service's nsqxdm code: month 1, season 2,
     * halfyear 3, year 4, single 5. Any other kind, null included, gives an empty string.
     */
    private static String getTaxLimit(Date skssqq, Date skssqz) {
        String taxLimit = DateUtils.getTaxLimit(skssqq, skssqz);
        if ("season".equals(taxLimit)) {
            return "2";
        } else if ("year".equals(taxLimit)) {

            return "4";
        } else if ("month".equals(taxLimit)) {

            return "1";
        } else if ("single".equals(taxLimit)) {

            return "5";
        } else if ("halfyear".equals(taxLimit)) {
            return "3";
        }
        return "";

    }


    /**
     * 处理地区属性
     */
    private static void dealAreaCode(SBMessageBaseVo vo, Map<String, Object> paramMap) {

        // Adds a two-character areaCode from the xzqh map. If sbdq is empty or the text null, it
        // is first replaced by the xzqh found for the taxpayer id, and that value is written back
        // onto vo so later calls see it.
        String sbdq = vo.getSbdq();
        // 主数据获取不到，取兜底
        if (kd.bos.util.StringUtils.isEmpty(sbdq) || "null".equals(sbdq)) {
            String nsrsbh = vo.getNsrsbh();
            if (nsrsbh != null) {
                DynamicObject obj = CommonInfoUtil.getAreaInfoByNsrsbh(nsrsbh);
                if (obj != null) {
                    sbdq = obj.getString("xzqh");
                    vo.setSbdq(sbdq);
                }
            }
        }

        // Reads vo.getSbdq, which holds the fallback when one was found. Only the first two
        // characters are sent, so a mapped value abcdef sends ab; an unmapped or blank value
        // leaves areaCode out.
        String areaCode = (String) YzfMessageSendConstant.getXzqhMap().get(vo.getSbdq());
        if (StringUtils.isNotBlank(areaCode)) {
            paramMap.put("areaCode", areaCode.substring(0, 2));
        }

    }

}
