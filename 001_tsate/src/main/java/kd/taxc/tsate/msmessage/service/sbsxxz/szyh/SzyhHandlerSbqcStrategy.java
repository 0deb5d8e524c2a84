/*
 * Handles the declaration-list download: queries both the data rows and the zip of files for the
 * month, builds the rows, uploads the files against the header and saves.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SzyhSbsxxzRespVo;

/**
 * @Description SZYH-申报清册信息服务
 */
public class SzyhHandlerSbqcStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {
    /**
     * 业务类型 DECLARE_LIST:申报清册
     */
    private static final String BUSINESSTYPE = "DECLARE_LIST";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        ApiResult result = doDataQuery(BUSINESSTYPE, sbsxxzVo);
        // Both API calls finish before the header exists; declareDataInfo runs before
        // buildBodysAndFile, so a bad data response throws outside its wrapper.
        ApiResult fileResult = doFileQuery(BUSINESSTYPE, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        buildBodysAndFile(groupInstance,declareDataInfo(result),taxOrgId, fileResult);
        savaData(groupInstance);
    }

    @Override
    DynamicObject buildBody(DynamicObjectCollection checklist, SzyhSbsxxzRespVo vo, Long zspmId, Long zsxmId,
        Long taxOrgId) {
        DynamicObject object = super.buildBody(checklist, vo, zspmId, zsxmId, taxOrgId);
        // Replaces the sbsx the base filled from getSbbmc with getNssbb.
        object.set("sbsx", vo.getNssbb());
        return object;
    }
}
