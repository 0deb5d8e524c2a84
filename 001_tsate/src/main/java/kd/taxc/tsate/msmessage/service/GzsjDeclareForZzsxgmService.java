/*
 * Builds and sends the three requests of one declaration with a remote tax service: fetching
 * opening data, submitting the declaration and polling its result. Each request wraps a head map
 * and a body map whose inner payload is Base64 of UTF-8 text, and goes through the inherited
 * dealInputParams and invokeService with the same service key. declare drives the flow: hold
 * information from qyhjxx, then opening data, then the report from MessageService, then the
 * submit, whose reply dealResponse handles by sleeping and polling getTaskResult. Result codes
 * used are "3" for failure, "2" for in progress, "4" for done and "001" for caught exceptions in
 * declare and getTaskResult.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.common.constant.RequestResult;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.gzdzsj.GzdzsjMessageSendConstant;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;
import kd.taxc.tsate.msxml.util.XmlTJsonUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 广州地方税务局
 */
public class GzsjDeclareForZzsxgmService extends GzsjDeclareService {
    private static Log logger = LogFactory.getLog(GzsjDeclareService.class);

    /**
     * Fetches opening data for the period in vo; the payload is JSON asking for XML, with sbny
     * formatted as yyyyMM from the period end, so six digits: the year followed by a two-digit
     * month.
     */
    @Override
    public ApiResult getQcData(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            //组装HEAD
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());
            //组装BODY
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.XGM.DZSWJCX.qcsjhq");
            bodyMap.put("version", "1.0.4.23");
            //获取期初请求body 并base64转码
            Map<String, Object> subBodyMap = new HashMap<>(16);
            subBodyMap.put("nsqxDm", "06");
            subBodyMap.put("type", "XML");
            subBodyMap.put("sbny", DateUtils.format(vo.getSkssqz(),"yyyyMM"));
            // The payload goes into body as Base64 of its UTF-8 JSON text; the reply's inner body
            // is decoded the same way below.
            bodyMap.put("body", Base64.encodeBase64String(JsonUtil.toJson(subBodyMap).getBytes(StandardCharsets.UTF_8)));
            //组装paramMap
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);
            //处理服务参数
            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            //获取期初接口返回
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/xgm/dzswjcx/qcsjhq");
            // A null result or any transport error code other than "0000" stops here with failure
            // code "3", before the reply body is read.
            if (resultResult == null ||
                    (!"0000".equals(resultResult.getErrorCode()))) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsxgmService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //得到成功信息，取其中数据
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                // The outer body is itself a JSON string; its rtnCode decides success, and
                // String.valueOf makes a numeric 0 and a text "0" compare the same.
                Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                if ("0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                    // On success the data is the decoded inner body as UTF-8 text, while message
                    // and code come from the outer response map, not the inner one; declare passes
                    // this data on to dealQcData.
                    apiResult = CustomApiResult.dealResponse(new String(Base64.decodeBase64((String) bodyResultMap.get("body")), StandardCharsets.UTF_8), (String) responseMap.get("rtnMessage"), String.valueOf(responseMap.get("code")), true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, (String) bodyResultMap.get("rtnMessage"), String.valueOf(bodyResultMap.get("rtnCode")), false);
                }
            } else {
                String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForZzsxgmService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            // Any exception, including a failed cast or JSON parse of the reply, becomes failure
            // code "3" here rather than propagating.
            logger.error("获取期初数异常："+e);
            String message = ResManager.loadKDString("获取期初数异常", "GzsjDeclareForZzsxgmService_2", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Submits the declaration; the steps run in this order because the hold information and the
     * opening-data codes both feed the request that is sent. A failed precondition returns code
     * "3", while an unexpected exception returns "001".
     */
    @Override
    public ApiResult declare(SBMessageBaseVo vo)  {
        // 组装返回值
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());
            //组装BODY
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.XGM.DZSWJCZ.sbbbc");
            bodyMap.put("version", "1.0.4.23");
            //获取申报接口必要的参数paramerMap
            Map<String, Object> paramerMap = new HashMap<>(16);
            // 调用企业缓缴信息接口
            ApiResult qyhjxxReslut = qyhjxx(vo);
            // A null or unsuccessful hold-information result aborts before the opening data is
            // even requested.
            if (qyhjxxReslut == null || !qyhjxxReslut.getSuccess()) {
                String message = ResManager.loadKDString("调用获取缓缴信息接口失败", "GzsjDeclareForZzsxgmService_3", "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }

            // Attaches a paramerMap entry to bodyMap only when the hold data is non-empty;
            // otherwise the body is sent without it.
            dealQyhjxx(bodyMap, paramerMap, qyhjxxReslut);

            // 调用获取期初数据接口
            ApiResult qcDataResult = getQcData(vo);
            if (qcDataResult == null || !qcDataResult.getSuccess()) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsxgmService_0", "taxc-tsate-mservice");
                return CustomApiResult.dealResponse(null, message, "3", false);
            }
            //获取期初数据成功，取其中的期初征收品目信息
            Object qcData = qcDataResult.getData();
            // Turns the opening-data text into a map of zsxm_ keys plus erromsg, which
            // collectionData uses when building the report.
            Map<String, String> zspmMap = dealQcData(qcData);
            //企业缓缴信息接口和期初信息接口提供数据
            //获取申报集合数据
            MessageSend send = new MessageSend();
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getType());
            send.setNsrType(vo.getType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.GZDZSJ.getName());
            // The report text built here is what gets logged and then Base64-encoded as the body;
            // the send object marks it as a declare message for this supplier and carries vo's
            // type and sbdq.
            String reqContent = MessageService.collectionData(send, zspmMap, vo.getDjxh(), vo.getNsrsbh());
            // 记录申报明细
            StringBuilder detailLog = new StringBuilder();
            // 组装申报数据
            detailLog.append(reqContent);
            // The raw report text is recorded against vo's id before sending, so the detail log
            // exists even if the submit call fails.
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            //进入body
            bodyMap.put("body", Base64.encodeBase64String(reqContent.getBytes(StandardCharsets.UTF_8)));
            //组装paramMap
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);
            //处理服务参数
            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            //获取申报接口返回
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/xgm/dzswjcz/sbbbc");
            // Same transport check as for the opening data: null or a code other than "0000" gives
            // failure code "3".
            if (resultResult == null || (!"0000".equals(resultResult.getErrorCode()))) {
                String message = ResManager.loadKDString("调用申报接口失败", "GzsjDeclareForZzsxgmService_4", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //得到成功信息，取其中数据
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                // dealResponse can block for several minutes because it sleeps between polls of
                // the task result.
                Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                //申报结果处理
                apiResult = dealResponse(bodyResultMap, vo);

            } else {
                String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForZzsxgmService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            // Exceptions from any step above, including those thrown out of dealResponse, end here
            // with code "001".
            logger.error("申报处理异常："+e);
            String message = ResManager.loadKDString("申报处理异常", "GzsjDeclareForZzsxgmService_5", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Queries the outcome of a submitted task by its serial number requestId, sent as the JYLSH
     * field of a small JSON payload. The reply is classified by dealTaskStatus; an in-progress
     * result also updates the stored status, and any unsuccessful result gets the serial number
     * appended to its message.
     */
    @Override
    public ApiResult getTaskResult(SBMessageBaseVo vo, String requestId) {
        ApiResult apiResult;
        try {
            //组装HEAD
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());
            //组装BODY
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.ZZS.DZSWJCX.sbjgxxhq");
            bodyMap.put("version", "1.0.4.23");
            //获取申报结果接口body 并base64转码
            Map<String, String> data = new HashMap<>(2);
            data.put("JYLSH", requestId);
            bodyMap.put("body", Base64.encodeBase64String(JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8)));
            //组装paramMap
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);
            //处理服务参数
            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            //获取结果接口返回
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/zzs/dzswjcx/sbjgxxhq");
            if (resultResult == null ||
                    (!"0000".equals(resultResult.getErrorCode()))) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsxgmService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            //得到成功信息，取其中数据
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                // dealTaskStatus returns code "2" both for a feedback code in the wait list and
                // for an inner rtnCode of "9".
                apiResult = dealTaskStatus(responseMap);
                //处理中，将数据更新为处理中状态
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("gzdzsj处理中" + JsonUtil.toJson(apiResult));
                    // Only the names "directdeclare" and "fastpay" trigger an update, writing
                    // declaring or paying respectively with an empty backup buffer; any other name
                    // leaves the stored status unchanged.
                    if ("directdeclare".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", new StringBuilder());
                    } else if ("fastpay".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", new StringBuilder());
                    }
                }
            } else {
                String message = ResManager.loadKDString("获取申报结果为空", "GzsjDeclareForZzsxgmService_6", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            logger.error("获取申报结果异常："+e);
            String message = ResManager.loadKDString("获取申报结果异常", "GzsjDeclareForZzsxgmService_7", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        // 失败时在消息后追加税局流水号
        if(!apiResult.getSuccess()){
            StringBuilder sb = new StringBuilder();
            if(apiResult.getMessage()!=null){
                sb.append(apiResult.getMessage());
            }
            sb.append("(").append(ResManager.loadKDString("税局流水号","GzsjDeclareForZzsxgmService_9","taxc-tsate-mservice")).append(requestId).append(")");
            apiResult.setMessage(sb.toString());
        }
        return apiResult;
    }

    /**
     * Handles the submit reply: on rtnCode "0" the Base64 XML body is converted to JSON, the
     * serial number JYLSH is read from SBFKXX, an immediate refusal is checked, then the serial
     * number is stored and the task result is polled. Any other rtnCode or an empty conversion
     * gives code "3" with the reply's rtnMessage.
     */
    private ApiResult dealResponse(Map<String, Object > responseMap, SBMessageBaseVo vo) throws Exception {
        ApiResult apiResult;
        if (responseMap != null){
            if ("0".equals(String.valueOf(responseMap.get("rtnCode")))) {
                byte[] bb = Base64.decodeBase64((String) responseMap.get("body"));
                //xml转json的String
                String jsonData = XmlTJsonUtil.xml2JSONString(new String(bb,StandardCharsets.UTF_8));
                // If SBFKXX is absent, reading the serial number throws outside the inner try, so
                // the exception leaves this method and reaches declare's handler.
                if (EmptyCheckUtils.isNotEmpty(jsonData)){
                    //获取body对象
                    JSONObject body = JSONObject.parseObject(jsonData);
                    //获取交易流水号
                    String jylsh = body.getJSONObject("SBFKXX").getString("JYLSH");

                    //判断是否小规模申报错误信息
                    try {
                        // Only the first SBFK entry is checked; FKDM "-1" means the submit was
                        // refused at once, and the result is returned without storing the serial
                        // number or polling.
                        String erroCode = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKDM");
                        if ("-1".equals(erroCode)) {
                            String erroMsg = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKXX");
                            // A refusal whose text contains the localized already-declared phrase
                            // counts as done, success with code "4"; any other refusal is failure
                            // code "3".
                            if(erroMsg !=null && erroMsg.contains(ResManager.loadKDString("您已经申报成功","GzsjDeclareForZzsxgmService_10","taxc-tsate-mservice"))){
                                return CustomApiResult.dealResponse(null, erroMsg, "4", true);
                            }else {
                                return CustomApiResult.dealResponse(null, erroMsg, "3", false);
                            }
                        }
                    }catch (Exception e){
                        // An exception while reading the feedback path, such as a missing SBFK
                        // array, is the normal case for an accepted submit and is only logged at
                        // warn level.
                        logger.warn("交易流水号-"+jylsh+" 广州税局小规模申报结果未发现错误信息（正常）");
                    }

                    //将交易流水号作为业务请求流水号写入响应表
                    buildRequestId(jylsh,vo);

                    //广州地方税局申报任务下发成功后业务
                    Thread.sleep(120000L);

                    // The first poll follows a fixed 120000 ms wait, that is two minutes, after
                    // the serial number is stored through buildRequestId.
                    apiResult = getTaskResult(vo, jylsh);
                    if (apiResult == null) {
                        return apiResult;
                    }
                    // Only a successful in-progress result starts retries; a final success or
                    // failure is returned as is.
                    if (apiResult.getSuccess() && "2".equals(apiResult.getErrorCode())) {
                        logger.info("任务已下发+"+apiResult.getErrorCode()+"重试开始");
                        // 重试次数，仍在申报中则留待刷新时查询
                        int times = 0;
                        boolean isCompleted = false;
                        do {
                            times++;
                            Thread.sleep(120000L);

                            apiResult = getTaskResult(vo, jylsh);
                            // Any unsuccessful result or any code other than "2" ends the loop;
                            // the last result is returned either way.
                            if (!apiResult.getSuccess() || !"2".equals(apiResult.getErrorCode())) {
                                isCompleted = true;
                            }
                        } while (!isCompleted && times <= 3);
                    }

                }else {
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("rtnMessage"), "3", false);
                }


            }else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("rtnMessage"), "3", false);
            }

        }else {
            String message = ResManager.loadKDString("下发任务返回为空", "GzsjDeclareForZzsxgmService_8", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;

    }

    /**
     * Copies three hold fields into paramerMap, all read from the zzyxwqyhj entry of the parsed
     * hold data: hjbz from scsbbz, an empty yxshjzcLy, and lbDm.
     */
    private static void dealQyhjxx(Map<String, Object> bodyMap, Map<String, Object> paramerMap, ApiResult qyhjxxReslut) {
        Object hjxxData = qyhjxxReslut.getData();
        if(EmptyCheckUtils.isNotEmpty(hjxxData)){
            Map<String, Map<String, Object>> hjxxMap  = JsonUtil.fromJson(String.valueOf(hjxxData), Map.class);
            // If the data has no zzyxwqyhj entry this map is null and the reads below throw, which
            // declare turns into code "001".
            Map<String, Object> hjxxBodyMap = hjxxMap.get("zzyxwqyhj");
            paramerMap.put("hjbz",hjxxBodyMap.get("scsbbz"));
            paramerMap.put("yxshjzcLy","");
            paramerMap.put("lbDm",hjxxBodyMap.get("lbDm"));
            //再次添加到bodyMap中
            bodyMap.put("paramerMap", paramerMap);
        }
    }

    /**
     * 处理任务状态
     * @param responseMap
     * @return
     */
    private static ApiResult dealTaskStatus(Map<String, Object> responseMap) {
        // This plain ApiResult is what gets returned when the inner rtnCode is neither "0" nor
        // "9", or when the converted XML is empty.
        ApiResult apiResult = new ApiResult();
        //获取广州调用接口情况
        Map<String, Object> headerMap = (Map<String, Object>) responseMap.get("head");
        // A head errorCode other than "0" is failure code "3", taking the message from the
        // response's top-level errorMsg.
        if (!StringUtils.equals("0", String.valueOf(headerMap.get("errorCode")))) {
            apiResult = CustomApiResult.dealResponse(null,String.valueOf(responseMap.get("errorMsg")), "3",false);
        }else {
            Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
            if ("0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                byte[] bb = Base64.decodeBase64((String) bodyResultMap.get("body"));
                //xml转json的String
                String jsonData = XmlTJsonUtil.xml2JSONString(new String(bb,StandardCharsets.UTF_8));
                if (EmptyCheckUtils.isNotEmpty(jsonData)) {
                    //获取body对象
                    JSONObject body = JSONObject.parseObject(jsonData);
                    // As in dealResponse, only the first SBFK entry decides the outcome.
                    String fkdm = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKDM");
                    String fkxx;
                    String status = null;
                    boolean isSuccess = true;
                    fkxx = ResManager.loadKDString("税局返回：","GzsjDeclareForZzsxgmService_11","taxc-tsate-mservice") + body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKXX");
                    // FKDM is looked up in the fail, success and wait lists of
                    // GzdzsjMessageSendConstant in that order, giving "3" with success false, "4"
                    // or "2"; a code in none of them leaves status null while success stays true.
                    if (Arrays.asList(GzdzsjMessageSendConstant.FAIL_STATUS).contains(fkdm)) {
                        isSuccess = false;
                        //失败
                        status = "3";
                    } else if (Arrays.asList(GzdzsjMessageSendConstant.SUCCESS_STATUS).contains(fkdm)) {
                        //成功
                        status = "4";
                    } else if (Arrays.asList(GzdzsjMessageSendConstant.WAIT_STATUS).contains(fkdm)) {
                        //处理中
                        status = "2";
                    }
                    // The data is the whole converted JSON body, and the message is the feedback
                    // text behind a localized label.
                    apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body), fkxx, status, isSuccess);
                }

            } else if ("9".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                //处理中
                apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(responseMap), String.valueOf(bodyResultMap.get("rtnMessage")), "2", true);
            }
        }
        return apiResult;
    }

    /**
     * Converts the opening-data XML text to JSON and builds a map whose erromsg entry holds
     * QCCGBZMS of the first SBZL entry and whose zsxm_ keys map each zsxmdm to its zspmdm; a
     * repeated zsxmdm keeps the last zspmdm.
     */
    private Map<String, String> dealQcData(final Object qcData) {
        String qcDataJson = XmlTJsonUtil.xml2JSONString(String.valueOf(qcData));
        JSONObject jsonBody = JSONObject.parseObject(qcDataJson);
        Map<String, String> fjsZspmMap = new HashMap<>(16);
        try {
            String erromsg = jsonBody.getJSONObject("HDXX").getJSONArray("SBZL").getJSONObject(0).getString("QCCGBZMS"); //返回标志位 校验说明
            fjsZspmMap.put("erromsg",erromsg);
            JSONArray fjsSbxx = jsonBody.getJSONObject("HDXX").getJSONArray("SBZL").getJSONObject(0).getJSONArray("fjsSbxxGrid").getJSONObject(0).getJSONArray("fjsSbxxGridlb");
            for (Object obj : fjsSbxx) {
                JSONObject jsonObject = (JSONObject) obj;
                // For an entry with zsxmdm A and zspmdm B this puts key zsxm_A with value B.
                fjsZspmMap.put("zsxm_"+jsonObject.getString("zsxmdm"),jsonObject.getString("zspmdm"));
            }
        }catch (Exception e){
            // A missing node anywhere in the path is only logged; the returned map then holds
            // whatever was put before the failure, possibly just erromsg or nothing.
            logger.error("获取期初信息中征收品目信息错误");
        }
        return fjsZspmMap;
    }
}
