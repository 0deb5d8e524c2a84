/*
 * Handles general VAT taxpayer filing against a remote tax service: it fetches a period's opening
 * data, submits a declaration and polls for its result. Each remote call builds the same head map
 * (nsrsbh, sessionId) and a body map (identifiers, serviceId, version), Base64-encodes a UTF-8
 * payload into the body's "body" entry, and passes the request through dealInputParams and
 * invokeService. The reply's data is a map whose "body" is a JSON string, and that JSON's own
 * "body" is more Base64 text. declare runs the steps in a fixed order: deferred-payment info, then
 * opening data, then building and sending the request, then dealResponse, which blocks on
 * two-minute sleeps while polling getTaskResult. Results are ApiResults whose code is "2" for
 * pending, "3" for failure, "4" for success and "001" for a caught exception in declare or
 * getTaskResult.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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

import org.apache.commons.lang3.StringUtils;

public class GzsjDeclareForZzsybnsrService extends GzsjDeclareService {
    /**
     * The logger is created for GzsjDeclareService.class, so entries from this subclass are logged
     * under the parent's category.
     */
    private static Log logger = LogFactory.getLog(GzsjDeclareService.class);

    /**
     * Fetches opening data for the month of skssqz, formatted as yyyyMM into sbny. Success needs
     * both the outer errorCode "0000" and the inner rtnCode "0". The returned data is the decoded
     * inner body text, which declare later hands to dealQcData as XML. On success the message
     * comes from the outer map's rtnMessage and the code from the outer map's "code". Every
     * failure, including exceptions, yields code "3" with success false.
     */
    @Override
    public ApiResult getQcData(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try{
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.YBNSR.DZSWJCX.qcsjhq");
            bodyMap.put("version", "1.0.4.23");

            Map<String, Object> subBodyMap = new HashMap<>(16);
            subBodyMap.put("nsqxDm", "06");
            subBodyMap.put("type", "XML");
            subBodyMap.put("sbny", DateUtils.format(vo.getSkssqz(), "yyyyMM"));

            // The sub-request is serialized as JSON text, then UTF-8 encoded and Base64'd into the
            // body map.
            String xmlRequest = JsonUtil.toJson(subBodyMap);

            bodyMap.put("body", Base64.getEncoder().encodeToString(xmlRequest.getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);

            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/ybnsr/dzswjcx/qcsjhq");
            // A null result or any errorCode other than "0000" returns at once, before the
            // response data is touched.
            if (Objects.isNull(resultResult) || !"0000".equals(resultResult.getErrorCode())) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsybnsrService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();

            if (responseMap != null) {
                String body = (String) responseMap.get("body");
                Map<String, Object> bodyResultMap = JsonUtil.fromJson(body, Map.class);
                // String.valueOf turns a missing rtnCode into "null", so an absent code takes the
                // failure branch instead of throwing.
                if ("0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                    apiResult = CustomApiResult.dealResponse(
                            new String(Base64.getDecoder()
                                    .decode((String) bodyResultMap.get("body")), StandardCharsets.UTF_8),
                            (String) responseMap.get("rtnMessage"), String.valueOf(responseMap.get("code")), true);
                } else {
                    apiResult = CustomApiResult.dealResponse(null, (String) bodyResultMap.get("rtnMessage"),
                            String.valueOf(bodyResultMap.get("rtnCode")), false);
                }
            } else {
                String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForZzsybnsrService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            // Exceptions raised here, such as a ClassCastException from the unchecked casts or an
            // IllegalArgumentException from Base64 decoding, also end as code "3".
            logger.error("获取期初数异常：" + e);
            String message = ResManager.loadKDString("获取期初数异常", "GzsjDeclareForZzsybnsrService_2", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }

        return apiResult;
    }

    /**
     * Steps run in this order because each one feeds the next. The deferred-payment info is
     * attached to bodyMap, the opening data supplies the levy-item map, and both go into the
     * request that is sent. A failed lookup returns code "3". An exception returns "001". Empty
     * opening data returns the default ApiResult created at the top, with no message set.
     */
    @Override
    public ApiResult declare(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());
            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.YBNSR.DZSWJCZ.sbbbc");
            bodyMap.put("version", "1.0.4.23");
            Map<String, Object> paramerMap = new HashMap<>(16);
            // The deferred-payment lookup must succeed first; dealQyhjxx then stores its fields in
            // paramerMap and hangs that map on bodyMap.
            ApiResult qyhjxxReslut = qyhjxx(vo);
            if (qyhjxxReslut == null || !qyhjxxReslut.getSuccess()) {
                String message = ResManager.loadKDString("调用获取缓缴信息接口失败", "GzsjDeclareForZzsybnsrService_3", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            dealQyhjxx(bodyMap, paramerMap, qyhjxxReslut);
            // Opening data is fetched again here through getQcData, so its failure codes and
            // messages apply unchanged.
            ApiResult qcDataResult = getQcData(vo);
            if (qcDataResult == null || !qcDataResult.getSuccess()) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsybnsrService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Object qcData = qcDataResult.getData();
            if (!EmptyCheckUtils.isNotEmpty(qcData)) {
                return apiResult;
            }
            MessageSend send = new MessageSend();
            send.setMsgtype("declare");
            send.setBusinessid(vo.getBusinessId());
            send.setBusinesstype(vo.getType());
            send.setNsrType(vo.getType());
            send.setNodetype(vo.getSbdq());
            send.setSupplier(SupplierEnum.GZDZSJ.getName());

            // Keys have the form "zsxm_" plus the levy item code. The map is empty if the opening
            // data lacked that section.
            Map<String, String> zspmMap = dealQcData(qcData);

            String reqContent = MessageService.collectionData(send, zspmMap, vo.getDjxh(), vo.getNsrsbh());

            // Text between tags is trimmed and quoted '>' is escaped before logging. Because the
            // same string is then Base64-encoded, the detail log holds the exact content sent.
            reqContent = convertFromXml(reqContent);
            StringBuilder detailLog = new StringBuilder();
            detailLog.append(reqContent);
            // The detail log is recorded against vo.getId() before the submission call, so it
            // exists even if the call fails.
            DirectDeclareLogUtils.dealDetailLog(detailLog, vo.getId());
            bodyMap.put("body", Base64.getEncoder().encodeToString(reqContent.getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);

            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/ybnsr/dzswjcz/sbbbc");
            // Same transport check as getQcData: a null result or non-"0000" errorCode returns
            // code "3" without reading data.
            if (Objects.isNull(resultResult) || !"0000".equals(resultResult.getErrorCode())) {
                String message = ResManager.loadKDString("调用申报接口失败", "GzsjDeclareForZzsybnsrService_4", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            logger.info(String.format("gzdzsj declare resonse: %s 纳税人识别号 %s",
                    JsonUtil.toJson(resultResult), vo.getNsrsbh()));
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                String body = (String) responseMap.get("body");
                Map<String, Object> bodyResultMap = JsonUtil.fromJson(body, Map.class);
                // dealResponse can block for several two-minute sleeps before returning, so
                // declare does not return quickly.
                apiResult = dealResponse(bodyResultMap, vo);
                return apiResult;
            } else {
                String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForZzsybnsrService_1", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }

        } catch (Exception e) {
            logger.error("申报处理异常：" + e);
            String message = ResManager.loadKDString("申报处理异常", "GzsjDeclareForZzsybnsrService_5", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Queries the filing result for the transaction serial number passed as requestId, which is
     * sent as JYLSH in the Base64 JSON body. dealTaskStatus maps the reply to a status. A pending
     * result ("2") also writes a declaring or paying status back for the directdeclare and fastpay
     * names; any other name gets no write-back.
     */
    @Override
    public ApiResult getTaskResult(SBMessageBaseVo vo, String requestId) {
        ApiResult apiResult;
        try {
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh", vo.getNsrsbh());
            headMap.put("sessionId", vo.getSessionId());

            Map<String, Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh", vo.getNsrsbh());
            bodyMap.put("sessionId", vo.getSessionId());
            bodyMap.put("djxh", vo.getDjxh());
            bodyMap.put("applicationId", vo.getApplicationId());
            bodyMap.put("serviceId", "GD.SB.ZZS.DZSWJCX.sbjgxxhq");
            bodyMap.put("version", "1.0.4.23");

            Map<String, String> jylshMap = new HashMap<>();
            jylshMap.put("JYLSH", requestId);

            bodyMap.put("body",
                    Base64.getEncoder().encodeToString(JsonUtil.toJson(jylshMap).getBytes(StandardCharsets.UTF_8)));

            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            paramMap.put("body", bodyMap);
            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_vat");
            RequestResult resultResult = invokeService(inputParams, "v1/dzswj/csxj/sb/zzs/dzswjcx/sbjgxxhq");
            // A transport failure here reuses the opening-data failure message key.
            if (Objects.isNull(resultResult) || !"0000".equals(resultResult.getErrorCode())) {
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForZzsybnsrService_0", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                apiResult = dealTaskStatus(responseMap);
                // Only the pending code triggers a write-back; final success or failure is
                // returned without updating the stored status here.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("gzdzsj处理中" + JsonUtil.toJson(apiResult));
                    //回写表体的状态信息
                    if ("directdeclare".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", new StringBuilder());
                    } else if ("fastpay".equals(vo.getName())) {
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", new StringBuilder());
                    }
                }
            } else {
                String message = ResManager.loadKDString("获取申报结果为空", "GzsjDeclareForZzsybnsrService_6", "taxc-tsate-mservice");
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        } catch (Exception e) {
            logger.error("获取申报结果异常：" + e);
            String message = ResManager.loadKDString("获取申报结果异常", "GzsjDeclareForZzsybnsrService_7", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * 处理调用下发任务的返回参数
     */
    private ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo) throws Exception {
        // Interprets the submission reply. rtnCode "0" with a non-empty XML body leads to feedback
        // checks and then polling. A non-"0" rtnCode or empty converted JSON returns code "3" with
        // the reply's rtnMessage, and a null map returns code "3".
        ApiResult apiResult;
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("rtnCode")))) {
                byte[]
                        bb=Base64.getDecoder().decode((String) responseMap.get("body"));
                String jsonData = XmlTJsonUtil.xml2JSONString(new String(bb,StandardCharsets.UTF_8));
                if(EmptyCheckUtils.isNotEmpty(jsonData)){
                    JSONObject body = JSONObject.parseObject(jsonData);
                    // If SBFKXX is missing, this throws out of the method and declare reports
                    // "001".
                    String jylsh = body.getJSONObject("SBFKXX").getString("JYLSH");
                    // Immediate feedback: FKDM "-1" fails with code "3" unless its text contains
                    // the already-declared phrase, which is reported as success with code "4". A
                    // missing SBFK array or entry throws, is caught and logged as the normal case,
                    // and processing continues to polling.
                    try{
                        String erroCode = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKDM");
                        if ("-1".equals(erroCode)){
                            String erroMsg = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKXX");
                            if (erroMsg != null && erroMsg.contains(ResManager.loadKDString("您已经申报成功","GzsjDeclareForZzsybnsrService_9", "taxc-tsate-mservice"))){
                                return CustomApiResult.dealResponse(null, erroMsg, "4", true);
                            }
                            return CustomApiResult.dealResponse(null, erroMsg,"3",false);
                        }
                    }catch (Exception e){
                        logger.error("交易流水号-"+jylsh+" "+"广州税局一般纳税人申报结果未发现错误信息（正常）");
                    }

                    // Runs before the first sleep, so it happens even when every later poll fails.
                    buildRequestId(jylsh, vo);

                    // Waits two minutes (120000 ms) before the first status query, blocking this
                    // thread.
                    Thread.sleep(120000);
                    apiResult = getTaskResult(vo, jylsh);
                    if (apiResult.getSuccess() && "2".equals(apiResult.getErrorCode())) {
                        logger.info("任务已下发+" + apiResult.getErrorCode() + "重试开始");
                        // 重试次数，仍在申报中则留待刷新时查询
                        int times = 0;
                        // Polls only continue while the result is successful with code "2". Trace:
                        // times goes 1, 2, 3, 4, and the condition 4 <= 3 stops the loop, so there
                        // are at most four extra polls. That makes at most five queries and about
                        // ten minutes of sleeping.
                        boolean isCompleted = false;
                        do {
                            times++;
                            Thread.sleep(120000);
                            apiResult = getTaskResult(vo, jylsh);
                            // Any failure or any non-pending code ends polling, and that result is
                            // returned.
                            if (!apiResult.getSuccess() || !"2".equals(apiResult.getErrorCode())) {
                                isCompleted = true;
                            }
                        } while (!isCompleted && times <= 3);
                    }
                }else{
                    apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("rtnMessage"), "3",false);
                }
            } else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("rtnMessage"), "3",false);
            }
        } else {
            String message = ResManager.loadKDString("下发任务返回为空", "GzsjDeclareForZzsybnsrService_8", "taxc-tsate-mservice");
            apiResult = CustomApiResult.dealResponse(null, message, "3",false);
        }
        return apiResult;
    }

    /**
     * Copies scsbbz as hjbz and lbDm from the nested "zzyxwqyhj" map into paramerMap, and sets
     * yxshjzcLy to an empty string. The map is attached to bodyMap only when the lookup data is
     * non-empty. If "zzyxwqyhj" is absent, a NullPointerException propagates to declare's catch.
     */
    private static void dealQyhjxx(Map<String, Object> bodyMap, Map<String, Object> paramerMap, ApiResult qyhjxxReslut) {
        Object hjxxData = qyhjxxReslut.getData();
        if(EmptyCheckUtils.isNotEmpty(hjxxData)){
            Map<String, Map<String, Object>> hjxxMap = JsonUtil.fromJson(String.valueOf(hjxxData), Map.class);
            Map<String, Object> hjxxBodyMap = hjxxMap.get("zzyxwqyhj");
            paramerMap.put("hjbz",hjxxBodyMap.get("scsbbz"));
            paramerMap.put("yxshjzcLy","");
            paramerMap.put("lbDm",hjxxBodyMap.get("lbDm"));
            bodyMap.put("paramerMap", paramerMap);
        }
    }

    /**
     * Maps a result-query reply to an ApiResult. A head errorCode other than "0" gives failure
     * "3", with the message read from the top-level errorMsg entry. rtnCode "0" classifies the
     * first SBFK entry's FKDM. rtnCode "9" is reported as pending "2" with success true. Any other
     * rtnCode, or empty converted JSON, returns a blank ApiResult with no code.
     */
    private static ApiResult dealTaskStatus(Map<String, Object> responseMap) {
        ApiResult apiResult = new ApiResult();
            Map<String, Object> headerMap =(Map<String, Object>)responseMap.get("head");
            if (!StringUtils.equals("0", String.valueOf(headerMap.get("errorCode")))) {
                apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("errorMsg")), "3", false);
            }else{
                Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                if ("0".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                    byte[] bb=Base64.getDecoder().decode((String) bodyResultMap.get("body"));

                    String jsonData= XmlTJsonUtil.xml2JSONString(new String(bb,StandardCharsets.UTF_8));
                    if(EmptyCheckUtils.isNotEmpty(jsonData)){
                        JSONObject body = JSONObject.parseObject(jsonData);
                        String fkdm = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKDM");
                        String status = null;
                        boolean isSuccess = true;
                        String fkxx = body.getJSONObject("SBFKXX").getJSONArray("SBFK").getJSONObject(0).getString("FKXX");
                        // The lists are checked in order fail, success, wait, so a code found in
                        // more than one list is treated as a failure.
                        if(Arrays.asList(GzdzsjMessageSendConstant.FAIL_STATUS).contains(fkdm)){
                            isSuccess = false;
                            status = "3";
                        }else if(Arrays.asList(GzdzsjMessageSendConstant.SUCCESS_STATUS).contains(fkdm)){
                            status = "4";
                        }else if(Arrays.asList(GzdzsjMessageSendConstant.WAIT_STATUS).contains(fkdm)){
                            status = "2";
                        }
                        // An FKDM in none of the lists leaves status null while success stays
                        // true.
                        apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(body),fkxx,status,isSuccess);
                    }
                } else if ("9".equals(String.valueOf(bodyResultMap.get("rtnCode")))) {
                    // For pending "9", the data is the whole response map rather than the decoded
                    // body.
                    apiResult = CustomApiResult.dealResponse(JSONObject.toJSONString(responseMap), String.valueOf(bodyResultMap.get("rtnMessage")), "2", true);
                }
            }
        return apiResult;
    }

    /**
     * 解析期初数据，获取附加税征收项目对应的征收品目
     * @param qcData 期初数据（XML）
     * @return key为"zsxm_"+征收项目代码，value为征收品目代码
     */
    private Map<String,String> dealQcData(Object qcData) {
        // Parsing happens outside the try, so malformed XML or JSON throws up to declare's catch.
        String qcDataJson = XmlTJsonUtil.xml2JSONString(String.valueOf(qcData));
        JSONObject jsonBody = JSONObject.parseObject(qcDataJson);
        Map<String,String> fjsZspmMap = new HashMap<>(16);
        try{
            // Path is HDXX.SBZL[0].fjsSbxxGrid[0].fjsSbxxGridlb. A missing level is logged, and
            // the entries collected so far are returned.
            JSONArray fjsSbxx = jsonBody.getJSONObject("HDXX").getJSONArray("SBZL").getJSONObject(0)
                    .getJSONArray("fjsSbxxGrid").getJSONObject(0).getJSONArray("fjsSbxxGridlb");
            for(Object obj:fjsSbxx){
                JSONObject jsonObject = (JSONObject) obj;
                // Example: an entry with zsxmdm "X1" and zspmdm "P1" adds "zsxm_X1" -> "P1". A
                // repeated zsxmdm keeps the last value.
                fjsZspmMap.put("zsxm_" + jsonObject.getString("zsxmdm"), jsonObject.getString("zspmdm"));
            }

        } catch (Exception e){
            logger.error("获取期初信息中征收品目信息错误");
        }

        return fjsZspmMap;
    }

    /**
     * 整理报文xml：去除标签之间文本两端的空白，双引号内的'>'转义为&gt;
     *
     * @param str xml报文
     * @return 处理后的报文
     */
    private String convertFromXml(String str) {
        // 在双引号里的'>'转义为&gt;
        // 遇到'<'时，将上一段标签外文本去除两端空白后追加
        // 标签内的字符直接追加，标签外的字符先累加到tmp
        boolean flag = true;
        // flag is true while inside a tag and starts true, so text before the first '<' is copied
        // unchanged. quotesFlag is true while outside double quotes.
        boolean quotesFlag = true;
        StringBuilder ans = new StringBuilder();
        String tmp = "";
        for (int i = 0; i < str.length(); i++) {
            // Quotes toggle only inside a tag; a '"' in element text goes to tmp like any other
            // text character.
            if ('"' == str.charAt(i) && flag) {
                ans.append(str.charAt(i));
                quotesFlag = !quotesFlag;
            } else if ('<' == str.charAt(i)) {
                // Entering a tag flushes the text gathered since the last '>', trimmed at both
                // ends.
                tmp = tmp.trim();
                ans.append(tmp);
                flag = true;
                ans.append(str.charAt(i));
            } else if ('>' == str.charAt(i)) {
                // A '>' outside quotes closes the tag and clears tmp. A '>' inside quotes becomes
                // &gt; and the tag stays open.
                if (quotesFlag) {
                    flag = false;
                    ans.append(str.charAt(i));
                    tmp = "";
                }else{
                    ans.append("&gt;");
                }
            } else if (flag) {
                ans.append(str.charAt(i));
            } else {
                // Text after the last '>' stays in tmp and is never appended, so trailing content
                // is dropped.
                tmp += str.charAt(i);
            }
        }
        // Trace: <a x="1>2">  hi  </a> becomes <a x="1&gt;2">hi</a>, because the quoted '>' is
        // escaped and the "  hi  " text is trimmed when '<' arrives.
        return ans.toString();
    }
}
