/*
 * Handles the deduction-result download: queries one month of payment data, builds a header and
 * rows, saves them, then writes back the e-tax ticket and payment voucher numbers for the saved
 * header. Each row extends the common fields with filing and payment dates, amounts and ticket
 * details; no attachment query is made.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.checklist.CheckListDownloadedDataBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.ExceptionUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;

/**
 * @Description SZYH-缴款结果信息服务
 */
public class SzyhHandlerJkjgxxStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {

    private static Log logger = LogFactory.getLog(SzyhHandlerJkjgxxStrategy.class);

    /**
     * 业务类型 DEDUCTION_RES:缴款结果
     */
    private static final String BUSINESSTYPE = "DEDUCTION_RES";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        // The data query, header creation, row building and save run in this order; any failure
        // before the save throws and nothing is stored.
        ApiResult result = doDataQuery(BUSINESSTYPE, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        buildBodys(groupInstance, declareDataInfo(result), taxOrgId);
        savaData(groupInstance);
        // The write-back runs after the save because it looks records up by the header id set in
        // buildBodys; its failure is only logged, so the saved rows stay and the download still
        // completes.
        try {
            // 下载完成后反写电子税票和缴款凭证
            CheckListDownloadedDataBusiness.reverseElectrictaxnoAndYspznoById(groupInstance.getLong("id"),
                SupplierEnum.SZYH);
        } catch (Exception e) {
            logger.error("反写缴款记录时异常：{}", e.getMessage());
            logger.error("堆栈：{}", ExceptionUtil.toString(e));
        }
    }

    @Override
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,
        Long taxOrgId) {
        // Starts from the common row, then adds payment fields.
        DynamicObject object = super.buildBody(checklist, vo, zspmId, zsxmId, taxOrgId);
        object.set("sbrq", DateUtils.stringToDate(vo.getSbrq()));
        object.set("jkrq", DateUtils.stringToDate(vo.getJkrq()));
        object.set("jkqx", DateUtils.stringToDate(vo.getJkqx()));
        // Amount strings are converted to BigDecimal through BigDecimalUtil.
        object.set("yjse", BigDecimalUtil.stringToBigDecimal(vo.getYjsk()));
        object.set("sjje", BigDecimalUtil.stringToBigDecimal(vo.getSjje()));
        object.set("znj", BigDecimalUtil.stringToBigDecimal(vo.getZnj()));
        object.set("yzpzxh", vo.getYzpzxh());
        object.set("sksx", vo.getSksx());
        object.set("skzt", vo.getSkzt());
        // 电子税票号码
        object.set("dzsph", vo.getDzsphm());
        return object;
    }

    @Override
    DynamicObject newGroupInstance(SBMessageBaseVo vo) {
        DynamicObject instance = super.newGroupInstance(vo);
        // Header flag xqzs is set to "0" after the common header is built.
        instance.set("xqzs", "0");
        return instance;
    }

}
