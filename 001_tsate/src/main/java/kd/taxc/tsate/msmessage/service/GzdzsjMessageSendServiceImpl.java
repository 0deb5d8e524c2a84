/*
 * Implements the Guangzhou electronic tax bureau declaration channel. sendMessage and refresh both
 * pick a GzsjDeclareService subclass by form type and log in first. Login stores the session id,
 * djxh and application id on the request vo, and only then is declare or getTaskResult called,
 * which read those values back. Every outcome, exceptions included, goes through dealDeclareResult
 * to write the declaration status and, for refresh, the request-id record. Payment, verify,
 * screenshot and voucher download only mark the task failed through unsupported.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.ext.aisino.beans.IdentityData;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.config.ConnectConfigService;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 广州电子税局渠道：登录取得会话（sessionId、登记序号 djxh、应用 applicationId）后，
 * 按申报表类型交给 GzsjDeclareFor* 服务申报、查询申报结果；缴款、验证、截图与凭证下载税局未提供接口
 */
public class GzdzsjMessageSendServiceImpl implements MessageSendService {

    private static Log logger = LogFactory.getLog(GzdzsjMessageSendServiceImpl.class);

    private static final String DECLARESTATUS = "declarestatus";

    /** 广州电子税局应用id（tsate_param_setting） */
    private static final String KEY_APPID = "gzdzsj_appid";

    @Override
    public ApiResult sendMessage(SBMessageBaseVo vo) {
        // Collects the taxpayer-prefixed message for the status record; dealDeclareResult fills
        // it.
        StringBuilder failedLog = new StringBuilder();
        ApiResult result;
        try {
            GzsjDeclareService service = getService(vo);
            // An unsupported form type yields a failed result, so the success check below never
            // reaches a call on the null service.
            result = service == null ? unsupportedType(vo) : login(vo, service);
            if (result.getSuccess()) {
                result = service.declare(vo);
            }
        } catch (Exception e) {
            logger.error("gzdzsj申报异常：" + ExceptionUtil.toString(e));
            // Any exception, including a KDBizException for a missing base URL, becomes a failed
            // result with code "3", so the status is still written as declarefailed.
            result = CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        // requestObj is null here because a fresh declaration has no request-id record to update.
        dealDeclareResult(vo, result, null, failedLog);
        return result;
    }

    @Override
    public ApiResult refresh(SBMessageBaseVo vo) {
        StringBuilder failedLog = new StringBuilder();
        // Only the directdeclare task name is refreshed; any other name is marked failed without
        // contacting the tax bureau.
        if (!"directdeclare".equals(vo.getName())) {
            return unsupported(vo, null);
        }
        // Looks up the stored request-id record for this taxpayer, form type and tax period.
        DynamicObject requestObj = ConnectConfigService.getRequestId(vo.getNsrsbh(), vo.getType(), vo.getSkssqq(),
                vo.getSkssqz(), "1");
        // With no stored request id there is nothing to query. This returns a success with code
        // "1", skips dealDeclareResult and leaves the declaration status untouched.
        if (requestObj == null) {
            logger.info("gzdzsj无申报流水号，暂不查询申报结果" + vo.getNsrsbh());
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("无申报请求记录",
                    "GzdzsjMessageSendServiceImpl_0", "taxc-tsate-mservice", new Object[0]), "1", true);
        }
        ApiResult result;
        try {
            GzsjDeclareService service = getService(vo);
            result = service == null ? unsupportedType(vo) : login(vo, service);
            if (result.getSuccess()) {
                // getTaskResult needs the session fields that login has just written onto vo, so
                // login must come first.
                result = service.getTaskResult(vo, requestObj.getString("requestid"));
            }
        } catch (Exception e) {
            logger.error("gzdzsj查询申报结果异常：" + ExceptionUtil.toString(e));
            result = CustomApiResult.dealResponse(null, e.getMessage(), "3", false);
        }
        // Passing requestObj lets a final outcome also update the request-id record.
        dealDeclareResult(vo, result, requestObj, failedLog);
        return result;
    }

    @Override
    public ApiResult paymentRequest(SBMessageBaseVo vo) {
        // Payment is the only unsupported action that also writes a status field, "paystatus", as
        // payfailed.
        return unsupported(vo, "paystatus");
    }

    @Override
    public ApiResult verify(SBMessageBaseVo vo) {
        return unsupported(vo, null);
    }

    @Override
    public ApiResult screenshot(SBMessageBaseVo vo) {
        return unsupported(vo, null);
    }

    @Override
    public ApiResult downloadVoucher(SBMessageBaseVo vo) {
        return unsupported(vo, null);
    }

    /**
     * 申报表类型对应的申报服务
     */
    private static GzsjDeclareService getService(SBMessageBaseVo vo) {
        // Compares by reference against three form types; any other result of valueOfCode gives
        // null.
        DeclareTypeEnum type = DeclareTypeEnum.valueOfCode(vo.getType());
        if (type == DeclareTypeEnum.ZZSYBNSR) {
            return new GzsjDeclareForZzsybnsrService();
        } else if (type == DeclareTypeEnum.ZZSXGMNSR) {
            return new GzsjDeclareForZzsxgmService();
        } else if (type == DeclareTypeEnum.QYSDSJB) {
            return new GzsjDeclareForQysdsjbService();
        }
        return null;
    }

    /**
     * 以申报属性配置中的办税人身份登录电子税局，会话信息写入请求信息
     */
    @SuppressWarnings("unchecked")
    private static ApiResult login(SBMessageBaseVo vo, GzsjDeclareService service) {
        // Identity credentials come from the declaration-attribute configuration. Without them,
        // login fails with code "3" before any remote call.
        IdentityData identityData = ConnectConfigService.queryIdentityData(vo);
        if (identityData == null) {
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("未配置通道验证信息",
                    "GzdzsjMessageSendServiceImpl_1", "taxc-tsate-mservice", new Object[0]), "3", false);
        }
        // The value is sent as read and also stored on vo for the later calls.
        String applicationId = CommonInfoUtil.getCommonConfigInfo().get(KEY_APPID);
        Map<String, Object> loginMap = new HashMap<>(8);
        loginMap.put("username", identityData.getUsername());
        loginMap.put("password", identityData.getPassword());
        loginMap.put("xm", identityData.getTaxmanName());
        loginMap.put("sfzjhm", identityData.getTaxmanSfz());
        loginMap.put("sjhm", identityData.getTelephoneNum());
        Map<String, Object> headMap = new HashMap<>(4);
        headMap.put("nsrsbh", vo.getNsrsbh());
        Map<String, Object> bodyMap = new HashMap<>(8);
        bodyMap.put("nsrsbh", vo.getNsrsbh());
        bodyMap.put("applicationId", applicationId);
        bodyMap.put("serviceId", "GD.DL.DZSWJCZ.dl");
        bodyMap.put("version", GzsjDeclareService.VERSION);
        // The login map is serialized to JSON, encoded as UTF-8 and Base64-encoded into the inner
        // body; the outer body carries the routing fields as plain values.
        bodyMap.put("body", Base64.getEncoder().encodeToString(JsonUtil.toJson(loginMap).getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("head", headMap);
        paramMap.put("body", bodyMap);
        // Goes through the integration dispatcher with API code ex_gztax_vat. On success,
        // invokeService has already replaced data with the parsed "result" map.
        RequestResult requestResult = service.invokeService(service.dealInputParams(paramMap, "ex_gztax_vat"),
                "v1/dzswj/csxj/dl/dzswjcz/dl");
        String failMessage = ResManager.loadKDString("登录广州电子税局失败：", "GzdzsjMessageSendServiceImpl_2",
                "taxc-tsate-mservice", new Object[0]);
        // Transport-level check: errorCode must be "0000" and the parsed data must be present. The
        // failure text appends the returned message when a result exists.
        if (requestResult == null || !"0000".equals(requestResult.getErrorCode()) || requestResult.getData() == null) {
            return CustomApiResult.dealResponse(null, failMessage + (requestResult == null ? "" : requestResult.getMessage()),
                    "3", false);
        }
        Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) ((Map<String, Object>) requestResult.getData())
                .get("body"), Map.class);
        // Business-level check on the nested JSON body. String.valueOf lets rtnCode match whether
        // it arrives as the number 0 or the text "0".
        if (bodyResultMap == null || !"0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
            return CustomApiResult.dealResponse(null, failMessage + (bodyResultMap == null ? "" : bodyResultMap.get("rtnMessage")),
                    "3", false);
        }
        // The inner body is Base64 of UTF-8 JSON that holds the session; for example, a decoded
        // {"sessionId":"s1","djxh":"d1"} sets those two values on vo.
        JSONObject session = JSONObject.parseObject(new String(Base64.getDecoder().decode((String) bodyResultMap.get("body")),
                StandardCharsets.UTF_8));
        vo.setSessionId(session.getString("sessionId"));
        vo.setDjxh(session.getString("djxh"));
        vo.setApplicationId(applicationId);
        return CustomApiResult.dealResponse(null, null, "4", true);
    }

    /**
     * 回写申报结果：成功为已申报，处理中保持申报中，其余为申报失败
     */
    private static void dealDeclareResult(SBMessageBaseVo vo, ApiResult result, DynamicObject requestObj,
                                          StringBuilder failedLog) {
        // Only a non-blank message is recorded, prefixed by the localized taxpayer-id label filled
        // with vo's nsrsbh.
        if (StringUtils.isNotBlank(result.getMessage())) {
            failedLog.append(String.format(ResManager.loadKDString("纳税人识别号：%s", "GzdzsjMessageSendServiceImpl_3",
                    "taxc-tsate-mservice", new Object[0]), vo.getNsrsbh())).append(result.getMessage());
        }
        String code = result.getErrorCode();
        // A successful result with code "1" or "2" counts as still in progress. Nothing is
        // written, so a later refresh can settle it.
        if (result.getSuccess() && ("2".equals(code) || "1".equals(code))) {
            return;
        }
        // Only success with code "4" counts as declared. For example, a successful result with
        // code "3", or any failure, writes declarefailed with status "3".
        boolean success = result.getSuccess() && "4".equals(code);
        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), DECLARESTATUS,
                success ? "declared" : "declarefailed", success ? "2" : "3", failedLog);
        // Only refresh supplies a record. Its row gets the result data as JSON and the same "2" or
        // "3" status.
        if (requestObj != null) {
            ConnectConfigService.updateStatusInfo(requestObj.getLong("id"), JSONObject.toJSONString(result.getData()),
                    success ? "2" : "3");
        }
    }

    private static ApiResult unsupportedType(SBMessageBaseVo vo) {
        // The failure message ends with the raw form-type code, so the log shows which type was
        // rejected.
        return CustomApiResult.dealResponse(null, ResManager.loadKDString("广州电子税局暂不支持该申报表类型：",
                "GzdzsjMessageSendServiceImpl_4", "taxc-tsate-mservice", new Object[0]) + vo.getType(), "3", false);
    }

    /**
     * 税局未提供的操作：任务记录（缴款时同时回写缴款状态）置为失败
     */
    private static ApiResult unsupported(SBMessageBaseVo vo, String updateType) {
        ApiResult result = MessageSendService.unsupported(vo);
        StringBuilder failedLog = new StringBuilder(result.getMessage());
        // The business id must be all digits before it is used for the status update. For example,
        // "1024" writes payfailed, while a null or non-numeric id falls back to marking the task
        // record (vo id) "3" when that id exists.
        if (updateType != null && vo.getBusinessId() != null && vo.getBusinessId().matches("\\d+")) {
            DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), updateType,
                    "payfailed", "3", failedLog);
        } else if (vo.getId() != null) {
            DirectDeclareLogUtils.updateStatus(vo.getId(), "3", failedLog);
        }
        return result;
    }
}
