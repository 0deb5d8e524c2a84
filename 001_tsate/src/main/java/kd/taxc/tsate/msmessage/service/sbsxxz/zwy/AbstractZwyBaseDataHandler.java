/*
 * Downloads declaration items for one taxpayer and stores them as a group record. handle reads the
 * tax org id, queries the remote service with the task type and the taxpayer id (nsrsbh), and
 * parses the response into row objects. It then creates a new group instance, fills its header and
 * rows, and saves it. The steps must run in this order, because the rows come from the query
 * result and saving needs the fully built group. Subclasses choose the task type and extend
 * buildBody with their own row fields.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz.zwy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.AbstractBaseDataHandler;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.ZwySbsxxzRespVo;
import kd.taxc.tsate.msmessage.service.zwy.api.ZwyApi;

public abstract class AbstractZwyBaseDataHandler extends AbstractBaseDataHandler<ZwySbsxxzRespVo> {

    private static Log logger = LogFactory.getLog(AbstractZwyBaseDataHandler.class);

    private final static String SUCCESS_CODE = "0";

    private final static String CODE_NUMBER = "code";
    private final static String DATA_NUMBER = "data";

    @Override
    public void handle(String taskType, SBMessageBaseVo sbsxxzVo) {
        Long taxOrgId = sbsxxzVo.getLong(SbsxxzMessageVo.Key.TAXORG);
        ApiResult result = doDataQuery(taskType, sbsxxzVo);
        DynamicObject groupInstance = newGroupInstance(sbsxxzVo);
        buildBodys(groupInstance, declareZwyDataInfo(result), taxOrgId);
        savaData(groupInstance);
    }

    @Override
    public DynamicObject buildBodys(DynamicObject groupInstance, List<ZwySbsxxzRespVo> resp, Long taxOrgId) {
        // The tax org name is written to the group header before the base class builds the rows,
        // so each saved group carries the name looked up from taxOrgId.
        buildDafultTaxOrgName(groupInstance, taxOrgId);
        return super.buildBodys(groupInstance, resp, taxOrgId);
    }

    private void buildDafultTaxOrgName(DynamicObject groupInstance, Long taxOrgId) {
        groupInstance.set("swjgmc", BastaxTaxorgBusiness.getTaxOrganNameById(taxOrgId));
    }

    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo vo) {
        String nsrsbh = vo.getString(SbsxxzMessageVo.Key.NSRSBH);
        logger.info("zwy - sbsxxz 发起申报事项下载请求 nsrsbh={} type={}", nsrsbh, taskType);
        // The task type is sent unchanged to the remote query, so each subclass's BUSINESSTYPE
        // selects which kind of items the service returns.
        return ZwyApi.declareDataQuery(taskType, nsrsbh);
    }

    /**
     * 处理申报事项数据
     *
     * @param result
     */
    List<ZwySbsxxzRespVo> declareZwyDataInfo(ApiResult result) {
        logger.info("zwy - sbsxxz 开始处理申报事项数据 isSuccess={} msg={} data={}"
                , result.getSuccess(), result.getMessage(), result.getData());
        // The response is treated as successful when its "code" entry equals "0", and its rows are
        // read from the "data" entry as ZwySbsxxzRespVo objects.
        return declareDataInfo(result, CODE_NUMBER, SUCCESS_CODE, DATA_NUMBER, ZwySbsxxzRespVo.class);
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> dataMap, DynamicObjectCollection checklist, ZwySbsxxzRespVo vo) {
        DynamicObject body = super.buildBody(dataMap, checklist, vo);
        // Every row gets its deadline and its period start and end from the response strings.
        // Subclasses call this first and may overwrite these fields afterwards.
        body.set(MetadataUtil.slipNumber("checklist.sbqx"), DateUtils.stringToDate(vo.getSbqx()));
        body.set(MetadataUtil.slipNumber("checklist.skssqq"), DateUtils.stringToDate(vo.getPeriodBegin()));
        body.set(MetadataUtil.slipNumber("checklist.skssqz"), DateUtils.stringToDate(vo.getPeriodEnd()));
        return body;
    }
}
