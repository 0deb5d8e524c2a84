/*
 * Handles the declaration-result download: queries one month of filing data, builds a header and
 * rows, and saves them, with no file query and no write-back. Each row adds filing dates, tax
 * amounts and a voucher number to the common fields.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;

/**
 * @Description SZYH-申报结果信息服务
 */
public class SzyhHandlerSbjgxxStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {


    /**
     * 业务类型 DECLARE_RES:申报结果
     */
    private static final String BUSINESSTYPE = "DECLARE_RES";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        // Query, header creation, row building and save run in this order; an API or parse failure
        // throws before anything is saved.
        ApiResult result = doDataQuery(BUSINESSTYPE, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        buildBodys(groupInstance, declareDataInfo(result), taxOrgId);
        savaData(groupInstance);
    }

    @Override
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,
        Long taxOrgId) {
        // Starts from the common row, then overwrites or adds fields.
        DynamicObject object = super.buildBody(checklist, vo, zspmId, zsxmId, taxOrgId);

        // Overwrites the sbqx the base set from getSbjzrq with this response's own getSbqx value.
        object.set("sbqx", DateUtils.stringToDate(vo.getSbqx()));
        object.set("sbrq", DateUtils.stringToDate(vo.getSbrq()));
        // Amount strings become BigDecimal through BigDecimalUtil.
        object.set("ynse", BigDecimalUtil.stringToBigDecimal(vo.getYnsr()));
        object.set("ybtse", BigDecimalUtil.stringToBigDecimal(vo.getYbtse()));
        object.set("yzpzxh", vo.getYzpzxh());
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
