/*
 * Submits an enterprise income tax prepayment declaration (business code QYSDS_A_21YJD) to a
 * remote tax gateway through the inherited dealInputParams and invokeService, always with the
 * ex_gztax_cit_session key. declare first fetches deferral data through the inherited qyhjxx, then
 * opening data through getQcData. It flattens that data into URL-style params with an
 * SM4-encrypted contact block, attaches a payload built by MessageService, and submits it. When
 * the gateway accepts the submission, dealResponse records the request id, waits, and polls
 * getTaskResult until the status leaves "waiting". The ApiResult error codes used here carry the
 * state: "4" done, "2" still processing, "3" failed, and "001" for an exception caught in declare
 * or getTaskResult.
 */
package kd.taxc.tsate.msmessage.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import kd.taxc.tsate.common.util.Sm4Util;
import kd.taxc.tsate.common.util.declare.SampleJsonFileParser;
import kd.taxc.tsate.msmessage.domain.CustomApiResult;
import kd.taxc.tsate.msmessage.domain.MessageSend;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 企业所得税申报服务实现类
 * 申报服务
 */
public class GzsjDeclareForQysdsjbService extends  GzsjDeclareService{
    /**
     * Logger shared by every method here; errors are logged and then turned into failure
     * ApiResults instead of being rethrown.
     */
    private static Log logger = LogFactory.getLog(GzsjDeclareService.class);

    /**
     * Fetches the opening data for the period by building a head and body, wrapping them through
     * dealInputParams and calling the gateway. On success the gateway's inner body becomes the
     * result data with code "4". Any transport failure, gateway rejection or exception yields code
     * "3" with no data.
     */
    @Override
    public ApiResult getQcData(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String,Object> headMap = new HashMap<>(16);
            headMap.put("nsrsbh",vo.getNsrsbh());
            headMap.put("sessionId",vo.getSessionId());

            Map<String,Object> bodyMap = new HashMap<>(16);
            bodyMap.put("nsrsbh",vo.getNsrsbh());
            bodyMap.put("gdslxDm",vo.getSessionId());
            bodyMap.put("djxh",vo.getDjxh());
            // The business code, version and ywlx values here must match the ones declare sends,
            // because both calls describe the same declaration.
            bodyMap.put("ywbm","QYSDS_A_21YJD");
            // The period bounds are sent as yyyy-MM-dd strings, so a period of January to March
            // goes out as 2024-01-01 and 2024-03-31 style values.
            bodyMap.put("sssqQ",DateUtils.format(vo.getSkssqq(),"yyyy-MM-dd"));
            bodyMap.put("sssqZ",DateUtils.format(vo.getSkssqz(),"yyyy-MM-dd"));
            bodyMap.put("appid",vo.getApplicationId());
            bodyMap.put("ywzt","Y");
            bodyMap.put("version","1.0.4.23");
            bodyMap.put("ywlx","SB");
            Map<String,Object> paramMap = new HashMap<>(16);
            paramMap.put("head",headMap);
            paramMap.put("body",bodyMap);
            Map<String, Object> inputParams = dealInputParams(paramMap,"ex_gztax_cit_session");
            RequestResult resultResult = this.invokeService(inputParams, "v1/dzswj/csxj/sb/sdsjma/dzswjcx/yjdqcshq");
            // Error code "0000" only means the gateway call itself worked; the business outcome is
            // read afterwards from the returnFlag inside the body.
            if(resultResult==null || !"0000".equals(resultResult.getErrorCode())){
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForQysdsjbService_0", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if(responseMap != null){
                // The response body arrives as a JSON string and must be parsed into a map before
                // returnFlag and errInfo can be read.
                Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                if("Y".equals(String.valueOf(bodyResultMap .get("returnFlag")))){
                    apiResult = CustomApiResult.dealResponse(bodyResultMap.get("body"),ResManager.loadKDString("获取期初成功", "GzsjDeclareForQysdsjbService_1", "taxc-tsate-mservice", new Object[0]),"4",true);
                }
                else {
                    // On a "not Y" flag the failure text comes from errInfo.msg, so the caller
                    // sees the gateway's own reason.
                    Map<String, Object> errorMap = (Map<String, Object>) bodyResultMap .get("errInfo");
                    apiResult = CustomApiResult.dealResponse(null, String.valueOf(errorMap.get("msg")), "3", false);
                }
            }
            else{
                String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForQysdsjbService_2", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        }
        catch (Exception ex) {
            logger.error("获取期初数异常：" + ex);
            String message = ResManager.loadKDString("获取期初数异常", "GzsjDeclareForQysdsjbService_3", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;
    }

    /**
     * Runs the whole declaration in order: deferral info, then opening data, then payload build
     * and submit, then result polling through dealResponse. Each step must succeed before the next
     * runs. If the opening data is empty or the collected payload is blank, no submission happens
     * and the freshly created ApiResult is returned unchanged.
     */
    @Override
    public ApiResult declare(SBMessageBaseVo vo) {
        ApiResult apiResult = new ApiResult();
        try {
            Map<String,Object> headMap = new HashMap<>(16);
            headMap.put("sessionId",vo.getSessionId());

            Map<String,Object> bodyMap = new HashMap<>(16);
            bodyMap.put("appid",vo.getApplicationId());
            bodyMap.put("ywlx","SB");
            bodyMap.put("ywbm","QYSDS_A_21YJD");
            bodyMap.put("djxh",vo.getDjxh());
            bodyMap.put("sssqQ",DateUtils.format(vo.getSkssqq(),"yyyy-MM-dd"));
            bodyMap.put("sssqZ",DateUtils.format(vo.getSkssqz(),"yyyy-MM-dd"));
            bodyMap.put("version","1.0.4.23");

            // The deferral lookup runs first because dealQyhjxx copies its hjbz and lbDm flags
            // into the body that is submitted later.
            ApiResult qyhjxxReslut = qyhjxx(vo);
            if(qyhjxxReslut==null || !qyhjxxReslut.getSuccess()){
                String message = ResManager.loadKDString("调用获取缓缴信息接口失败", "GzsjDeclareForQysdsjbService_4", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            dealQyhjxx(bodyMap, qyhjxxReslut);
            ApiResult qcDataResult = getQcData(vo);
            if(qcDataResult==null || !qcDataResult.getSuccess()){
                // A "duplicate declaration" message from the opening-data step is treated as
                // already declared: it returns success with code "4" instead of failing.
                if (qcDataResult != null && qcDataResult.getMessage() != null && qcDataResult.getMessage().contains(ResManager.loadKDString("该纳税人重复申报", "GzsjDeclareForQysdsjbService_12", "taxc-tsate-mservice", new Object[0]))) {
                    return CustomApiResult.dealResponse(null, qcDataResult.getMessage(), "4", true);
                }
                String message = ResManager.loadKDString("调用获取期初接口失败", "GzsjDeclareForQysdsjbService_0", "taxc-tsate-mservice", new Object[0]);
                // The failure message keeps the underlying reason, for example "call failed" plus
                // "-" plus the gateway's errInfo text.
                message = qcDataResult != null ? message + "-" + qcDataResult.getMessage() : message;
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                return apiResult;
            }
            // The same duplicate check is repeated for a successful opening-data result, so both
            // paths end as success without resubmitting.
            if (qcDataResult.getMessage() != null && qcDataResult.getMessage().contains(ResManager.loadKDString("该纳税人重复申报", "GzsjDeclareForQysdsjbService_12", "taxc-tsate-mservice", new Object[0]))) {
                return CustomApiResult.dealResponse(null, qcDataResult.getMessage(), "4", true);
            }
            Object qcData = qcDataResult.getData();
            if (EmptyCheckUtils.isNotEmpty(qcData)) {
                // dealQcData merges the first declaration row and the smzxx block into one flat
                // map, and buildParams reads its keys such as nsqxDm, zspmDm and swjgDm.
                Map<String, Object> qcDataMap = dealQcData(qcData);
                bodyMap.put("params", buildParams(vo, qcDataMap));
                // This message descriptor tells MessageService.collectionData which business
                // record, type and region the declaration payload belongs to.
                MessageSend send=new MessageSend();
                send.setMsgtype("declare");
                send.setBusinessid(vo.getBusinessId());
                send.setBusinesstype(vo.getType());
                send.setNsrType(vo.getType());
                send.setNodetype(vo.getSbdq());
                send.setSupplier(SupplierEnum.GZDZSJ.getName());

                String reqContent = MessageService.collectionData(send, vo.getDjxh(), vo.getNsrsbh());
                if (StringUtils.isNotBlank(reqContent)) {
                    // The collected JSON is flattened by jsonEmbeded2Plate before it is logged and
                    // sent as wbcsh.
                    reqContent = SampleJsonFileParser.jsonEmbeded2Plate(JSONObject.parseObject(reqContent)).toJSONString();
                    StringBuilder detailLog = new StringBuilder();
                    detailLog.append(reqContent);
                    // The exact payload is written to the detail log for record vo.getId() before
                    // submission, so it stays on record even if the call fails.
                    DirectDeclareLogUtils.dealDetailLog(detailLog,vo.getId());
                    bodyMap.put("wbcsh", reqContent);
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("head", headMap);
                    paramMap.put("body", bodyMap);
                    Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_cit_session");
                    // This submit endpoint is different from the opening-data endpoint but uses
                    // the same session key.
                    RequestResult resultResult = this.invokeService(inputParams, "v1/dzswj/csxj/sb/qysdsa/dzswjcz/yjdsbbbc");
                    if (resultResult != null && "0000".equals(resultResult.getErrorCode())) {
                        Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
                        if (responseMap != null) {
                            Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                            // Only a parsed response goes on to dealResponse, which may block for
                            // several minutes while it polls the result.
                            apiResult = dealResponse(bodyResultMap, vo);
                        }
                        else {
                            String message = ResManager.loadKDString("期初数据获取异常", "GzsjDeclareForQysdsjbService_2", "taxc-tsate-mservice", new Object[0]);
                            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                            return apiResult;
                        }
                    }
                    else {
                        String message = ResManager.loadKDString("调用申报接口失败", "GzsjDeclareForQysdsjbService_5", "taxc-tsate-mservice", new Object[0]);
                        apiResult = CustomApiResult.dealResponse(null, message, "3", false);
                        return apiResult;
                    }
                }

            }
        }
        catch (Exception e) {
            logger.error("申报处理异常：" + e);
            String message = ResManager.loadKDString("申报处理异常", "GzsjDeclareForQysdsjbService_6", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }


    /**
     * Queries the processing result for a submitted task and maps it through dealTaskStatus. While
     * the task is still processing (code "2"), it also marks the stored record as in progress. For
     * "directdeclare" the declare status is set to declaring; for "fastpay" the pay status is set
     * to paying.
     */
    @Override
    public ApiResult getTaskResult(SBMessageBaseVo vo, String requestId) {
        ApiResult apiResult;
        try {
            Map<String, Object> headMap = new HashMap<>(16);
            headMap.put("sessionId", vo.getSessionId());

            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("head", headMap);
            // The body must be a JSON string literal, so the id is wrapped in quotes; abc is sent
            // as "abc".
            requestId = "\"" + requestId + "\"";
            paramMap.put("body", requestId);
            Map<String, Object> inputParams = dealInputParams(paramMap, "ex_gztax_cit_session");
            RequestResult resultResult = this.invokeService(inputParams, "v1/dzswj/csxj/sb/qysds/dzswjcx/sbjgxxhq");
            if (resultResult == null || !"0000".equals(resultResult.getErrorCode())) {
                String message = ResManager.loadKDString("调用获取申报结果接口失败", "GzsjDeclareForQysdsjbService_11", "taxc-tsate-mservice", new Object[0]);
                return CustomApiResult.dealResponse(null, message, "3", false);
            }
            Map<String, Object> responseMap = (Map<String, Object>) resultResult.getData();
            if (responseMap != null) {
                Map<String, Object> bodyResultMap = JsonUtil.fromJson((String) responseMap.get("body"), Map.class);
                apiResult = dealTaskStatus(bodyResultMap);
                // Status "2" means the gateway is still working, so the local record is updated to
                // show it rather than waiting silently.
                if (StringUtils.equals("2", apiResult.getErrorCode())) {
                    logger.info("gzdzsj处理中" + JsonUtil.toJson(apiResult));
                    if("directdeclare".equals(vo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "declarestatus", "declaring", "1", new StringBuilder());
                    }else if("fastpay".equals(vo.getName())){
                        DirectDeclareLogUtils.updateDeclareStatusAndBackupData(vo.getBusinessId(), vo.getId(), "paystatus", "paying", "1", new StringBuilder());
                    }
                }
            }
            else {
                String message = ResManager.loadKDString("获取申报结果为空", "GzsjDeclareForQysdsjbService_7", "taxc-tsate-mservice", new Object[0]);
                apiResult = CustomApiResult.dealResponse(null, message, "3", false);
            }
        }
        catch (Exception e) {
            logger.error("获取申报结果异常：" + e);
            String message = ResManager.loadKDString("获取申报结果异常", "GzsjDeclareForQysdsjbService_8", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "001", false);
        }
        return apiResult;
    }

    /**
     * Handles the submit response. Code "0" means the task was accepted: the request id is taken
     * from uuid, or from jmsbId if uuid is absent, and stored through buildRequestId. The method
     * then sleeps two minutes and queries the result. Any other code returns the gateway's
     * rtnMessage with code "3".
     */
    private ApiResult dealResponse(Map<String, Object> responseMap, SBMessageBaseVo vo) throws Exception {
        ApiResult apiResult;
        if (responseMap != null) {
            if ("0".equals(String.valueOf(responseMap.get("code")))) {
                String jylsh=null;
                Object uuid = responseMap.get("uuid");
                if(uuid!=null){
                    jylsh = String.valueOf(uuid);
                }
                else{
                    Object jmsbId = responseMap.get("jmsbId");
                    // When uuid is absent, String.valueOf turns a missing jmsbId into the text
                    // "null", and that text is then used as the request id.
                    jylsh = String.valueOf(jmsbId);
                }
                // The id is stored before any waiting, so a later refresh can still query the
                // result if polling ends while the task is processing.
                buildRequestId(jylsh, vo);
                //任务已下发，2分钟后获取结果
                Thread.sleep(120000);
                apiResult = getTaskResult(vo, jylsh);
                if (apiResult.getSuccess() && "2".equals(apiResult.getErrorCode())) {
                    logger.info("任务已下发+" + apiResult.getErrorCode() + "重试开始");
                    // 重试次数，仍在申报中则留待刷新时查询
                    int times = 0;
                    boolean isCompleted = false;
                    // times goes from 1 to 4, so up to four extra polls run two minutes apart.
                    // Worst case: 2 + 4 × 2 = 10 minutes of blocking before the last "2" result is
                    // returned.
                    do {
                        times++;
                        Thread.sleep(120000);
                        apiResult = getTaskResult(vo, jylsh);
                        // Polling stops on the first failure or on any status other than "2", and
                        // that result becomes the return value.
                        if (!apiResult.getSuccess() || !"2".equals(apiResult.getErrorCode())) {
                            isCompleted = true;
                        }
                    } while (!isCompleted && times <= 3);
                }
            }
            else {
                apiResult = CustomApiResult.dealResponse(null, (String) responseMap.get("rtnMessage"), "3", false);
            }
        }
        else {
            String message = ResManager.loadKDString("下发任务返回为空", "GzsjDeclareForQysdsjbService_9", "taxc-tsate-mservice", new Object[0]);
            apiResult = CustomApiResult.dealResponse(null, message, "3", false);
        }
        return apiResult;

    }

    /**
     * 处理企业缓缴信息
     */
    private static void dealQyhjxx(Map<String, Object> bodyMap, ApiResult qyhjxxReslut) {
        // Reads the deferral result's data as JSON, takes its zzyxwqyhj object, and copies scsbbz
        // into hjbz and lbDm into lbDm on the submit body. Empty data leaves the body untouched.
        Object hjxxData = qyhjxxReslut.getData();
        if (EmptyCheckUtils.isNotEmpty(hjxxData)) {
            Map<String,  Map<String, Object>> hjxxMap = JsonUtil.fromJson(String.valueOf(hjxxData), Map.class);
            Map<String,Object> hjxxBodyMap = hjxxMap.get("zzyxwqyhj");
            bodyMap.put("hjbz", hjxxBodyMap.get("scsbbz"));
            bodyMap.put("lbDm", hjxxBodyMap.get("lbDm"));
        }
    }

    /**
     * Turns a result-query response into an ApiResult. A non-"0" code means failure with the
     * gateway's msg. Otherwise sbzt is looked up in the fail, success and wait lists, giving codes
     * "3", "4" or "2".
     */
    private static ApiResult dealTaskStatus(Map<String, Object> responseMap) {
        ApiResult apiResult = new ApiResult();
        if(!StringUtils.equals("0",String.valueOf(responseMap.get("code")))) {
            apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("msg")), "3", false);
        }
        else{
            //申报状态
            String sbzt = String.valueOf(responseMap.get("sbzt"));
            // If sbzt matches none of the three lists, status stays empty but isSuccess stays
            // true, so the caller gets a success result with a blank code.
            String status = StringUtils.EMPTY;
            if(EmptyCheckUtils.isNotEmpty(sbzt)){
                boolean isSuccess = true;
                if(Arrays.asList(GzdzsjMessageSendConstant.QYSDS_FAIL_STATUS).contains(sbzt)){
                    isSuccess = false;
                    status = "3";
                }
                else if(Arrays.asList(GzdzsjMessageSendConstant.QYSDS_SUCCESS_STATUS).contains(sbzt)){
                    status = "4";
                }
                else if(Arrays.asList(GzdzsjMessageSendConstant.QYSDS_WAIT_STATUS).contains(sbzt)){
                    status = "2";
                }
                // When sbzt is empty, this line is skipped and the plain new ApiResult created
                // above is returned.
                apiResult = CustomApiResult.dealResponse(null, String.valueOf(responseMap.get("msg")), status, isSuccess);
            }
        }
        return apiResult;
    }

    /**
     * 获取期初成功后返回的期初数据
     */
    private Map<String, Object> dealQcData(Object qcData) {
        // Flattens the opening-data JSON string into one map. It takes the first row of
        // hq_.sbxxGrid.sbxxGridlb, then adds fq_.smzxx. On a duplicate key, the smzxx value
        // overwrites the row value because it is added second.
        Map<String, Object> qcMap = new HashMap<>();
        try {
            // The cast expects a String; any other type throws, and the catch below then returns
            // whatever was collected so far, here an empty map.
            String jsonBody = (String) qcData;
            if (EmptyCheckUtils.isNotEmpty(jsonBody)) {
                Map<String, Object> bodyMap = JsonUtil.fromJson(jsonBody, Map.class);
                Object hq = bodyMap.get("hq_");
                if (EmptyCheckUtils.isNotEmpty(hq)) {
                    Map<String, Object> hqMap = (Map<String, Object>) hq;
                    Object sbxxGrid = hqMap.get("sbxxGrid");
                    if (EmptyCheckUtils.isNotEmpty(sbxxGrid)) {
                        Object sbxxGridlb = ((Map) sbxxGrid).get("sbxxGridlb");
                        if (EmptyCheckUtils.isNotEmpty(sbxxGridlb)) {
                            List<Map<String, Object>> sbxxList = (List) sbxxGridlb;
                            // Only index 0 is used; any further rows in the list are ignored.
                            qcMap.putAll(sbxxList.get(0));
                        }
                    }
                }
                Object fq = bodyMap.get("fq_");
                if (EmptyCheckUtils.isNotEmpty(fq)) {
                    Map<String, Object> fqMap = (Map<String, Object>) fq;
                    Object smzxx = fqMap.get("smzxx");
                    if (EmptyCheckUtils.isNotEmpty(smzxx)) {
                        Map<String, String> smzxxMap = (Map) smzxx;
                        qcMap.putAll(smzxxMap);
                    }
                }

            }

        }catch (Exception e){
            // Errors are swallowed and only logged, so buildParams may receive a partial map and
            // write "null" for missing keys.
            logger.error("获取期初信息中征收品目信息错误");
        }
        return qcMap;
    }

    /**
     * Builds the params string for the submit body. Period dates are sent under two key styles,
     * and codes come from the opening data; a missing key becomes the text "null". The statistics
     * year and month are taken from the current date. The name, ID type, ID number and phone are
     * JSON-encoded and SM4-encrypted into content, and reset=Y marks a resubmission.
     */
    private String buildParams(SBMessageBaseVo vo, Map<String, Object> qcDataMap) {
        Map<String,  Object> paramsMap = new HashMap<>(16);
        paramsMap.put("ywzt","Y");

        paramsMap.put("sssqQ",DateUtils.format(vo.getSkssqq(),"yyyy-MM-dd"));
        paramsMap.put("sssqZ",DateUtils.format(vo.getSkssqz(),"yyyy-MM-dd"));

        paramsMap.put("skssq_q",DateUtils.format(vo.getSkssqq(),"yyyy-MM-dd"));
        paramsMap.put("skssq_z",DateUtils.format(vo.getSkssqz(),"yyyy-MM-dd"));
        paramsMap.put("nsqx_dm",String.valueOf(qcDataMap.get("nsqxDm")));
        paramsMap.put("sbqx",String.valueOf(qcDataMap.get("sbqx")));
        paramsMap.put("zsxmDm",String.valueOf(qcDataMap.get("zsxmDm")));
        paramsMap.put("zspmDm",String.valueOf(qcDataMap.get("zspmDm")));
        // tjNd and tjYf reflect when the request is built, not the tax period; a call made in
        // April gives tjYf 4 whatever the period.
        paramsMap.put("tjNd",String.valueOf(DateUtils.getYearOfDate(new Date())));
        paramsMap.put("tjYf",String.valueOf(DateUtils.getMonthOfDate(new Date())));
        paramsMap.put("djxh",vo.getDjxh());
        paramsMap.put("gsnsrsbh",vo.getNsrsbh());
        paramsMap.put("gszgswskfjDm",String.valueOf(qcDataMap.get("swjgDm")));
        // These four personal fields are not sent in plain text; they exist only inside the
        // encrypted content value.
        Map<String,String> contentMap = new HashMap<>();
        contentMap.put("zjlx",String.valueOf(qcDataMap.get("zjlx")));
        contentMap.put("zjhm",String.valueOf(qcDataMap.get("zjhm")));
        contentMap.put("sjhm",String.valueOf(qcDataMap.get("sjhm")));
        contentMap.put("xm",String.valueOf(qcDataMap.get("xm")));
        //组成密文
        paramsMap.put("content", Sm4Util.encryptEcb(JsonUtil.toJson(contentMap)));
        //是否重申标志
        paramsMap.put("reset","Y");


        // The result is key=value pairs joined by &, for example ywzt=Y&reset=Y&...
        return buildUrlParams(paramsMap);
    }


    /**
     * 构建url 参数
     */
    public static String buildUrlParams(Map<String, Object> paramsMap) {
        // Joins entries as key=value separated by &, in the map's iteration order; for a HashMap
        // that order is not fixed. Values are appended with toString without URL-encoding. A null
        // map gives an empty string, and a single entry {a=1} gives "a=1".
        StringBuilder stringBuilder = new StringBuilder();
        if (paramsMap != null) {
            Iterator<Map.Entry<String, Object>> iterator = paramsMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> item = iterator.next();
                stringBuilder.append(item.getKey()).append('=').append(item.getValue());
                // The & goes only between entries, so the string has no trailing separator.
                if (iterator.hasNext()) {
                    stringBuilder.append('&');
                }
            }

        }
        return stringBuilder.toString();
    }


}
