/*
 * Fetches a company's tax-type approval details from the Qxy supplier and stores them, by
 * overriding the hooks of AbstractQxyBaseService. getTaskResult and getBusinessData both resolve
 * data through QxyOrgInfoApi. dealBusinessData rejects a payload with no "sfzxxDtos" entries, then
 * converts the rest and saves it for the organisation and record in the message.
 */
package kd.taxc.tsate.msmessage.service.qxy.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.tsate.business.company.TsateCompanyInfoBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.helper.sfzhdxx.TsateSfzhdxxHelper;
import kd.taxc.tsate.msmessage.service.qxy.api.QxyOrgInfoApi;
import kd.taxc.tsate.msmessage.service.qxy.bean.RepTaskData;

import org.apache.commons.collections.CollectionUtils;

public class QxySjOrgInfoService extends AbstractQxyBaseService {

    private static Log logger = LogFactory.getLog(QxySjOrgInfoService.class);

    @Override
    public TaxResult sendTask(SBMessageBaseVo SBMessageBaseVo) {
        logger.info("qyx-开始下发税务采集任务");
        // Only adds a log line; task creation itself is left to the base class.
        return super.sendTask(SBMessageBaseVo);
    }

    @Override
    public TaxResult<RepTaskData> getTaskResult(SBMessageBaseVo SBMessageBaseVo) {
        // The supplier-side company id is looked up from the taxpayer number for the QXY supplier.
        String qyId = TsateCompanyInfoBusiness.getQyId(SBMessageBaseVo.getNsrsbh(), SupplierEnum.QXY);
        return QxyOrgInfoApi.loadOrgTaxInfo(qyId);
    }

    @Override
    public void syncData(SBMessageBaseVo SBMessageBaseVo) {
        try {
            logger.info("qyx-开始进行税种核定信息获取");
            // Any exception from the base flow is logged and swallowed, so a failed sync never
            // reaches the caller.
            super.syncData(SBMessageBaseVo);
        } catch (Exception e) {
            logger.error("税种核定信息获取异常：error={} rocordId={}", ExceptionUtil.toString(e));
        }

    }

    @Override
    public TaxResult<RepTaskData> getBusinessData(String qyId, SBMessageBaseVo SBMessageBaseVo,TaxResult<RepTaskData> taskResult) {
        // Only qyId is used; the message object and the earlier task result are ignored.
        return QxyOrgInfoApi.queryOrgInfo(qyId);
    }

    @Override
    public void dealBusinessData(TaxResult<RepTaskData> businessData, SBMessageBaseVo SBMessageBaseVo) {
        super.dealBusinessData(businessData, SBMessageBaseVo);
        // The cast assumes the origin data is a JSONObject; any other type throws
        // ClassCastException.
        JSONObject orgInfo = (JSONObject) businessData.getData().getOriginData();
        // A missing or empty "sfzxxDtos" array aborts with a business exception whose text ends
        // with the supplier's own message.
        if (CollectionUtils.isEmpty(orgInfo.getJSONArray("sfzxxDtos"))) {
            throw new KDBizException(ResManager.loadKDString("企享云下载接口未正常返回数据，请联系技术人员。接口返回提示：",
                    "QxyDeclareFileService_2", "taxc-tsate-mservice") + businessData.getMessage());
        }
        // Re-parsing the JSON text yields a plain Map, which is the form dataConversion takes.
        Map<String, Object> approvedData = JSON.parseObject(orgInfo.toString(), Map.class);
        TsateSfzhdxxHelper.saveAndCompareData(TsateSfzhdxxHelper.dataConversion(SBMessageBaseVo, approvedData, SupplierEnum.QXY), SBMessageBaseVo.getOrg(), SBMessageBaseVo.getId());
    }

    @Override
    public String getFailMsg(String msg) {
        return String.format(ResManager.loadKDString("税种核定信息下载时异常：%s",
                "QxyDeclareFileService_4", "taxc-tsate-mservice"), msg);
    }
}
