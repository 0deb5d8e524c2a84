/*
 * Runs the shared download with task type "djk". Each row gets the parent's date fields plus a
 * voucher type name and a payment deadline taken from debitEnd. It also gets the payable tax and
 * late fee, parsed from strings into BigDecimal, and the tax authority name.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.BigDecimalUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;

/**
 * 待缴款
 */
public class ZwyHandlerDjkStrategy extends AbstractZwyBaseDataHandler implements SbsxxzHandlerStrategy {

    private final static String BUSINESSTYPE = "djk";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
        DynamicObject body = super.buildBody(dataMap, checklist, vo);
        // These fields are set after the parent's, so they add to the parent's deadline and period
        // fields rather than replacing them.
        body.set(MetadataUtil.slipNumber("checklist.yzpzzlmc"), vo.getYzpzzlMc());
        body.set(MetadataUtil.slipNumber("checklist.jkqx"), DateUtils.stringToDate(vo.getDebitEnd()));
        // The amount and the late fee (znj) arrive as strings and are converted to BigDecimal
        // before they are stored.
        body.set(MetadataUtil.slipNumber("checklist.yjse"), BigDecimalUtil.stringToBigDecimal(vo.getAmount()));
        body.set(MetadataUtil.slipNumber("checklist.znj"), BigDecimalUtil.stringToBigDecimal(vo.getZnj()));
        body.set(MetadataUtil.slipNumber("checklist.skssswjgmc"), vo.getSkssSwjgMc());
        return body;
    }
}
