/*
 * Validates tax declarations before direct tax payment and then sends payment jobs for them.
 * validatePayData checks each declaration's organisation subject and, only if that passes for all
 * of them, its bill, declare and pay statuses and its amount due. sendTask reloads the
 * declarations and filters them by supplier configuration. It marks the remaining ones as
 * submitted, builds a "ZLJK" record for each and submits one job per record. It then returns one
 * result entry per declaration: validation errors, save failures and successes.
 */
package kd.taxc.tsate.business.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.declare.api.IDirectPayService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.JobUtils;

public class DirectPayServiceImpl extends TsateBaseDeclareService implements IDirectPayService {

    private static Log LOGGER = LogFactory.getLog(DirectPayServiceImpl.class);
    @Override
    public Map<Long, String> validatePayData(List<Long> declareIds) {
        // Keyed by declaration id, with the message for that declaration as the value; an empty
        // map means every declaration passed.
        Map<Long, String> erros = new HashMap<>(8);
        QFilter filter = new QFilter("id", "in", declareIds);

        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});

        // Status checks run only when no declaration failed the organisation check, so the
        // returned map then holds organisation errors alone.
        validateOrgSubject(Arrays.asList(declares), erros);
        if(erros.size() > 0) return erros;

        validateStatus(Arrays.asList(declares), erros);
        return erros;
    }

    /**
     * Each declaration gets at most one message: the checks run in a fixed order and the first one
     * that fails adds its message and moves to the next declaration. A declaration passes only if
     * it is audited ("C"), declared, unpaid or failed, and has a positive amount due.
     */
    private void validateStatus(List<DynamicObject> declares, Map<Long, String> erros) {
        for (DynamicObject declare : declares) {
            Long declareId = declare.getLong("id");
            StringBuilder erro = new StringBuilder();
            String billStatus = declare.getString("billstatus");
            BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
            if (!"C".equals(billStatus)) {
                erro.append(ResManager.loadKDString("已审核的申报表才能提交缴款: ", "DirectPayServiceImpl_0", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            } else if (!"declared".equals(declare.getString("declarestatus"))) {
                erro.append(ResManager.loadKDString("只有申报状态为申报成功可发送缴款: ", "DirectPayServiceImpl_2", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            } else if (!"unpaid".equals(declare.getString("paystatus")) && !"payfailed".equals(declare.getString("paystatus")) && !"yypayfailed".equals(declare.getString("paystatus"))) {
                erro.append(ResManager.loadKDString("只有缴款状态为未缴款、缴款失败、预约失败可发送缴款: ", "DirectPayServiceImpl_3", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
                continue;
            } else if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                erro.append(ResManager.loadKDString("本期应补（退）税额大于0才能提交缴款: ", "DirectPayServiceImpl_4", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "DirectPayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, erro.toString());
            }
        }
    }

    @Override
    public boolean support(List<Long> orgIds) {
        // Accepts any organisation list without checking it.
        return true;
    }

    @Override
    public List<Map<String, Object>> sendTask(List<Long> declareIds) {
        QFilter filter = new QFilter("id", "in", declareIds);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tsate_declare_query_list", MetadataUtil.getAllFieldString("tsate_declare_query_list"), new QFilter[]{filter});
        Map<Long, SupplierEnum> declareSupplers = TsateChannelBusiness.getDeclareChannel(declareIds);
        List<DynamicObject> tobeSend = new ArrayList<>(8);
        // tobeSend is passed in empty, and only what validateSupplierConfig puts into it is saved
        // and submitted; the returned map holds the rejection messages.
        Map<Long, String> erros = validateSupplierConfig(Arrays.asList(declares), declareSupplers, tobeSend);
        List<DynamicObject> records = new ArrayList<>(8);
        // The copy is taken before saving because saveDeclareStatusAndRecord removes failed
        // declarations from tobeSend; comparing the two lists afterwards finds those failures.
        List<DynamicObject> checked = new ArrayList<>(tobeSend);
        saveDeclareStatusAndRecord(tobeSend, records,declareSupplers);
        List<Map<String, Object>> params = getTaskParams(records);
        // Jobs are submitted only for declarations whose record was built, since params come from
        // records.
        JobUtils.submitJobs(params);
        List<Map<String, Object>> result = new ArrayList<>(8);
        for(Map.Entry<Long, String> erro : erros.entrySet()) {
            Long declareId = erro.getKey();
            String erroMsg = erro.getValue();
            // Failures are passed TRUE and successes FALSE in the second argument.
            result.add(genTaskExecuteInfo(declareId, Boolean.TRUE, erroMsg));
        }
        for(DynamicObject declare : checked) {
            // Matches declarations that passed the supplier check but were dropped while their
            // record was built.
            if (!tobeSend.contains(declare)) {
                result.add(genTaskExecuteInfo(declare.getLong("id"), Boolean.TRUE, ResManager.loadKDString("提交缴款失败", "DirectPayServiceImpl_6", "taxc-tsate-business", new Object[0])));
            }
        }
        for(DynamicObject pass : tobeSend) {
            Long declareId = pass.getLong("id");
            result.add(genTaskExecuteInfo(declareId, Boolean.FALSE, ResManager.loadKDString("成功", "DirectPayServiceImpl_5", "taxc-tsate-business", new Object[0])));
        }
        return result;
    }

    /**
     * Builds one job parameter map per record, linking the job to the declaration through sbbid
     * and to the record through its id. messageId is a random UUID with its hyphens removed, 32
     * hex characters. The source type is ZLSB, while the operation type and key are ZLJK.
     */
    private List<Map<String, Object>> getTaskParams(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        for (DynamicObject record : records) {
            String sbbid = String.valueOf(record.getString("sbbid"));
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
            paramMap.put("transrc", ExecuteTypeEnums.ZLSB.getKey());
            paramMap.put("businessId", sbbid);
            paramMap.put("isQuery", false);
            paramMap.put("operationType", ExecuteTypeEnums.ZLJK.getKey());
            paramMap.put("recordtype", "ZLJK");
            paramMap.put("recordid", record.getLong("id"));
            paramMap.put("key", ExecuteTypeEnums.ZLJK.getKey());
            params.add(paramMap);
        }
        return params;
    }

    /**
     * Changes the caller's declares list in place: declarations whose update or record assembly
     * throws are logged and removed, and only the rest are saved. The records list gains one entry
     * per declaration that was kept, and sendTask turns each entry into a job.
     */
    private void saveDeclareStatusAndRecord(List<DynamicObject> declares, List<DynamicObject> records, Map<Long, SupplierEnum> declareChannels) {
        List<DynamicObject> failed = new ArrayList<>(8);
        for (DynamicObject declare : declares) {
            try {
                declare.set("paystatus", "submitted");
                declare.set("paytype", "1");
                // Records the current request user as the payer and the current time as the pay
                // date.
                declare.set("payer", RequestContext.get().getUserId());
                declare.set("paytype", "1");
                declare.set("paydate", new Date());
                DynamicObject record = assembleDeclareRecord(declare, "ZLJK");
                records.add(record);
            }catch (Exception e) {
                LOGGER.error("invokeBizSerivce error:" + e);
                failed.add(declare);
            }
        }
        // Removal must happen before the save so that failed declarations keep their old pay
        // status in storage.
        declares.removeAll(failed);
        SaveServiceHelper.save(declares.toArray(new DynamicObject[0]));
    }

    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.YZF);
        sets.add(SupplierEnum.GXSJ);
        sets.add(SupplierEnum.ZWY);
        sets.add(SupplierEnum.QXY);
        return sets;
    }
}
