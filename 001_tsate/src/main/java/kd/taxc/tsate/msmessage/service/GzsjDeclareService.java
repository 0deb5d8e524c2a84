/*
 * Base class for Guangzhou declaration services. Subclasses supply the opening-data fetch, the
 * declaration and the result query, and this class provides the transport they share.
 * dealInputParams wraps a {head, body} request with the integration API code. invokeService posts
 * it through the tdm MicroServiceApiDispatcher to a URL built from the configured base address and
 * unwraps the reply. qyhjxx reads the session id, djxh and application id, which a login must
 * already have set on the vo; buildRequestId stores the transaction serial number for later result
 * queries.
 */
package kd.taxc.tsate.msmessage.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.gxdzsj.GxsjMessageSendServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 广州电子税局申报服务基类：各申报表类型实现期初获取、申报与申报结果查询，
 * 本类提供经集成云（taxc/tdm/MicroServiceApiDispatcher）调用税局接口、企业缓缴信息查询与请求流水号记录
 */
public abstract class GzsjDeclareService {

    private static Log logger = LogFactory.getLog(GzsjDeclareService.class);

    /** 广州电子税局接口地址（tsate_param_setting） */
    private static final String KEY_BASE_URL = "gzdzsj_base_url";

    /** 接口版本 */
    protected static final String VERSION = "1.0.4.23";

    /** 调用成功的返回码 */
    private static final String SUCCESS_CODE = "0000";

    /**
     * 获取期初数据
     */
    public abstract ApiResult getQcData(SBMessageBaseVo vo);

    /**
     * 申报
     */
    public abstract ApiResult declare(SBMessageBaseVo vo);

    /**
     * 查询申报结果
     *
     * @param requestId 申报交易流水号
     */
    public abstract ApiResult getTaskResult(SBMessageBaseVo vo, String requestId);

    /**
     * 组装集成云入参
     *
     * @param paramMap 请求报文 {head, body}
     * @param code     集成云接口编码
     * @return 集成云入参
     */
    protected Map<String, Object> dealInputParams(Map<String, Object> paramMap, String code) {
        // caller and enableSingleApiNumber are fixed; only the request map and the API code vary
        // between calls.
        Map<String, Object> inputParams = new HashMap<>(8);
        inputParams.put("inputParams", paramMap);
        inputParams.put("apiNumber", code);
        inputParams.put("caller", "taxc-tsate");
        inputParams.put("enableSingleApiNumber", true);
        return inputParams;
    }

    /**
     * 调用税局接口
     *
     * @param inputParams 集成云入参
     * @param path        接口路径
     * @return 调用结果，成功时 errorCode 为 0000，data 为税局返回的报文（Map：head、body）
     */
    @SuppressWarnings("unchecked")
    protected RequestResult invokeService(Map<String, Object> inputParams, String path) {
        // Read on each call; a blank value stops the call with KDBizException before anything is
        // sent.
        String baseUrl = CommonInfoUtil.getCommonConfigInfo().get(KEY_BASE_URL);
        if (StringUtils.isBlank(baseUrl)) {
            throw new KDBizException(ResManager.loadKDString("未配置广州电子税局接口地址：", "GzsjDeclareService_0",
                    "taxc-tsate-mservice", new Object[0]) + KEY_BASE_URL);
        }
        Map<String, Object> requestMapping = new HashMap<>(8);
        // A single trailing slash on the base address is dropped before joining; for example,
        // "host/" plus "v1/a" gives "host/v1/a".
        requestMapping.put("url", StringUtils.removeEnd(baseUrl, "/") + "/" + path);
        requestMapping.put("method", "post");
        requestMapping.put("headers", new HashMap<>(2));
        requestMapping.put("cookies", new HashMap<>(2));
        requestMapping.put("charset", StandardCharsets.UTF_8.name());
        // A copy is made so that requestMapping is added without altering the caller's map.
        Map<String, Object> request = new HashMap<>(inputParams);
        request.put("requestMapping", requestMapping);
        // The whole request is sent as one JSON string, and the reply is a JSON string of
        // RequestResult.
        String response = (String) DispatchServiceHelper.invokeBizService("taxc", "tdm", "MicroServiceApiDispatcher",
                "executeTaxService", new Object[]{SerializationUtils.toJsonString(request)});
        RequestResult result = SerializationUtils.fromJsonString(response, RequestResult.class);
        // On success, the dispatcher's data map holds the tax bureau reply as JSON text under
        // "result". It is parsed into a map so callers read head and body directly, and a missing
        // result leaves data null, which callers treat as failure.
        if (result != null && SUCCESS_CODE.equals(result.getErrorCode()) && result.getData() instanceof Map) {
            Object body = ((Map<String, Object>) result.getData()).get("result");
            result.setData(body == null ? null : JsonUtil.fromJson(String.valueOf(body), Map.class));
        } else {
            // Failures are only logged; the unconverted result is returned and callers decide what
            // to do with it.
            logger.error("广州电子税局接口调用失败 " + path + "：" + response);
        }
        return result;
    }

    /**
     * 查询企业缓缴信息
     *
     * @return 成功时 data 为缓缴信息报文（JSON 文本，含 zzyxwqyhj）
     */
    @SuppressWarnings("unchecked")
    protected ApiResult qyhjxx(SBMessageBaseVo vo) {
        try {
            Map<String, Object> headMap = new HashMap<>(4);
            headMap.put("nsrsbh", vo.getNsrsbh());
            // sessionId goes in both head and body; both values come from the login step.
            headMap.put("sessionId", vo.getSessionId());
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.ZZS.DZSWJCX.qyhjxx");
            bodyMap.put("version", VERSION);
            Map<String, Object> paramMap = new HashMap<>(4);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);
            RequestResult requestResult = invokeService(dealInputParams(paramMap, "ex_gztax_vat"),
                    "v1/dzswj/csxj/sb/zzs/dzswjcx/qyhjxx");
            // A dispatcher failure, or missing parsed data, gives a fixed failure message with
            // code "3".
            if (requestResult == null || !SUCCESS_CODE.equals(requestResult.getErrorCode()) || requestResult.getData() == null) {
                return CustomApiResult.dealResponse(null, ResManager.loadKDString("调用获取缓缴信息接口失败",
                        "GzsjDeclareService_1", "taxc-tsate-mservice", new Object[0]), "3", false);
            }
            Map<String, Object> responseMap = (Map<String, Object>) requestResult.getData();
            Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
            if (bodyResultMap != null && "0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                // The inner body is Base64 of UTF-8 text. The decoded text is returned unparsed as
                // data, with rtnMessage as the message and code "4".
                String data = new String(Base64.getDecoder().decode((String) bodyResultMap.get("body")), StandardCharsets.UTF_8);
                return CustomApiResult.dealResponse(data, (String) bodyResultMap.get("rtnMessage"), "4", true);
            }
            String message = bodyResultMap == null ? null : String.valueOf(bodyResultMap.get("rtnMessage"));
            return CustomApiResult.dealResponse(null, message, "3", false);
        } catch (Exception e) {
            // Any exception, for example a KDBizException for a missing base URL or a malformed
            // Base64 body, becomes a failed result instead of propagating.
            logger.error("获取缓缴信息异常：" + e);
            return CustomApiResult.dealResponse(null, ResManager.loadKDString("获取缓缴信息异常：", "GzsjDeclareService_2",
                    "taxc-tsate-mservice", new Object[0]) + e.getMessage(), "3", false);
        }
    }

    /**
     * 记录申报交易流水号（tsate_declare_status_info），供申报结果查询
     */
    protected void buildRequestId(String jylsh, SBMessageBaseVo vo) {
        // Delegates to the static helper in GxsjMessageSendServiceImpl.
        GxsjMessageSendServiceImpl.buildRequestId(jylsh, vo);
    }
}
