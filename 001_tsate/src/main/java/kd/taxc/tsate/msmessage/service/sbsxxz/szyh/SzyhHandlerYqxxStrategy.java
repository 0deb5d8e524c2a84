/*
 * Handles the overdue download: queries data and files for the month, then builds rows with only
 * the common fields, uploads the files and saves.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.szyh;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.SbsxxzHandlerStrategy;

/**
 * @Description SZYH-逾期信息服务
 */
public class SzyhHandlerYqxxStrategy extends AbstractSzyhBaseDataHandler implements SbsxxzHandlerStrategy {
    /**
     * 业务类型 OVERDUE:逾期
     */
    private static final String BUSINESSTYPE = "OVERDUE";

    @Override
    public void handlerSbsxxzDownLoad(SBMessageBaseVo sbsxxzVo) {
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        ApiResult result = doDataQuery(BUSINESSTYPE, sbsxxzVo);
        // Files are fetched before the data response is parsed, so a bad data response still
        // throws after both calls.
        ApiResult fileResult = doFileQuery(BUSINESSTYPE, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        buildBodysAndFile(groupInstance, declareDataInfo(result), taxOrgId, fileResult);
        savaData(groupInstance);
    }

}
