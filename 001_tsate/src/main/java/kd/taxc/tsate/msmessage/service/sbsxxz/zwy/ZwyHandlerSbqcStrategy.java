/*
 * Runs the shared download with task type "sbqc". Each row gets the declaration type name and a
 * status flag from isSb. The row's period comes from the two-element period list, not from the
 * parent's periodBegin and periodEnd. When both ends parse and the end falls before the start,
 * they are swapped.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;

/**
 * 申报清册
 */
public class ZwyHandlerSbqcStrategy extends AbstractZwyBaseDataHandler implements SbsxxzHandlerStrategy {

    private final static String BUSINESSTYPE = "sbqc";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
        DynamicObject body = super.buildBody(dataMap, checklist, vo);
        body.set(MetadataUtil.slipNumber("checklist.sbsx"), vo.getSbzlMc());
        // The list must hold at least two entries: index 0 is the start and index 1 is the end. A
        // shorter list makes get throw.
        List<String> period = vo.getPeriod();

        //申报起止，起始晚于结束时互换
        Date skssqq = DateUtils.stringToDate(period.get(0));
        Date skssqz = DateUtils.stringToDate(period.get(1));
        // For example, if index 0 parses to the 31st and index 1 to the 1st of the same month, the
        // row stores the 1st as start and the 31st as end. If either date is null, no swap
        // happens.
        if(skssqq != null && skssqz != null && skssqz.before(skssqq)) {
            Date midDate = skssqq;
            skssqq = skssqz;
            skssqz = midDate;
        }
        // These two sets overwrite the period fields that the parent buildBody wrote from
        // periodBegin and periodEnd.
        body.set(MetadataUtil.slipNumber("checklist.skssqq"), skssqq);
        body.set(MetadataUtil.slipNumber("checklist.skssqz"), skssqz);
        body.set(MetadataUtil.slipNumber("checklist.sbzt"), vo.isSb());

        return body;
    }
}
