/*
 * Validates and dispatches cancellation (作废) requests for declarations that were filed through the
 * direct channel. validateCancelData runs the organisation-subject check first and the status
 * check only after that. sendTask loads the declarations, sets aside those whose channel supplier
 * fails validation, writes an SBZF record for each remaining one and submits one job per record.
 * It returns one result entry per channel error and one per declaration that passed the channel
 * check.
 */
package kd.taxc.tsate.business.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.ICancelDeclareService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.JobUtils;

/**
 *
 * 功能描述：处理主动申报作废流程
 */
public class CancelDeclareServiceImpl extends TsateBaseDeclareService implements ICancelDeclareService {
	private static Log LOGGER = LogFactory.getLog(CancelDeclareServiceImpl.class);

	@Override
	public boolean support(List<Long> orgIds) {
        // Collects the suppliers configured across all given organisations. The answer is true if
        // any one of them uses a supplier from getSupportSuppliers, so organisations mixing YZF
        // with an unsupported supplier still return true.
        Map<Long, Map<String, Object>> channelConfigs = getOrgChannelConfigFromCache(orgIds);
        Set<SupplierEnum> suppliers = new HashSet<>(8);
        for(Long orgId : orgIds){
            suppliers.addAll(getSupplierFromConfig(channelConfigs, orgId));
        }

        boolean support = false;
        for(SupplierEnum s : getSupportSuppliers()){
            support = support || suppliers.contains(s);
        }

        return support;
	}


	@Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds){
        QFilter filter = new QFilter("id","in",declareIds);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});

        //通道不支持的申报错误处理
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannel(declareIds);
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        // Channel-check failures come back as id-to-message errors, and the declarations that pass
        // are appended to tobeSend.
        Map<Long, String> erros = validateSupplierConfig(Arrays.asList(declares), declareSupplers, tobeSend);

        //准备任务参数
        List<Map<String, Object>> params = new ArrayList<>(8);
        Map<Long, String> recordErros = new HashMap<>(8);

        for(DynamicObject declare : tobeSend){
            String sbbid = String.valueOf(declare.get("id"));
            Map<String,Object> paramMap = new HashMap<>();
            // Each job gets its own message id: a random UUID with the hyphens removed, which
            // leaves 32 hex characters.
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            paramMap.put("transrc",ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId",sbbid);
            paramMap.put("isQuery",false);
            paramMap.put("operationType", ExecuteTypeEnums.SBZF.getKey());
            paramMap.put("nsrsbh", declare.getString("nsrsbh"));

            try{
                //生成作废记录并将记录Id号放入任务参数
                paramMap.put("recordtype", "SBZF");
                // The cancellation record is created before the job is queued so its id can be
                // sent as recordid. paramMap reaches params only if this succeeds, so a
                // declaration whose record fails is never submitted and is kept in recordErros
                // instead.
                DynamicObject recordLog = assembleDeclareRecord(declare, "SBZF");
                paramMap.put("recordid", recordLog.getLong("id"));
                paramMap.put("key", ExecuteTypeEnums.SBZF.getKey());

                params.add(paramMap);
            }catch(Exception e){
                LOGGER.error("invokeBizSerivce error:"+e);
                recordErros.put(declare.getLong("id"), e.toString());
            }
        }

        //提交任务
        JobUtils.submitJobs(params);

        List<Map<String, Object>> result = new ArrayList<>(8);
        // Channel-check failures are reported first, marked failed with the validator's message.
        for (Map.Entry erro : erros.entrySet()) {
            Long declareId = (Long) erro.getKey();
            String erroMsg = (String) erro.getValue();
            result.add(genTaskExecuteInfo(declareId, true, erroMsg));
        }

        for (DynamicObject pass : tobeSend){
            Long declareId = pass.getLong("id");
            // A declaration that passed the channel check but got no record is reported as failed
            // with the exception text instead of success.
            if (recordErros.containsKey(declareId)) {
                result.add(genTaskExecuteInfo(declareId, true, recordErros.get(declareId)));
                continue;
            }
            result.add(genTaskExecuteInfo(declareId, false, ResManager.loadKDString("成功", "CancelDeclareServiceImpl_0", "taxc-tsate-business")));
        }

        return result;
    };


	/**
	 * Only these three suppliers can cancel, and support compares configured suppliers against
	 * this set.
	 */
	@Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.QXY);
        return sets;
    }

    @Override
    public Map<Long, String> validateCancelData(List<Long> declareIds) {
        Map<Long, String> erros = new HashMap<>(8);
        QFilter filter = new QFilter("id","in",declareIds);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});
        validateOrgSubject(Arrays.asList(declares), erros);

        // Organisation errors end validation early, so status messages appear only when every
        // declaration passes the organisation check.
        if(erros.size() > 0){
            return erros;
        }

        validateStatus(Arrays.asList(declares), erros);

        return erros;
    }

    /**
     * Cancellable means declarestatus "declared", paystatus one of unpaid, nopay, payfailed,
     * yypayfailed or yypaid, and declaretype "1". For example, a declared, unpaid record with
     * declaretype "0" gets an error.
     */
    private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
        for(DynamicObject declare : declares){
            Long declareId = declare.getLong("id");
            StringBuilder erro = new StringBuilder();
            //已申报 && 缴款状态=未缴款/无需缴款/缴款失败/预约失败/预约成功 && 申报方式=直连申报 =》可以作废
            if("declared".equals(declare.getString("declarestatus"))
                    && (
                    "unpaid".equals(declare.getString("paystatus")) || "nopay".equals(declare.getString("paystatus"))
                            || "payfailed".equals(declare.getString("paystatus"))
                            || "yypayfailed".equals(declare.getString("paystatus"))
                            || "yypaid".equals(declare.getString("paystatus"))
            )
                    && "1".equals(declare.getString("declaretype"))
            ) {
                //符合作废条件，验证下一个
                continue;
            }

            // The message is the rule text, then getDeclareDescr's description and a "does not
            // meet the conditions" suffix, stored under the declaration id.
            erro.append(String.format(ResManager.loadKDString("仅申报状态为申报成功且缴款状态为未缴款/无需缴款/缴款失败/预约失败/预约成功（未到预约时间）且申报方式为直连申报的记录才可以操作申报作废：", "CancelDeclareServiceImpl_1", "taxc-tsate-formplugin")));
            erro.append(getDeclareDescr(declare)).append(ResManager.loadKDString(" 不符合条件", "CancelDeclareServiceImpl_2", "taxc-tsate-business"));
            erros.put(declareId, erro.toString());
        }
    }
}
