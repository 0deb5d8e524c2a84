/*
 * Runs the shared download with task type "wddb". Each row stores the item name in sbsx and the
 * item type name in sbjg. It also replaces the parent's deadline with the date parsed from jzrq.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;

/**
 * 待办事项
 */
public class ZwyHandlerWddbStrategy extends AbstractZwyBaseDataHandler implements SbsxxzHandlerStrategy {

    private final static String BUSINESSTYPE = "wddb";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        handle(BUSINESSTYPE, sbsxxzVo);
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
        DynamicObject body = super.buildBody(dataMap, checklist, vo);
        body.set(MetadataUtil.slipNumber("checklist.sbsx"), vo.getSxmc());
        // The item type name goes into the sbjg field.
        body.set(MetadataUtil.slipNumber("checklist.sbjg"), vo.getSxlxMc());

        //任务到期日期
        body.set(MetadataUtil.slipNumber("checklist.sbqx"), DateUtils.stringToDate(vo.getJzrq()));
        return body;
    }
}
