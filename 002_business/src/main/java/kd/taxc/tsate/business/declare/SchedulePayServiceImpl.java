/*
 * Records a pay type, pay date and payer on tcvat_nsrxx declarations, clears them again, and
 * checks beforehand whether each declaration may take either change. Both validate methods first
 * run the inherited validateOrgSubject and go on to their own status rules only when it reports no
 * errors; their results are keyed by declaration id. Both update methods return one execute-info
 * map per loaded declaration, built by genTaskExecuteInfo with a failure flag and a message.
 * Setting the pay data, like support, depends on a tax office matching TAXOFFICE_ID_ZHEJIANG
 * together with the ZWY supplier.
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

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.business.TsateChannelBusiness;
import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.business.declare.api.ISchedulePayService;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.CommonInfoUtil;

public class SchedulePayServiceImpl extends TsateBaseDeclareService implements ISchedulePayService {
    private static Log LOGGER = LogFactory.getLog(SchedulePayServiceImpl.class);
    /**
     * Compared with the parent of the channel's tax office in updateStatusByYyjk and with the
     * configured top tax office in support; both checks also require supplier ZWY.
     */
    private static Long TAXOFFICE_ID_ZHEJIANG = 1010868748401298555l;

    /**
     * Marks every loaded declaration unpaid and clears pay type, pay date and payer, with no check
     * of its own; validateCancelYyjk holds the matching rules. Ids that load no record get no
     * execute-info entry.
     */
    @Override
    public List<Map<String, Object>> updateStatusByCancelYyjk(List<Long> declareIds) {
        List<Map<String, Object>> executeInfos = new ArrayList<>(8);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        for(DynamicObject declare : declares) {
            Long sbbid = declare.getLong("id");
            declare.set("paystatus", "unpaid");
            declare.set("modifytime", new Date());
            declare.set("modifier", RequestContext.get().getUserId());
            declare.set("paytype", "");
            declare.set("paydate", null);
            // The payer is reset to 0L, not null.
            declare.set("payer", 0L);
            executeInfos.add(genTaskExecuteInfo(sbbid, Boolean.FALSE, ResManager.loadKDString("成功", "SchedulePayServiceImpl_0", "taxc-tsate-business", new Object[0])));
        }
        // The remote cancelPay call gets the full id list and runs before the save, so if it
        // throws, none of the cleared fields are saved.
        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{declareIds});
        SaveServiceHelper.save(declares);
        return executeInfos;
    }

    /**
     * Only declarations that pass the tax office and ZWY check are changed and saved. Every other
     * declaration gets an execute-info entry with the failure flag true and its description in the
     * message.
     */
    @Override
    public List<Map<String, Object>> updateStatusByYyjk(List<Long> declareIds, Date payDate) {
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});

        Map<Long, Map<String, Object>> channelInfos = new HashMap<>(8);
        // Fills channelInfos keyed by org id, which is why the loop reads it with the org id, and
        // returns the supplier per declaration id.
        Map<Long, SupplierEnum> supplierMap = TsateChannelBusiness.getDeclareChannel(declareIds, channelInfos);
        List<Map<String, Object>> executeInfos = new ArrayList<>(8);
        List<DynamicObject> updateData = new ArrayList<>(8);
        // When nothing loads, no save runs and an empty list is returned.
        if (declares != null && declares.length > 0) {
            for (DynamicObject declare : declares) {
                Long orgId = getPropertyIdFromDeclare(declare, "org");
                Long taxOfficeId = (Long)channelInfos.get(orgId).get("taxofficeid");
                // The office is mapped to its parent authority before the comparison, so a child
                // office matches when its parent equals the constant.
                taxOfficeId = CommonInfoUtil.getParentTaxauthorityById(taxOfficeId);
                Long declareId = declare.getLong("id");
                SupplierEnum supplier = supplierMap.get(declareId);
                if (TAXOFFICE_ID_ZHEJIANG.equals(taxOfficeId) && SupplierEnum.ZWY == supplier) {
                    declare.set("modifytime", new Date());
                    declare.set("modifier", RequestContext.get().getUserId());
                    // Pay type 2 is the value validateCancelYyjkStatus later requires before a
                    // cancel.
                    declare.set("paytype", "2");
                    declare.set("paydate", payDate);
                    declare.set("payer", RequestContext.get().getUserId());
                    updateData.add(declare);
                    Map<String, Object> executeInfo = genTaskExecuteInfo(declareId, false,
                            ResManager.loadKDString("成功", "SchedulePayServiceImpl_0", "taxc-tsate-business", new Object[0]));
                    executeInfos.add(executeInfo);
                } else {
                    StringBuilder erro = getDeclareDescr(declare);
                    erro.append(" ").append(ResManager.loadKDString("不是浙江地区或不是账无忧通道", "SchedulePayServiceImpl_1", "taxc-tsate-business", new Object[0]));
                    Map<String, Object> executeInfo = genTaskExecuteInfo(declareId, true, erro.toString());
                    executeInfos.add(executeInfo);
                }
            }
            // One save covers all matching declarations; if none matched, an empty array is
            // passed.
            SaveServiceHelper.save(updateData.toArray(new DynamicObject[0]));
        }
        return executeInfos;
    }

    /**
     * An empty result means every declaration passed. Any org-subject error returns at once, so
     * the returned map then holds only those errors.
     */
    @Override
    public Map<Long, String> validateYyjk(List<Long> declareIds) {
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});
        Map<Long, String> erros = new HashMap<>(8);
        validateOrgSubject(Arrays.asList(declares), erros);

        if(erros.size() > 0) return erros;

        validateYyjkStatus(Arrays.asList(declares), erros);

        return erros;
    }
    /**
     * Gathers messages in a local map and merges them into erroInfos at the end. The declare
     * status check comes first, and its continue skips the amount check, so each declaration gets
     * at most one message.
     */
    private void validateYyjkStatus(List<DynamicObject> declares, Map<Long, String> erroInfos) {
        Map<Long, String> erros = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            StringBuilder failmsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))){
                failmsg.append(ResManager.loadKDString("只有未申报、申报失败的数据才能预约缴款: ", "SchedulePayServiceImpl_2", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "SchedulePayServiceImpl_3", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, failmsg.toString());
                continue;
            }
            BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
            // compareTo >= 0 rejects zero and negative amounts: bqybtse 0 fails, 0.01 passes.
            if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {
                failmsg.append(ResManager.loadKDString("本期应补（退）税额大于0才能预约缴款: ", "SchedulePayServiceImpl_4", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString(" 不符合条件。", "SchedulePayServiceImpl_3", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, failmsg.toString());
            }
        }
        erroInfos.putAll(erros);
    }

    /**
     * Same two-stage order as validateYyjk: org-subject errors return at once, before any status
     * check runs.
     */
    @Override
    public  Map<Long, String> validateCancelYyjk(List<Long> declareIds) {
        Map<Long, String> erros = new HashMap<>(8);
        DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", MetadataUtil.getAllFieldString("tcvat_nsrxx"), new QFilter[]{new QFilter("id", "in", declareIds)});

        validateOrgSubject(Arrays.asList(declares), erros);

        if(erros.size() > 0) return erros;

        validateCancelYyjkStatus(Arrays.asList(declares), erros);
        return erros;
    }

    /**
     * The pay type must be 2 before the declare status is checked; the continue keeps each
     * declaration to one message.
     */
    private void validateCancelYyjkStatus(List<DynamicObject> declares, Map<Long, String> erroInfos) {
        Map<Long, String> erros = new HashMap<>(8);
        for (DynamicObject declare : declares) {
            StringBuilder failmsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            if (!"2".equals(declare.getString("paytype"))){
                failmsg.append(ResManager.loadKDString("只有缴款方式为预约缴款的才能取消预约: ", "SchedulePayServiceImpl_5", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString("不符合条件。", "SchedulePayServiceImpl_6", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, failmsg.toString());
                continue;
            }
            if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))){
                failmsg.append(ResManager.loadKDString("只有申报状态等于未申报、申报失败，才能取消预约缴款设置: ", "SchedulePayServiceImpl_7", "taxc-tsate-business", new Object[0]))
                    .append(getDeclareDescr(declare))
                    .append(ResManager.loadKDString("不符合条件。", "SchedulePayServiceImpl_6", "taxc-tsate-business", new Object[0]));
                erros.put(declareId, failmsg.toString());
            }
        }
        erroInfos.putAll(erros);
    }

    /**
     * Returns true at the first org whose top tax office equals the constant and whose suppliers
     * include ZWY. An empty orgIds list, or an empty map from the config, gives false.
     */
    @Override
    public boolean support(List<Long> orgIds) {
        TsateCommonConfig cfg = TsateCommonConfig.getInstance();
        Map<Long, Long> orgTopTaxOfficeIds = cfg.getTopTaxofficeId(orgIds);

        for(Map.Entry<Long, Long> item : orgTopTaxOfficeIds.entrySet()) {
            Long orgId = item.getKey();
            Long topTaxOfficeId = item.getValue();
            if (TAXOFFICE_ID_ZHEJIANG.equals(topTaxOfficeId)) {
                Set<SupplierEnum> suppliers = cfg.getAllSupplier(orgId);
                if (suppliers.contains(SupplierEnum.ZWY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new set holding only ZWY on each call.
     */
    @Override
    public Set<SupplierEnum> getSupportSuppliers() {
        Set<SupplierEnum> sets = new HashSet<>(8);
        sets.add(SupplierEnum.ZWY);
        return sets;
    }
}
