/*
 * Runs one declaration-item download against the QXY data source. doDataQuery finds the running
 * request record and its stored request id, resolves the enterprise id from the taxpayer number,
 * queries the remote task, and maps the reply to an ApiResult whose error code is "TSATEBIZERROR",
 * "RUNNING" or "SUCCESS". handle passes that result to the inherited declareDataInfo, builds body
 * rows on a new group instance and calls two save hooks that do nothing here. An exception, or a
 * result still marked "TSATEBIZERROR" at the end, sets the monitor and request records to failed
 * in one transaction.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.qxy;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.TsateRequestInfoBusiness;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteStatusEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;
import kd.taxc.tsate.msmessage.service.sbsxxz.AbstractBaseDataHandler;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.QxySbsxxzRespVo;
import kd.taxc.tsate.msmessage.util.DirectDeclareLogUtils;

public class AbstractQxyBaseDataHandler extends AbstractBaseDataHandler<QxySbsxxzRespVo> {

    /**
     * The reply's code key, its success value and its data key, passed to declareDataInfo;
     * SUCCESS_CODE is also compared with the remote reply's code in doDataQuery.
     */
    private static final String SUCCESS_CODE = "SUCCESS";
    private static final String CODE_NUMBER = "code";
    private static final String DATA_NUMBER = "data";
    private static Log logger = LogFactory.getLog(AbstractQxyBaseDataHandler.class);

    @Override
    public void handle(String taskType, SBMessageBaseVo sbsxxzVo) {
        // Declared outside the try so the finally block can still read the error code after a
        // later step throws.
        ApiResult result = null;
        try {
            result = doDataQuery(taskType, sbsxxzVo);
            DynamicObject instance = newGroupInstance(sbsxxzVo);
            // A non-numeric org throws NumberFormatException, which the catch below records as a
            // failure.
            Long orgId = Long.valueOf(sbsxxzVo.getOrg());
            List<QxySbsxxzRespVo> list = declareQxyDataInfo(result);
            // A null list skips building and saving; if the query had failed, the finally block
            // still records the failure.
            if (list != null) {
                buildBodys(instance, list, orgId);
                savaData(instance, sbsxxzVo);
                dealUrlAndSave(instance, list);
            }
        } catch (Exception e) {
            logger.error("[AbstractQxyBaseDataHandler.handle]ERRO", ExceptionUtil.toString(e));
            updateRecordStatusFail(sbsxxzVo, ExceptionUtil.toString(e));
        } finally {
            // doDataQuery reports business failures through this error code instead of throwing,
            // so they are recorded here; an exception thrown after a failed query can trigger a
            // second failure update.
            if (result != null && "TSATEBIZERROR".equals(result.getErrorCode())) {
                updateRecordStatusFail(sbsxxzVo, result.getMessage());
            }
        }
    }

    /**
     * 查询申报信息任务
     *
     * @param taskType taskType
     * @param vo       sbsxxzVO
     * @return result
     */
    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        //数据源 1 ：企享云
        vo.getParams().put(SbsxxzMessageVo.Key.DATASOURCE.getKey(), "1");
        // Starts as a failure so every early return below keeps "TSATEBIZERROR" and the message
        // set for it; only the RUNNING and SUCCESS branches change this.
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode("TSATEBIZERROR");
        result.setData(null);
        try {
            // 获取正在执行的申报信息记录 生成的requestid
            String recordId = String.valueOf(vo.getId());
            DynamicObject requestDy = TsateRequestInfoBusiness.queryOne(recordId, "1", "1");
            // No matching request record means there is no request id to query with.
            if (requestDy == null) {
                result.setMessage(recordId + ResManager.loadKDString("无执行中的申报信息记录。", "AbstractQxyBaseDataHandler_0", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            String taskId = requestDy.getString("requestid");
            if (StringUtils.isEmpty(taskId)) {
                result.setMessage(ResManager.loadKDString("taskId为空。", "AbstractQxyBaseDataHandler_1", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
            String qyId = TsateCompanyInfoBusiness.getQyId(nsrsbh, SupplierEnum.QXY);
            logger.info("qxy - sbsxxz 查询申报信息任务 qyId={} taskId={}", qyId, taskId);
            // The enterprise id is looked up before this check, so an empty taxpayer number is
            // rejected here even though the lookup already ran.
            if (StringUtils.isEmpty(nsrsbh) || StringUtils.isEmpty(qyId)) {
                result.setMessage(ResManager.loadKDString("纳税人识别号或企业id为空。", "AbstractQxyBaseDataHandler_3", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            // 查询 税报信息任务
            TaxResult<RepTaskData> sbxx = QxyApi.getSbxx(qyId, taskId);
            // If the task data object itself is null, getRepData throws; the catch below turns
            // that into the generic exception message.
            if (sbxx == null || !sbxx.isSuccess() || sbxx.getData().getRepData() == null) {
                result.setMessage(ResManager.loadKDString("查询申报信息任务失败。", "AbstractQxyBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]));
                return result;
            }
            JSONObject sbxxJSONObject = sbxx.getData().getRepData();
            //处理任务状态
            String queryCode = sbxxJSONObject.getString("code");
            String message = sbxxJSONObject.getString("message");
            if (!SUCCESS_CODE.equals(queryCode)) {
                result.setMessage(ResManager.loadKDString("查询申报信息任务失败。", "AbstractQxyBaseDataHandler_2", "taxc-tsate-mservice", new Object[0]) + " CODE:" + queryCode);
                return result;

            } else {
                //判断是否执行失败或者执行中
                if (sbxxJSONObject.containsKey(DATA_NUMBER)) {
                    JSONObject jsonObject = sbxxJSONObject.getJSONObject(DATA_NUMBER);
                    // businessStatus 2 is a failure and 0 or 1 is still running. For example,
                    // status 1 returns success with "RUNNING" and the whole reply as data. Other
                    // values, or a reply without a data key, fall through to "SUCCESS". A missing
                    // status unboxes null and is caught below.
                    if (2 == jsonObject.getInteger("businessStatus")) {
                        result.setMessage(ResManager.loadKDString("企享云查询申报信息任务执行失败。", "AbstractQxyBaseDataHandler_4", "taxc-tsate-mservice", new Object[0]));
                        return result;
                    } else if (0 == jsonObject.getInteger("businessStatus") || 1 == jsonObject.getInteger("businessStatus")) {
                        result.setSuccess(true);
                        result.setErrorCode("RUNNING");
                        result.setMessage(ResManager.loadKDString("企享云查询申报信息任务执行中。", "AbstractQxyBaseDataHandler_5", "taxc-tsate-mservice", new Object[0]));
                        result.setData(sbxxJSONObject);
                        return result;
                    }
                }
                // The remote message is passed on as-is for a completed task.
                result.setSuccess(true);
                result.setErrorCode("SUCCESS");
                result.setMessage(message);
                result.setData(sbxxJSONObject);
                return result;
            }
        } catch (Exception e) {
            logger.error("qxy - sbsxxz 查询申报信息任务异常 ", ExceptionUtil.toString(e));
            result.setMessage(ResManager.loadKDString("查询申报信息任务异常。", "AbstractQxyBaseDataHandler_6", "taxc-tsate-mservice", new Object[0]));
        }
        return result;
    }

    /**
     * Logs the incoming result and delegates with this class's key names and success value.
     */
    public List<QxySbsxxzRespVo> declareQxyDataInfo(ApiResult result) {
        logger.info("qxy - sbsxxz 开始处理申报事项数据 isSuccess={} msg={} data={}", result.getSuccess(), result.getMessage(), result.getData());
        return declareDataInfo(result, CODE_NUMBER, SUCCESS_CODE, DATA_NUMBER, QxySbsxxzRespVo.class);
    }

    /**
     * Empty hook, called after buildBodys has filled the instance; subclasses can persist it here.
     */
    public void savaData(DynamicObject instance, SBMessageBaseVo sbsxxzVo){
    }

    /**
     * 有url的需要保存数据后更新url
     *
     * @param instance
     */
    public void dealUrlAndSave(DynamicObject instance, List<QxySbsxxzRespVo> list){
    }

    /**
     * 更新申报监控记录和申报信息记录为失败
     *
     * @param sbsxxzVo
     * @param errMsg
     */
    public void updateRecordStatusFail(SBMessageBaseVo sbsxxzVo, String errMsg) {
        String msgLogId = null;
        // Both status updates share one transaction; on any exception it is marked for rollback,
        // so neither update is kept on its own.
        try (TXHandle txHandle = TX.required()) {
            try {
                msgLogId = String.valueOf(sbsxxzVo.getId());
                if (!StringUtils.isEmpty(msgLogId)) {
                    // A null or empty errMsg leaves the builder empty, so the status is still
                    // updated without text.
                    StringBuilder errStr = new StringBuilder();
                    if (StringUtils.isNotEmpty(errMsg)) {
                        errStr.append(errMsg);
                    }
                    // The monitor log gets status "3" with the message, and then the request
                    // record is set to FAIL.
                    DirectDeclareLogUtils.updateStatus(Long.valueOf(msgLogId), "3", errStr);
                    TsateRequestInfoBusiness.updateStatus(msgLogId, ExecuteStatusEnum.FAIL);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("更新申报监控记录和申报信息记录为失败 异常：error={} recordId={}", ExceptionUtil.toString(e), msgLogId);
            }
        }
    }
}
