/*
 * Runs an export customs declaration download task and writes its outcome to a declare record. In
 * a full run, batchDownLoadExportDeclaration fetches the whole declaration list and stores it in
 * the record's detail log under "downLoadData". It then splits the list into batchPageSize chunks
 * and sends each chunk through getABatchTaskResult, which downloads via downLoadExportDeclaration
 * and saves via the injected exportInputService. In scheduled sync mode, each doBusiness call
 * handles only one slice of the stored list, resuming from an index kept in the record's detaillog
 * JSON along with a running success count and success flag. This class's own list and download
 * hooks return a one-element list and a failed result.
 */
package kd.taxc.tsate.business.exportdeclaration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.helper.TaxResultBuilder;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationRespVo;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.ExceptionUtil;

/**
 * @Description 出口报关单服务
 *
 */
public class AbstractExportDeclarationService implements ExportDeclarationService {
    private static final Log logger = LogFactory.getLog(AbstractExportDeclarationService.class);
    /**
     * 结果批处理大小
     */
    private Integer batchPageSize = 5;

    /**
     * 是否连续批处理（即使失败，仍然继续批处理）
     */
    private Boolean continueBatch = true;

    /**
     * When true, a full run stops after fetching and storing the declaration list and returns that
     * list, leaving the slices to later scheduled sync calls; doBusiness then also skips the
     * record update on success. Only the first constructor sets it; the others keep false.
     */
    private Boolean isScheduleSync = false;

    /**
     * Hook that returns the downloaded declarations for one batch; here it always fails, so
     * getABatchTaskResult reports the batch as failed with this result's message.
     */
    @Override
    public TaxResult<ExportDeclarationRespVo> downLoadExportDeclaration(ExportDeclarationTaskVo vo,List list) {
        return TaxResultBuilder.buildFailedResult();
    }

    @Override
    public TaxResult dataHandle(TaxResult data, ExportDeclarationTaskVo vo) {
        return  TaxResultBuilder.buildFailedResult();
    }
    /**
     * Hook that supplies the full list to process; here it is a one-element list, so a full run
     * makes exactly one batch.
     */
    public TaxResult<List> getAllExportDeclarationForBatch(ExportDeclarationTaskVo vo){
        return TaxResultBuilder.buildSuccessResultAndSetDate(Collections.singletonList(1));
    }
    private ExportDeclarationInputDataHandlerService exportInputService;
    /**
     * Keeps the defaults of 5 items per batch and continuing after failed batches.
     */
    public AbstractExportDeclarationService(ExportDeclarationInputDataHandlerService exportInputService,Boolean isScheduleSync) {
        this.exportInputService = exportInputService;
        this.isScheduleSync = isScheduleSync;
    }
    /**
     * continueBatch false makes a full run stop at the first failed batch.
     */
    public AbstractExportDeclarationService(Integer batchPageSize, Boolean continueBatch, ExportDeclarationInputDataHandlerService exportInputService) {
        this.batchPageSize = batchPageSize;
        this.continueBatch = continueBatch;
        this.exportInputService = exportInputService;
    }
    /**
     * batchPageSize must be positive, since Guava's Lists.partition rejects sizes below 1;
     * continueBatch stays true.
     */
    public AbstractExportDeclarationService(Integer batchPageSize, ExportDeclarationInputDataHandlerService exportInputService) {
        this.batchPageSize = batchPageSize;
        this.exportInputService = exportInputService;
    }

    /**
     * The vo flag, not the isScheduleSync field, decides whether this call handles one slice. The
     * slice path writes the record itself, so its result is returned without a further update.
     */
    @Override
    public TaxResult doBusiness(ExportDeclarationTaskVo vo) {
        logger.info("downLoadExportDeclaration vo={}", JSON.toJSONString(vo));
        if(vo.getScheduleSync()){
            return ScheduleSyncDownLoad(vo);
        }
        TaxResult taskResult = batchDownLoadExportDeclaration(vo);
        // With isScheduleSync set, a successful run has only stored the list, so the record is
        // left for the slice calls; failures are still written.
        if(!isScheduleSync || !taskResult.isSuccess()){
            TsateDeclareRecordBusiness.updateRecordByTaxResult(taskResult, vo.getRecordId());
        }
        return taskResult;
    }
    /**
     * Expects the record's detaillog_tag to hold JSON with "downLoadData" and "total", and
     * detaillog to hold progress from earlier calls. A missing or empty list marks the record
     * failed and returns a failed result.
     */
    private TaxResult ScheduleSyncDownLoad(ExportDeclarationTaskVo vo){
        // 1、查询同步任务数据
        Long recordId = vo.getRecordId();
        DynamicObject record = TsateDeclareRecordBusiness.getRecordById(recordId);
        String detailLogTag = record.getString("detaillog_tag");
        String detailLog = record.getString("detaillog");
        JSONObject detailJson = JSON.parseObject(detailLogTag);
        JSONObject pageInfo = new JSONObject();
        JSONArray downLoadData = detailJson == null || detailJson.getJSONArray("downLoadData") == null ? new JSONArray() : detailJson.getJSONArray("downLoadData");
        if(StringUtil.isBlank(detailLogTag) || downLoadData.isEmpty()){
            TsateDeclareRecordBusiness.updateRecordByBoolean(recordId,ResManager.loadKDString("任务未获取到有效处理数据。",  "AbstractExportDeclarationService_8", "taxc-tsate-business"),null,false);
            return TaxResultBuilder.buildFailedResult();
        }
        int total = detailJson.getInteger("total") == null ? 0 :detailJson.getInteger("total");
        JSONObject jsonObject = StringUtil.isBlank(detailLog)?new JSONObject():JSON.parseObject(detailLog);
        Integer index = jsonObject.getInteger("index") == null ? 0 : jsonObject.getInteger("index");
        Integer successSize = jsonObject.getInteger("successSize") == null ? 0 : jsonObject.getInteger("successSize");
        Boolean isSuccess = jsonObject.getBoolean("isSuccess") == null ? true : jsonObject.getBoolean("isSuccess");
        //写入下一次的index位置
        //按照批次大小分割List
        List oneBatchData = new ArrayList();
        // Takes at most schPageSize items starting at index, advancing index past each one.
        // Example: with 12 stored items, schPageSize 5 and index 10, it takes items 10 and 11 and
        // saves index 12 for the next call.
        for (int i = 0; i < vo.getSchPageSize() && index < downLoadData.size(); i++) {
            oneBatchData.add(downLoadData.get(index++));
        }
        pageInfo.put("index", index);
        // 2、执行接口获取文件流等相关结果
        TaxResult<ExportDeclarationRespVo> result = getABatchTaskResult(vo, oneBatchData);
        // A missing response or missing save count counts as 0 saved.
        Integer batchSuccessSize = (result.getData() == null || (((ExportDeclarationRespVo)result.getData()).getSuccessSaveSize() == null)) ? 0 : ((ExportDeclarationRespVo)result.getData()).getSuccessSaveSize();
        successSize =  successSize + batchSuccessSize;  //保存成功的关单数
        pageInfo.put("successSize",successSize);
        // Once any slice fails, the flag stays false for every later slice.
        isSuccess = isSuccess && result.isSuccess();
        pageInfo.put("isSuccess",isSuccess);
        StringBuilder msg = new StringBuilder(ResManager.loadKDString("可采集关单数：",  "AbstractExportDeclarationService_9", "taxc-tsate-business")).append(total).append(ResManager.loadKDString("条。有效关单数：",  "AbstractExportDeclarationService_10", "taxc-tsate-business")).append(downLoadData.size()).append(ResManager.loadKDString("条。当前下载到第",  "AbstractExportDeclarationService_11", "taxc-tsate-business")).append(index).append(ResManager.loadKDString("条。采集成功关单数：",  "AbstractExportDeclarationService_12", "taxc-tsate-business")).append(successSize).append(System.lineSeparator());
        if (StringUtil.isNotBlank(result.getMessage())) {
            msg.append(ResManager.loadKDString("当前批次处理结果",  "AbstractExportDeclarationService_13", "taxc-tsate-business"))
                    .append(result.getMessage());
        }
        // While items remain, null is passed instead of a final flag. Only the call that reaches
        // the end of the list (index 12 of 12 in the example) passes the accumulated result.
        if(index < downLoadData.size()){
            isSuccess = null;
        }
        TsateDeclareRecordBusiness.updateRecordByBoolean(recordId,msg.toString(), JSON.toJSONString(pageInfo), isSuccess);
        return result;
    }

    /**
     * Returns a failed result with a message when fetching the list throws, fails or yields
     * nothing. Otherwise it succeeds only if no batch reported an error.
     */
    private TaxResult batchDownLoadExportDeclaration(ExportDeclarationTaskVo vo) {
        TaxResult taskResult = TaxResultBuilder.buildFailedResult();
        // 1、获取需要批量处理的数据
        TaxResult<List> forBatchResult;
        try {
            forBatchResult = getAllExportDeclarationForBatch(vo);
        } catch (Exception e) {
            logger.error("getAllExportDeclarationForBatch error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(String.format(ResManager.loadKDString("接口调用处理异常：%1S",  "AbstractExportDeclarationService_14", "taxc-tsate-business"), e.getMessage()));
            return taskResult;
        }

        if (!forBatchResult.isSuccess()) {
            //失败，则终止抓取
            taskResult.setMessage(forBatchResult.getMessage());
            return taskResult;
        }
        List batchData = (List)forBatchResult.getData();

        if(CollectionUtils.isEmpty(batchData)){
            taskResult.setMessage(ResManager.loadKDString("接口未找到有效报关单数据。",  "AbstractExportDeclarationService_0", "taxc-tsate-business"));
            return taskResult;
        }
        // Stores the full list in the record under the same "downLoadData" key that the scheduled
        // sync path reads.
        dealBusinessLog(batchData,vo.getRecordId(),"downLoadData");
        if(isScheduleSync)return forBatchResult;
        // 2、批量处理明细结果
        StringBuilder errorMsg = new StringBuilder();

        //按照批次大小分割List
        List<List> batchPartition = Lists.partition(batchData, batchPageSize);
        // Gathers the declarations that the download responses flag as failed across all batches;
        // they are saved to the record under "failData" after the loop.
        List failDeclarationData = new ArrayList(64);

        // 3、批量下载和保存
        int pageNo = 0;
        for (List oneBatchData : batchPartition) {
            logger.info("ExportDeclaration dataHandle pageNo={} aBatchList={}", pageNo, JSON.toJSONString(oneBatchData));
            TaxResult<ExportDeclarationRespVo> result = getABatchTaskResult(vo, oneBatchData);
            if (result.getData() != null) {
                failDeclarationData.addAll(result.getData().getFailDeclarationData());
            }
            // Incremented before the message is built, so batches are numbered from 1. Example: 12
            // items with batchPageSize 5 give batches of 5, 5 and 2; if the second fails, the
            // message names batch 2, and with continueBatch true the third still runs.
            pageNo++;
            if (!result.isSuccess()) {
                errorMsg.append(ResManager.loadKDString("批次：",  "AbstractExportDeclarationService_3", "taxc-tsate-business")).append(pageNo).append(ResManager.loadKDString("，采集失败：",  "AbstractExportDeclarationService_4", "taxc-tsate-business"))
                        .append(result.getMessage()).append(System.lineSeparator());
                if (!continueBatch) {
                    // 不连续的话，失败则终止
                    break;
                }
            }
        }
        dealBusinessLog(failDeclarationData,vo.getRecordId(),"failData");
        // Success depends only on the collected error text, so no separate flag is kept in the
        // loop.
        if (StringUtil.isBlank(errorMsg.toString())) {
            taskResult.setSuccess(true);
        }
        taskResult.setMessage(errorMsg.toString());
        return taskResult;
    }


    /**
     * 接口下载批次数据并保存
     *
     * @param vo
     * @param batchDatas
     */
    private TaxResult<ExportDeclarationRespVo> getABatchTaskResult(ExportDeclarationTaskVo vo, List batchDatas) {
        // Starts as failed and is marked successful only after both download and save succeed;
        // every early return keeps the failed state and sets a message.
        TaxResult<ExportDeclarationRespVo> taskResult = TaxResultBuilder.buildFailedResult();
        TaxResult<ExportDeclarationRespVo> result;
        // 下载
        try {
            result = downLoadExportDeclaration(vo, batchDatas);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("接口调用处理异常：%1S",  "AbstractExportDeclarationService_14", "taxc-tsate-business"), e.getMessage());
            logger.error("downLoadExportDeclaration error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(msg);
            return taskResult;
        }
        logger.info("downLoadExportDeclaration 1,downLoadExportDeclaration ,result  success={} msg={},data={}", result.isSuccess(), result.getMessage(), JSON.toJSONString(result.getData()));
        if (!result.isSuccess()) {
            taskResult.setMessage(result.getMessage());
            return taskResult;
        }
        ExportDeclarationRespVo respData = result.getData();
        // Data is attached before saving, so callers still see the response, including its fail
        // list, when the save then throws or fails.
        taskResult.setData(respData);

        // 保存
        TaxResult<Integer> dataHandleResult;
        try {
            // Only the response's declaration data is passed on; the handler returns the saved
            // count as its data.
            dataHandleResult = exportInputService.dataHandle(respData.getExportDeclarationData(), vo);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("业务调用处理异常：%1S",  "AbstractExportDeclarationService_1", "taxc-tsate-business"), e.getMessage());
            logger.error("exportDeclaration dataHandle error：{}", ExceptionUtil.toString(e));
            taskResult.setMessage(msg);
            return taskResult;
        }
        // The count is stored even when the save reports failure, so the scheduled sync path still
        // counts those items.
        respData.setSuccessSaveSize(dataHandleResult.getData());
        taskResult.setData(respData);
        logger.info("downLoadExportDeclaration 2,dataHandle,result" +
                        "  success={} msg={},data={}", dataHandleResult.isSuccess(),
                dataHandleResult.getMessage(), JSON.toJSONString(dataHandleResult.getData()));
        if (!dataHandleResult.isSuccess()) {
            taskResult.setMessage(dataHandleResult.getMessage());
            return taskResult;
        }
        taskResult.setSuccess(true);
        taskResult.setMessage(getSuccessMsg(dataHandleResult));
        return taskResult;
    }

    /**
     * 成功信息
     *
     * @param result
     */
    private String getSuccessMsg(TaxResult result) {
        return result.getMessage();
    }


    /**
     * Skips empty lists and only logs write errors, so a detail-log failure never changes the task
     * result.
     */
    private void dealBusinessLog(List result,Long recordId,String key){
        if(CollectionUtils.isEmpty(result))return;
        try {
            TsateDeclareRecordBusiness.dealDetailLog(result,recordId,key,null);
        }
        catch (Exception e){
            logger.error("exportDeclaration dealBusniesslLog error：{}", ExceptionUtil.toString(e));
        }
    }

    /**
     * Writes the total under the "total" key that the scheduled sync path reads, together with a
     * start message; errors are only logged.
     */
    public static void saveTotalCount(int total,Long recordId){
        try {
            StringBuilder builder = new StringBuilder(ResManager.loadKDString("可采集关单数：",  "AbstractExportDeclarationService_9", "taxc-tsate-business"))
                    .append(total)
                    .append(ResManager.loadKDString("，开始下载。",  "AbstractExportDeclarationService_15", "taxc-tsate-business"));
            TsateDeclareRecordBusiness.dealDetailLog(Integer.valueOf(total),recordId,"total",builder.toString());
        }
        catch (Exception e){
            logger.error("exportDeclaration dealBusniesslLog error：{}", ExceptionUtil.toString(e));
        }
    }
}
