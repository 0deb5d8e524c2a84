/*
 * Converts JSON responses from the remote tax service into TaxResult objects and writes task
 * outcomes back to the declare record and request tables. parseRep lets a RepData subclass parse
 * the JSON, then sets success or failure through the shared setResult helper.
 * checkRepDataAndBuildErroApiResult can then copy a failure onto an ApiResult. For task results,
 * isRunningTask tells whether the remote task is still pending, and the two update methods persist
 * a status inside one transaction.
 */
package kd.taxc.tsate.msmessage.service.qxy.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepData;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.qxy.constant.QxyBusinessStatusEnum;
import kd.taxc.tsate.msmessage.service.qxy.constant.QyxToKdStatusMappingEnum;

/** 
 * 响应数据处理
 */
public class QxyRepHelper {

    private static Log logger = LogFactory.getLog(QxyRepHelper.class);

    /**
     * Expects the response to hold a nested "result" object; reqId is read from inside it, not
     * from the top level.
     */
    public static String parseReqId(JSONObject repJson) {
        JSONObject resultJson = repJson.getJSONObject("result");
        return resultJson.getString("reqId");
    }

    public static <T extends RepData> TaxResult<T> parseRep(T t, JSONObject repJson) {
        TaxResult result = new TaxResult();
        // A null response yields a failed result with a localized message and no data, and t is
        // not parsed.
        if (repJson == null) {
            resultFaild(result, ResManager.loadKDString("企享云接口返回数据为空", "QxyRepHelper_0", "taxc-tsate-mservice", new Object[0]));
            return result;
        }
        // 调用对象方法进行数据解析转为业务参数
        t.parse(repJson);

        // Success is judged by the flag t sets while parsing, not by the raw JSON. t is attached
        // as data on both outcomes, so callers can read its fields after a failure.
        if (t.getSuccess()) {
            resultSuccess(result, t);
        } else {
            resultFaild(result, t.getMessage(), t);
        }

        return result;
    }

    public static void resultSuccess(TaxResult result, Object data) {
        setResult(result, true, TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, data);
    }

    public static void resultFaild(TaxResult result, String erro, Object data) {
        setResult(result, false, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), erro, data);
    }

    public static void resultFaild(TaxResult result, String erro) {
        // Both arguments are Strings, so this resolves to the code-and-message overload below, not
        // the Object-data one. The code becomes the failed code, the message is erro, and data is
        // null.
        resultFaild(result, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), erro);
    }

    public static void resultFaild(TaxResult result, String code, String erro) {
        setResult(result, false, code, erro, null);
    }

    public static void setResult(TaxResult result, Boolean success, String code, String erro, Object data) {
        // Every field is overwritten, so a reused TaxResult keeps nothing from an earlier call.
        result.setMessage(erro);
        result.setCode(code);
        result.setSuccess(success);
        result.setData(data);
    }

    /**
     * 检查返回数据是否有错误，如果有，设置apiResult错误信息
     * 
     * @param result
     * @param apiResult
     * @return <br>
     *         true 有错误<br>
     *         false 无错误
     */
    public static boolean checkRepDataAndBuildErroApiResult(TaxResult result, ApiResult apiResult) {
        // Only a failed result changes apiResult; on success it is left as the caller built it and
        // false is returned.
        if (!result.isSuccess()) {
            // 请求接口错误
            apiResult.setSuccess(false);
            apiResult.setMessage(result.getMessage());
            apiResult.setErrorCode("3");
            return true;
        }
        return false;
    }

    /**
     * 更新本次任务请求的状态
     * 
     * @param taskStatus
     * @param rocordId 待更新的记录id
     * @param requestDataId 待更新的数据id
     */
    public static <T extends RepTaskData> void updateSingleTaskStatus(TaxResult<T> taskStatus, Long rocordId, Long requestDataId) {
        RepTaskData data = taskStatus.getData();
        Object originData = data.getOriginData();

        QxyBusinessStatusEnum qxyStatus = data.getTaskStatus();
        ExecuteStatusEnum kdStatus = null;
        String message = null;
        // When the response carried no origin data, the task is marked FAIL with the TaxResult's
        // own message. Otherwise the remote status is mapped to a local one, and the message falls
        // back to the task result message when getMessage() is empty.
        if (originData == null) {
            kdStatus = ExecuteStatusEnum.FAIL;
            message = taskStatus.getMessage();
        } else {
            kdStatus = QyxToKdStatusMappingEnum.getKdTaskStatus(qxyStatus);
            message = data.getMessage();
            if (StringUtil.isEmpty(message)) {
                message = data.getTaskResultMessage();
            }
        }

        // 更新本次请求状态
        JSONObject detailinfo = new JSONObject();
        detailinfo.put("reqId", data.getReqId());

        // The record update and the request-table update share one transaction. An exception in
        // either marks it for rollback and is logged but not rethrown, so callers get no signal
        // that the write failed.
        TXHandle handle = TX.required();
        try {
            logger.info("qyx-开始更新任务状态 requestId={} kdStatus={} rocordId={}", requestDataId, kdStatus.getCode(), rocordId);

            TsateDeclareRecordBusiness.updateRecord(rocordId, message, null, kdStatus);

            // 更新请求表状态及reqId
            TsateRequestInfoBusiness.updateStatusWithStatusInfo(requestDataId, kdStatus, detailinfo.toJSONString());

        } catch (Exception e) {
            handle.markRollback();
            logger.error("更新任务状态失败：error={} rocordId={} requestId={}", ExceptionUtil.toString(e), rocordId, requestDataId);
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * 更新当前请求为失败状态
     * 
     * @param taskStatus
     * @param rocordId 待更新的记录id
     * @param requestDataId 待更新的数据id
     * @param message 错误信息
     */
    public static <T extends RepTaskData> void updateSingleTaskFailStatus(TaxResult<T> taskStatus, Long rocordId, Long requestDataId, String message) {
        // The remote status is ignored here: the outcome is always FAIL with the caller's message,
        // though reqId is still taken from the response data.
        ExecuteStatusEnum kdStatus = ExecuteStatusEnum.FAIL;

        RepTaskData data = taskStatus.getData();
        // 更新本次请求状态
        JSONObject detailinfo = new JSONObject();
        detailinfo.put("reqId", data.getReqId());

        TXHandle handle = TX.required();
        try {
            logger.info("qyx-开始更新任务状态 requestId={} kdStatus={} rocordId={}", requestDataId, kdStatus.getCode(), rocordId);

            TsateDeclareRecordBusiness.updateRecord(rocordId, message, null, kdStatus);

            // 更新请求表状态及reqId
            TsateRequestInfoBusiness.updateStatusWithStatusInfo(requestDataId, kdStatus, detailinfo.toJSONString());

        } catch (Exception e) {
            handle.markRollback();
            logger.error("更新任务状态失败：error={} rocordId={} requestId={}", ExceptionUtil.toString(e), rocordId, requestDataId);
        } finally {
            if (handle != null) {
                handle.close();
            }
        }
    }

    /**
     * 任务是否处于异步处理中
     * 
     * @param taskStatus
     * @return
     */
    public static <T extends RepTaskData> boolean isRunningTask(TaxResult<T> taskStatus) {
        RepTaskData data = taskStatus.getData();
        QxyBusinessStatusEnum qxyStatus = data.getTaskStatus();
        // NOTSTART counts as running alongside RUNNING; any other status, including null, returns
        // false.
        if (QxyBusinessStatusEnum.RUNNING == qxyStatus || QxyBusinessStatusEnum.NOTSTART == qxyStatus) {
            return true;
        }
        return false;
    }

    /**
     * 接口数据转换到任务数据
     * 
     * @param from 接口数据
     * @param to 任务数据
     * @return
     */
    public static <T extends RepData> T translate(RepData from, T to) {

        // Re-parses from's raw response JSON into to and returns that same to instance.
        JSONObject data = from.getRepData();
        to.parse(data);
        return to;
    }
}
