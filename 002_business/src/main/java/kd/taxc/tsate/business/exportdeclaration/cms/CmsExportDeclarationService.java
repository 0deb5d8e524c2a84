/*
 * Downloads export declarations from the CMS API in two phases, built on the base export service.
 * getAllExportDeclarationForBatch pages through the declaration list for the task's tax number and
 * date range and collects EntryId to CusCiqNo pairs. It then saves the total and drops entries
 * whose EntryId matches an audited bill. downLoadExportDeclaration fetches full data for one batch
 * of numbers and sorts each response into success data or failed numbers.
 */
package kd.taxc.tsate.business.exportdeclaration.cms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tsate.business.api.cms.exportdeclaration.CmsExportDeclarationAPl;
import kd.taxc.tsate.business.exportdeclaration.AbstractExportDeclarationService;
import kd.taxc.tsate.business.exportdeclaration.ExportDeclarationInputDataHandlerService;
import kd.taxc.tsate.common.api.cms.CmsRepVo;
import kd.taxc.tsate.common.helper.TaxResultBuilder;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationRespVo;
import kd.taxc.tsate.common.task.exportdeclaration.ExportDeclarationTaskVo;
import kd.taxc.tsate.common.util.DateUtils;

public class CmsExportDeclarationService extends AbstractExportDeclarationService {


    private static final Log logger = LogFactory.getLog(CmsExportDeclarationService.class);

    /**
     * Passes true as the base class's second argument. The other constructors forward the batch
     * page size and, optionally, the continue-batch flag.
     */
    public CmsExportDeclarationService(ExportDeclarationInputDataHandlerService exportInputService) {
        super(exportInputService, true);

    }

    public CmsExportDeclarationService(Integer batchPageSize,
                                       Boolean continueBatch,
                                       ExportDeclarationInputDataHandlerService exportInputService){
        super(batchPageSize,continueBatch,exportInputService);
    }
    public CmsExportDeclarationService(Integer batchPageSize,
                                       ExportDeclarationInputDataHandlerService exportInputService){
        super(batchPageSize,exportInputService);
    }

    /**
     * 获取所有报关单（所有批次）
     */
    @Override
    public TaxResult<List> getAllExportDeclarationForBatch(ExportDeclarationTaskVo vo) {
        // Every early return below hands back this failed result with only its message set.
        TaxResult result = TaxResultBuilder.buildFailedResult();
        if (StringUtil.isBlank(vo.getNsrsbh())){
            result.setMessage(ResManager.loadKDString("未找到对应税务组织税号。", "CmsExportDeclarationService_0", "taxc-tsate-business", new Object[0]));
            return result;
        }
        int pageNo = 1;
        // This value is not sent to the API. It only bounds the paging loop, which fetches pages
        // until pageNo*30 reaches Total, so it must equal the page size the API uses.
        int pageSize = 30;
        // Keyed by EntryId, so a number seen on two pages keeps the CusCiqNo from the later page.
        Map<String,String> entryIdDecNoMap = new HashMap<>();
        //先请求第一页
        TaxResult<CmsRepVo> declSwList = this.getDeclSwList(vo, pageNo);
        if (!declSwList.isSuccess()) {
            result.setMessage(String.format(ResManager.loadKDString("分批下载中存在失败批次：第%s批出错。原因：%s", "CmsExportDeclarationService_1", "taxc-tsate-business", new Object[0]), pageNo, declSwList.getMessage()));
            return result;
        }
        //把第一页报关单放到map
        this.setDecNoListByResult(entryIdDecNoMap, declSwList);
        // Total comes from the first page's response and fixes how many more pages are requested.
        int total = declSwList.getData().getJSONObjectData().getInteger("Total");
        //Total=0，根据条件未找到报关单
        if (total == 0) {
            result.setMessage(ResManager.loadKDString("根据条件未找到报关单，请调整后下载。", "CmsExportDeclarationService_2", "taxc-tsate-business", new Object[0]));
            return result;
        }
        //分页处理
        while (pageNo * pageSize < total) {
            pageNo++;
            TaxResult<CmsRepVo> pageResult = this.getDeclSwList(vo, pageNo);
            logger.info("CMS downLoadExportDeclaration pageNo={},result success={} msg={},data={}", pageNo, pageResult.isSuccess(), pageResult.getMessage(), JSON.toJSONString(pageResult.getData().getData()));
            // One failed page aborts the whole download. Pairs gathered so far are discarded and
            // no total is saved.
            if (!pageResult.isSuccess()) {
                result.setMessage(String.format(ResManager.loadKDString("分批下载中存在失败批次：第%s批出错。原因：%s", "CmsExportDeclarationService_1", "taxc-tsate-business", new Object[0]), pageNo, pageResult.getMessage()));
                return result;
            }
            this.setDecNoListByResult(entryIdDecNoMap, pageResult);
        }
        // The saved total is the API's count before audited declarations are removed, so it can
        // exceed the size of the returned list.
        this.saveTotalCount(total, vo.getRecordId());
        result.setData(this.filterAuditedData(entryIdDecNoMap));
        result.setSuccess(true);
        return result;
    }

    /**
     *   剔除已审核的报关单，返回其余报关单的CusCiqNo
     */
    private List<String> filterAuditedData(Map<String,String> entryIdDecNoMap) {
        // Audited bills are matched by comparing their billno with EntryId. The list returned
        // holds CusCiqNo values, not EntryIds.
        List<String> entryIds = entryIdDecNoMap.entrySet().stream().map(o -> o.getKey()).collect(Collectors.toList());
        List<String> auditedNos = BgdHelper.getAuditedNos(entryIds);
        for (String auditedNo : auditedNos) {
            entryIdDecNoMap.remove(auditedNo);
        }
        return entryIdDecNoMap.entrySet().stream().map(o -> o.getValue()).collect(Collectors.toList());
    }


    @Override
    public TaxResult<ExportDeclarationRespVo> downLoadExportDeclaration(ExportDeclarationTaskVo vo, List batchData) {
        // The base download runs first, and its result object is the one returned, with the CMS
        // outcome added to it.
        TaxResult dataHandleResult = super.downLoadExportDeclaration(vo, batchData);
        TaxResult<CmsRepVo> declSwData = CmsExportDeclarationAPl.getDeclSwData(batchData);
        JSONArray respData = declSwData.getData().getJSONArraryData();
        if (!declSwData.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();
            this.buildErrorMsgByDataResuilt(declSwData, errorMsg, batchData);
            dataHandleResult.setMessage(errorMsg.toString());
            return dataHandleResult;
        }
        // A failure above means the whole call failed. Failures of single declarations are
        // detected below by a missing DecData instead.
        ExportDeclarationRespVo respVo = new ExportDeclarationRespVo();
        List<String> failData = new ArrayList<>();
        List<Map> successData = new ArrayList<>();
        for (int i = 0; i < respData.size(); i++) {
            JSONObject respJson = respData.getJSONObject(i);
            //如果DecData为空，说明获取报关单数据错误
            if (respJson.getJSONObject("DecData") == null) {
                // Failed declarations are recorded by DecNo, so they can be reported without
                // stopping the rest of the batch.
                failData.add(respJson.getString("DecNo"));
            } else {
                successData.add(respJson.toJavaObject(Map.class));
            }
        }
        respVo.setFailDeclarationData(failData);
        respVo.setExportDeclarationData(successData);
        // Marked successful even when every declaration lands in failData.
        dataHandleResult.setSuccess(true);
        dataHandleResult.setData(respVo);
        return dataHandleResult;
    }

    private TaxResult<CmsRepVo> getDeclSwList(ExportDeclarationTaskVo vo, int pageNo) {
        return CmsExportDeclarationAPl.getDeclSwList(DateUtils.format(vo.getStartUpdateDate()), DateUtils.format(vo.getEndUpdateDate()), pageNo, vo
                .getNsrsbh(), vo.getClearanceStatus(), vo.getExportDeclarationNo());
    }


    //将非空的EntryId及对应的CusCiqNo放入map中
    private void setDecNoListByResult(Map<String,String> entryIdDecNoMap, TaxResult<CmsRepVo> declSwList) {
        // Rows without an EntryId are dropped, because EntryId is the map key and is later matched
        // against bill numbers.
        JSONArray rows = declSwList.getData().getJSONObjectData().getJSONArray("Rows");
        for (Object row : rows) {
            JSONObject rowObj = (JSONObject) row;
            String entryId = rowObj.getString("EntryId");
            if (StringUtil.isNotBlank(entryId)) {
                entryIdDecNoMap.put(entryId,rowObj.getString("CusCiqNo"));
            }
        }
    }

    //根据报错结果设置报错信息
    private void buildErrorMsgByDataResuilt(TaxResult<CmsRepVo> declSwData, StringBuilder errorMsg, List<String> decNoListPage) {
        // The message is the label, then each batch number followed by a comma, then the API
        // message and a line separator.
        errorMsg.append(ResManager.loadKDString("单号：", "CmsExportDeclarationService_3", "taxc-tsate-business", new Object[0]));
        for (String s : decNoListPage) {
            errorMsg.append(s).append(",");
        }
        errorMsg.append(ResManager.loadKDString("获取报关单数据错误：", "CmsExportDeclarationService_4", "taxc-tsate-business", new Object[0])).append(declSwData.getMessage()).append(System.lineSeparator());
    }
}
