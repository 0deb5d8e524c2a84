/*
 * Turns a declaration-item download response into a checklist header with body lines.
 * declareDataInfo checks the API result and parses the item list, and newGroupInstance builds the
 * header from message fields. buildBodys resolves tax item and tax category ids by name and adds
 * one line per item. savaData then stores that same header, so the header object passes from
 * newGroupInstance through buildBodys to savaData.
 */
package kd.taxc.tsate.msmessage.service.sbsxxz;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.taxc.tsate.business.TsateDeclareChecklistBusiness;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.DBUtils;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.domain.SBMessageBaseVo;
import kd.taxc.tsate.msmessage.domain.SbsxxzMessageVo;
import kd.taxc.tsate.msmessage.service.sbsxxz.dao.SbsxxzBaseRespVo;

/**
 * 基础数据处理
 */
public abstract class AbstractBaseDataHandler<T extends SbsxxzBaseRespVo> implements ISbsxxzBaseDataHandler<T> {

    /**
     * DBUtils.getLongId draws the header id from this table's id sequence in buildBodys.
     */
    private static final String TABLE_NAME = "t_tsate_checklist_head";

    public void handle(String taskType, SBMessageBaseVo baseVo) {
    }

    /**
     * This base class returns null for both queries, so a caller that uses them unchanged gets no
     * ApiResult.
     */
    @Override
    public ApiResult doDataQuery(String taskType, SBMessageBaseVo msgQuery) {
        return null;
    }

    @Override
    public ApiResult doFileQuery(String taskType, SBMessageBaseVo msgQuery) {
        return null;
    }

    /**
     * OPERATTIME is read as epoch milliseconds and unboxed by new Date, so it must be present.
     * Formatting it as yyyy-MM and parsing it back drops the day and time, which gives the month
     * the download is filed under.
     */
    @Override
    public DynamicObject newGroupInstance(SBMessageBaseVo baseVo) {
        Long orgId = baseVo.getLong(SbsxxzMessageVo.Key.ORG);
        String source = baseVo.getString(SbsxxzMessageVo.Key.DATASOURCE);
        Long creator = baseVo.getLong(SbsxxzMessageVo.Key.OPERATOR);
        Date operateTime = new Date(baseVo.getLong(SbsxxzMessageVo.Key.OPERATTIME));
        Long taskId = baseVo.getLong(SbsxxzMessageVo.Key.TASK_ID);
        String formatDate = DateUtils.format(operateTime, "yyyy-MM");
        Date downLoadTime = DateUtils.stringToDate(formatDate, "yyyy-MM");

        return TsateDeclareChecklistBusiness.newGroupInstance(orgId, source, creator, operateTime, downLoadTime, taskId, "0");
    }


    /**
     * Holds the fields every body line shares. compareresult starts as "0" on each new line, and
     * taxorg carries nsAgent.
     */
    Map<String, Object> buildCommonData(Long zspm, Long zsxm, Long nsAgent, SbsxxzBaseRespVo subResp) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("zsxm", zsxm);
        data.put("zspm", zspm);
        data.put("sbzt", subResp.getSbzt());
        data.put("taxorg", nsAgent);
        data.put("compareresult", "0");
        return data;
    }


    /**
     * Runs three checks in order, each throwing KDBizException: the call succeeded, the code entry
     * equals codeVal, and field is present and non-empty. The code is compared as a string, so a
     * numeric 200 in the response matches "200", and a missing code becomes "null". The field
     * value is written back to JSON and parsed as a list of classzz; this method's T shadows the
     * class's T.
     */
    protected <T extends SbsxxzBaseRespVo> List<T> declareDataInfo(ApiResult downLoadRes, String code, String codeVal, String field, Class<T> classzz) {
        if (!downLoadRes.getSuccess()) {
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败:", "AbstractBaseDataHandler_0", "taxc-tsate-mservice", new Object[0]) + downLoadRes.getMessage());
        }

        Object data = downLoadRes.getData();
        Map<String, Object> dataMap = JsonUtil.fromJson(data.toString(), Map.class);
        if (!StringUtils.equals(codeVal, String.valueOf(dataMap.get(code)))) {
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败:", "AbstractBaseDataHandler_0", "taxc-tsate-mservice", new Object[0]) + data.toString());
        }
        Object dataInfo = dataMap.get(field);
        if (dataInfo == null || EmptyCheckUtils.isEmpty(dataInfo.toString())) {
            throw new KDBizException(ResManager.loadKDString("调用申报事项下载接口失败,缺失关键Data信息: ", "AbstractBaseDataHandler_1", "taxc-tsate-mservice", new Object[0]) + downLoadRes.getMessage());
        }
        return JSON.parseArray(JSON.toJSONString(dataInfo), classzz);
    }


    /**
     * Empty hook that buildBodys calls first, before any line exists.
     */
    public void beforeBuildBodys(DynamicObject groupInstance, List<T> mainData, Long nsAgent) {
    }

    @Override
    public DynamicObject buildBodys(DynamicObject groupInstance, List<T> mainData, Long nsAgent) {
        beforeBuildBodys(groupInstance, mainData, nsAgent);
        DynamicObjectCollection lines = TsateDeclareChecklistBusiness.newBodyByChecklisHead(groupInstance);
        List<String> zsxmNames = new ArrayList<>();
        List<String> zspmNames = new ArrayList<>();

        // This first pass gathers the non-empty names so each lookup table is fetched once for the
        // whole list rather than once per item.
        for (T t : mainData) {
            String zsxmName = t.getZsxm();
            String zspmName = t.getZspm();
            if (StringUtils.isNotEmpty(zsxmName)) {
                zsxmNames.add(zsxmName);
            }
            if (StringUtils.isNotEmpty(zspmName)) {
                zspmNames.add(zspmName);
            }
        }

        DynamicObjectCollection zspms = TsateZspmAndZsxmBusiness.getZspmByNames(zspmNames);

        DynamicObjectCollection zsxms = TsateZspmAndZsxmBusiness.getZsxmByNames(zsxmNames);


        for (T subResp : mainData) {
            String zsxmName = subResp.getZsxm();
            String zspmName = subResp.getZspm();
            Long zsxm = null;
            // If several tax items share a name, the first one returned is used. A missing or
            // unmatched name leaves zsxm null, and that null is still passed to
            // getZspmCheckTaxtype.
            Optional<DynamicObject> firstZsxm = zsxms.stream().filter(e -> e.getString("name").equals(zsxmName)).findFirst();
            if (firstZsxm.isPresent()) {
                zsxm = firstZsxm.get().getLong("id");
            }
            // 获取所有的税费种为zspmName的
            List<DynamicObject> matchedZspms = zspms.stream().filter(e -> e.getString("name").equals(zspmName)).collect(Collectors.toList());
            // 获取税种名称为zspmName,并且征收项目为zsxm的税费种
            Long zspm = TsateZspmAndZsxmBusiness.getZspmCheckTaxtype(matchedZspms, zsxm);
            Map<String, Object> lineData = buildCommonData(zspm, zsxm, nsAgent, subResp);
            // Each item yields exactly one line, kept in mainData order.
            lines.add(buildBody(lineData, lines, subResp));
        }
        // The header id is assigned only after all lines are built.
        long id = DBUtils.getLongId(TABLE_NAME);
        groupInstance.set("id", id);
        return groupInstance;
    }

    @Override
    public DynamicObject buildBody(Map<String, Object> mapData, DynamicObjectCollection lines, T subResp) {
        return TsateDeclareChecklistBusiness.newInstanceBody(lines, mapData);
    }

    @Override
    public void savaData(DynamicObject groupInstance) {
        // Saves under the month in the header's rqfz field and its tasktype, so both must already
        // be set on groupInstance.
        TsateDeclareChecklistBusiness.savaGroupByCurrentMonth(groupInstance, groupInstance.getDate("rqfz"), groupInstance.getLong("tasktype"));
    }
}
