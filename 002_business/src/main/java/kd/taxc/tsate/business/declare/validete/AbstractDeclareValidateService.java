/*
 * Checks tax declaration records before they are sent to a filing channel. buildValidateContextMap
 * loads, in batch, each organisation's configured other-tax entries and each declaration's
 * general-form tax lines. specialValidTysb later reads that map from the context under the
 * QXY_TYSBB key, so the caller must store it there first. Each validation method writes messages
 * into caller-supplied maps keyed by declaration id, and a later put for the same id replaces the
 * earlier message. getDeclareDescr builds the shared taxpayer, period and type text used in those
 * messages.
 */
package kd.taxc.tsate.business.declare.validete;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateTysbbBussniess;
import kd.taxc.tsate.business.declare.validete.enums.SupplierTysbbSupportTaxTypeEnum;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.servicehelperutils.ServiceHelperBaseUtils;

/**
 * Holds no instance state; its methods share data only through the maps the caller passes in and
 * gets back.
 */
public class AbstractDeclareValidateService {

    /**
     * Context key for a map from organisation id to that organisation's configured other-tax entry
     * collection.
     */
    private static final String TYSB_INFO = "tysbInfo";
    /**
     * Context key for a map from declaration id to the tax lines filed on that declaration's
     * general form.
     */
    private static final String TYSB_SBB_INFO = "tysbSbbInfo";
    /**
     * Path read from each declaration to collect organisation ids for the batch query.
     */
    private static final String ORG_ID  = "org.id";

    /**
     * 封装校验上下文信息
     * 根据申报信息筛选出业务相关的配置表数据
     * @param declares 申报主表的动态表对象列表
     * @return 校验上下文
     */
    public Map<String, Object> buildValidateContextMap(List<DynamicObject> declares) {
        Map<String, Object> validateContextMap = new HashMap<>(16);

        //按组织查询通用申报的其他税费配置
        Map<Long, Object> tysbInfoMap = new HashMap<>(16);
        // One query covers every declaration's organisation, and duplicate organisation ids are
        // passed through as they are.
        TaxResult<List<DynamicObject>> tysbTaxResult = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(getIdList(ORG_ID, declares));
        // A failed result throws with this message prefix, so no partially filled context is ever
        // returned.
        ServiceHelperBaseUtils.checkTaxResultAndThrowEx(tysbTaxResult,ResManager.loadKDString("申报校验时调用获取通用申报信息接口失败:","AbstractDeclareValidateService_0","taxc-tsate-business"));
        List<DynamicObject> data = tysbTaxResult.getData();
        // If two returned records share an organisation id, the later record's entry collection
        // replaces the earlier one.
        for (DynamicObject datum : data) {
            tysbInfoMap.put(datum.getLong("orgid.id"),datum.getDynamicObjectCollection("qtsfentity"));
        }
        validateContextMap.put(TYSB_INFO, tysbInfoMap);


        //通用申报表，申报的税种信息
        validateContextMap.put(TYSB_SBB_INFO, TsateTysbbBussniess.getTysbbInfoBySbbIds(getIdList("id", declares)));
        return validateContextMap;
    }

    /**
     * 特殊校验, 当前支持同一申报日期时,统一申报业务逻辑
     *
     * @param declare             申报主表的动态表对象
     * @param declareSuppliers    申报主键与服务商的映射关系
     * @param supplier            当前申报的服务商
     * @param declareType         当前申报的业务类型
     * @param failMsgs            申报校验失败信息集合
     * @param riskMsgs            存在风险信息集合
     * @param context             传入的上下文
     */
    public void specialValidTysb(DynamicObject declare, Map<Long, SupplierEnum> declareSuppliers,
                                 SupplierEnum supplier, DeclareTypeEnum declareType,
                                 Map<Long, String> failMsgs, Map<Long, String> riskMsgs, Map<String, Object> context) {
        long declareId = declare.getLong("id");
        String orgName = declare.getString("org.name");
        long orgId = declare.getLong("org.id");

        // Throws if the context has no map under QXY_TYSBB, so buildValidateContextMap's result
        // must have been stored there first.
        Map<String, Object> tysbValidateData = (Map<String, Object>) context.get(SupplierDeclareValidateEnum.QXY_TYSBB.name());
        Map<Long, List<DynamicObject>> tysbSbbInfo = (Map<Long, List<DynamicObject>>) tysbValidateData.get(TYSB_SBB_INFO);

        //获取各服务商支持的通用申报的明细
        SupplierTysbbSupportTaxTypeEnum supportTaxTypeEnum = SupplierTysbbSupportTaxTypeEnum.getTysbbSupportTaxBySupplierAndDeclareType(supplier, declareType);
        // The tax item names this supplier can file on a general form for this declaration type.
        List<String> supportDeclareType = supportTaxTypeEnum.getTaxTypes();

        List<DynamicObject> tysbSbbInfoObjects = tysbSbbInfo.get(declareId);
        // A declaration with no general-form lines passes without any message.
        if (CollectionUtils.isEmpty(tysbSbbInfoObjects)) {
            return;
        }
        List<String> sbbZspmNames = tysbSbbInfoObjects.stream().map(o -> o.getString("zspm")).collect(Collectors.toList());

        // If any filed item is unsupported, the whole declaration fails with the enum's message,
        // formatted with the organisation name, and no period checks run.
        if (!supportDeclareType.containsAll(sbbZspmNames)) {
            failMsgs.put(declareId, String.format(supportTaxTypeEnum.getFailMsg(), orgName));
            return;
        }
        Map<Long, DynamicObjectCollection> tysbInfo = (Map<Long, DynamicObjectCollection>) tysbValidateData.get(TYSB_INFO);
        DynamicObjectCollection tysbInfoObjects = tysbInfo.get(orgId);
        // Without configured entries for the organisation, no tax item has to be filed together,
        // so the declaration passes.
        if (tysbInfoObjects == null) {
            return;
        }
        // 一个通用申报可能包含多条申报,按所属期分组
        Map<String, List<DynamicObject>> groupBySq = tysbSbbInfoObjects.stream().collect(Collectors.groupingBy(o -> DateUtils.format(o.getDate("startdate")) + "," + DateUtils.format(o.getDate("enddate"))));
        for (Map.Entry<String, List<DynamicObject>> entry : groupBySq.entrySet()) {
            // 统一申报的税种和期间
            String dateSplicing = entry.getKey();
            String[] dateStrings = dateSplicing.split(",");
            Date skssqq = DateUtils.stringToDate(dateStrings[0]);
            Date skssqz = DateUtils.stringToDate(dateStrings[1]);
            List<String> sbbZspmName = entry.getValue().stream().map(o -> o.getString("zspm")).collect(Collectors.toList());

            // 企业应一同申报的税种和期间
            List<String> zspmNames = new ArrayList<>(8);
            // Period type derived from the group's start and end; when it is null, no entry can
            // match, so nothing is required for the group.
            TaxPeriodType taxLimit = DateUtils.getTaxLimit3(skssqq, skssqz);
            for (DynamicObject infoObject : tysbInfoObjects) {
                Date startDate = infoObject.getDate("effectivestart");
                Date endDate = infoObject.getDate("effectiveend");
                String taxPeriod = infoObject.getString("taxperiod");
                //税期为count时按SINGLE处理
                if ("count".equals(taxPeriod)) {
                    taxPeriod = TaxPeriodType.SINGLE.getCode();
                }
                String zspmName = infoObject.getString("collectrate.name");
                // An entry is required only if its period type equals the group's and the supplier
                // supports its tax item.
                if (taxLimit != null && taxLimit.getCode().equals(taxPeriod) && supportDeclareType.contains(zspmName)) {
                    Date[] intersectionDate = DateUtils.getIntersectionDate(skssqq, skssqz, startDate, endDate);
                    // The entry's effective range must cover the whole group period. For a group
                    // running Jan 1 to Mar 31, an entry effective from Feb 1 intersects from Feb
                    // 1, which is not Jan 1, so it is not required.
                    if (intersectionDate != null && intersectionDate[0] != null && intersectionDate[1] != null
                            && intersectionDate[0].compareTo(skssqq) == 0 && intersectionDate[1].compareTo(skssqz) == 0) {
                        zspmNames.add(zspmName);
                    }
                }
            }

            // Fails when a required item is missing from the group's filed items. The message
            // lists the union of filed and required names, and a later failing group overwrites an
            // earlier group's message for the same declaration.
            if (!sbbZspmName.containsAll(zspmNames)) {
                Set<String> errorZspms = new HashSet<>(16);
                errorZspms.addAll(sbbZspmName);
                errorZspms.addAll(zspmNames);
                StringBuilder builder = new StringBuilder();
                for (String name : errorZspms) {
                    builder.append(name).append("、");
                }
                // Removes the trailing separator; the set is never empty here, because at least
                // one required name was missing.
                builder.deleteCharAt(builder.length() - 1).append(
                        String.format(ResManager.loadKDString("需一同申报，请调整申报表后再申报：%s不符合。", "AbstractDeclareValidateService_1", "taxc-tsate-business"), orgName));
                failMsgs.put(declareId, builder.toString());
            }
        }
    }

    /**
     * 特殊校验, 财产和行为税申报的校验逻辑
     * @param declares            申报主表的动态表对象列表
     * @param declareChannels   申报主键与服务商的映射关系
     * @param failMsgs            申报校验失败信息集合
     */
    public void specialValidateCcxws(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsgs) {
        //房产税、城镇土地使用税的启用状态
        Map<Long, Boolean> statusMap = new HashMap<>(16);
        //申报表所申报的税种
        Map<String, Set<String>> taxTypesMap = new HashMap<>(16);
        //申报表是否明细申报
        Map<String, Boolean> isDetailMap = new HashMap<>(16);
        // Loads enable status, filed tax types and detail flags for all declarations in one batch
        // before the per-declaration checks.
        getOhterTaxInfo(declares, statusMap, taxTypesMap, isDetailMap);
        for (DynamicObject declare:declares){
            String type = declare.getString("type");
            Long declareId = declare.getLong("id");
            StringBuilder failMsg = new StringBuilder();
            // Only declarations of type ccxws are checked; the rest get no message.
            if ("ccxws".equals(type)) {
                TsateCcxwsBussiness.declareValidate(failMsg, declare, statusMap, taxTypesMap, isDetailMap, declareChannels);
                // A message is stored only if the delegate appended text.
                if (failMsg.length() > 0) {
                    failMsgs.put(declareId, failMsg.toString());
                }
            }
        }
    }

    /**
     * Builds organisation id and declaration id lists in the same order as the declarations, then
     * fills the caller's three maps from batch queries. Status is queried only for the fcs and
     * cztdsys tax codes. An organisation value that is neither an object nor a Long adds null to
     * the id list.
     */
    private void getOhterTaxInfo(List<DynamicObject> declareDyns, Map<Long, Boolean> taxEnableMap, Map<String, Set<String>> taxTypesMap, Map<String, Boolean> isDetailMap) {
        List<Long> orgIds = new ArrayList<>(8);
        List<String> declareIds = new ArrayList<>(8);

        for (DynamicObject dyn : declareDyns) {
            orgIds.add(getPropertyIdFromDeclare(dyn, "org"));
            // Declaration ids are read as strings here, matching the String keys of the tax-type
            // and detail maps.
            declareIds.add(dyn.getString("id"));
        }
        taxEnableMap.putAll(BastaxTaxorgBusiness.queryTaxTypesEnableStatus(orgIds, "fcs,cztdsys"));
        taxTypesMap.putAll(TsateCcxwsBussiness.queryCcxwsSbbTaxType(declareIds));
        isDetailMap.putAll(TsateCcxwsBussiness.queryCcxwsIsDetailDeclare(declareIds));
    }

    /**
     * 查询指定字段集合
     * @param idKey  主键字段的 key
     * @param declares 申报主表的动态表对象列表
     * @return 字段值列表
     */
    public static List<Long> getIdList(String idKey, List<DynamicObject> declares) {
        // Null or empty input gives a new empty list rather than null.
        if (CollectionUtils.isEmpty(declares)) {
            return new ArrayList<>();
        }
        // Keeps input order and duplicates, one value per declaration.
        return declares.stream().map(declare -> declare.getLong(idKey)).collect(Collectors.toList());
    }

    /**
     * 申报状态校验
     *
     * @param declares          申报主表的动态表对象列表
     * @param declareChannels   申报主键与服务商的映射关系
     * @param failMsg           申报校验失败信息集合
     */
    public void validateStatus(List<DynamicObject> declares, Map<Long, SupplierEnum> declareChannels, Map<Long, String> failMsg) {
        // Checks run in order; the first failing check stores its message and skips the rest for
        // that declaration.
        for (DynamicObject declare : declares) {
            StringBuilder erroMsg = new StringBuilder();
            Long declareId = declare.getLong("id");
            String billStatus = declare.getString("billstatus");
            SupplierEnum supplier = declareChannels.get(declareId);
            //单据状态需要为已审核
            if (!"C".equals(billStatus)) {
                erroMsg.append(ResManager.loadKDString("已审核的申报表才能提交申报: ", "AbstractDeclareValidateService_2", "taxc-tsate-business"))
                        .append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                failMsg.put(declareId, erroMsg.toString());
                continue;
            }

            //SZYH只有未申报、申报失败、已提交待申报可以申报，其余不可申报
            if (SupplierEnum.SZYH == supplier) {
                if (!"editing".equals(declare.getString("declarestatus")) &&
                        !"declarefailed".equals(declare.getString("declarestatus")) &&
                        !"submitted".equals(declare.getString("declarestatus"))) {

                    erroMsg.append(ResManager.loadKDString("只有申报状态未申报、申报失败、已提交待申报可发送申报: ", "AbstractDeclareValidateService_4", "taxc-tsate-business"))
                            .append(getDeclareDescr(declare))
                            .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                    continue;
                }
            } else {
                if (!"editing".equals(declare.getString("declarestatus")) &&
                        !"declarefailed".equals(declare.getString("declarestatus"))) {
                    erroMsg.append(ResManager.loadKDString("只有申报状态未申报或申报失败可发送申报: ", "AbstractDeclareValidateService_5", "taxc-tsate-business"))
                            .append(getDeclareDescr(declare))
                            .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                    continue;
                }
            }

            //缴款方式为2时，缴款日期不能早于当天
            Date payDate = declare.getDate("paydate");
            // Only pay type "2" with a pay date is checked. Today is cut to midnight by formatting
            // and re-parsing with yyyy-MM-dd, so a pay date on an earlier day fails, while any
            // time today passes.
            if ("2".equals(declare.getString("paytype")) && payDate != null) {
                boolean isbefore = payDate.compareTo(DateUtils.stringToDate(DateUtils.format(new Date()), "yyyy-MM-dd")) < 0;
                if (isbefore) {
                    erroMsg.append(ResManager.loadKDString("直连申报日期不能大于预约缴款日期: ", "AbstractDeclareValidateService_6", "taxc-tsate-business"))
                            .append(getDeclareDescr(declare))
                            .append(ResManager.loadKDString("不符合条件。", "AbstractDeclareValidateService_3", "taxc-tsate-business"));
                    failMsg.put(declareId, erroMsg.toString());
                }
            }
        }
    }

    /**
     * 风险校验
     *
     * @param declares  申报主表的动态表对象列表
     * @param riskMsgs  申报校验风险信息集合
     */
    public void validateRisk(List<DynamicObject> declares, Map<Long, String> riskMsgs) {
        for (DynamicObject declare : declares) {
            String riskstatus = declare.getString("riskstatus");
            Long declareId = declare.getLong("id");

            // 风险状态为1时提示确定继续申报
            if ("1".equals(riskstatus)) {
                StringBuilder riskMsg = new StringBuilder();
                riskMsg.append(getDeclareDescr(declare))
                        .append(ResManager.loadKDString(" 风险提示异常，确定继续申报吗?", "AbstractDeclareValidateService_7", "taxc-tsate-business"));
                riskMsgs.put(declareId, riskMsg.toString());
            }
        }
    }


    /**
     * Formats the taxpayer name, the period start and end as Chinese-style dates, and the type's
     * display name through a localised pattern. It returns a builder so callers can keep
     * appending.
     */
    protected StringBuilder getDeclareDescr(DynamicObject declare) {
        String type = declare.getString("type");
        String typeName = DeclareTypeEnum.valueOfCode(type).getName();
        String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
        String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
        String orgName = declare.getString("nsrmc");
        String t = ResManager.loadKDString("%s %s 至 %s %s", "AbstractDeclareValidateService_8", "taxc-tsate-business");
        StringBuilder descr = new StringBuilder(String.format(t, orgName,
                skssqq, skssqz, typeName));
        return descr;
    }

    /**
     * Returns the id whether the property holds a referenced object or a raw Long; any other
     * value, including null, gives null.
     */
    protected Long getPropertyIdFromDeclare(DynamicObject declareMain, String property) {
        //组织字段可能是对象，也可能直接是主键
        Object data = declareMain.get(property);
        if (data instanceof DynamicObject) {
            // Reads the id through the property path rather than casting the object.
            return declareMain.getLong(property +".id");
        } else if (data instanceof Long) {
            return (Long) data;
        }
        return null;
    }

}
