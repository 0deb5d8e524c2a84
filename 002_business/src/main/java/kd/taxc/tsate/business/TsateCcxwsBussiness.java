/*
 * Checks whether property-and-behaviour tax declarations can be filed through a direct channel,
 * loads the tax rows behind each declaration, and splits one filing task into per-tax task
 * parameter maps. declareValidate runs the manual-import check first and only runs the tax-type
 * check if that passes. Each failure appends a localized line naming the organization to the
 * caller's StringBuilder and returns false. The maps it reads are supplied by the caller, and the
 * query methods here build maps of matching shape keyed by the declaration id as a string: tax
 * names come from tcret_ccxws_zb_hb and detail flags from tcret_declare_main.
 * getTaskParamByDeclareMain reuses queryCcxwsSbbTaxType2 to decide how many task maps to emit.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.enums.CcxwsSplitTypeEnums;
import kd.taxc.tsate.business.enums.CcxwsSupportTypeEnums;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 财产和行为税申报表校验与查询工具类
 */
public class TsateCcxwsBussiness {

    /**
     * Field name read by validateIsImport; the value "2" in it marks a manually imported
     * declaration.
     */
    private static final String DATE_TYPE = "datatype";

    private static final String ID = "id";

    /**
     * Column linking tax and relief rows back to their declaration; every query here filters on
     * it.
     */
    private static final String SBB_ID = "sbbid";

    /**
     * Task parameter key that getTaskParamByDeclareMain overwrites with the declare-type code of
     * the tax being emitted.
     */
    private static final String DECLARE_TYPE_NUMBER = "declaretype";

    /**
     * 房产税和城镇土地使用税按税种拆分任务的渠道
     **/
    private static final List<String> FCTD_SLIP_CHANNEL_NUMBERS = Collections.singletonList(SupplierEnum.QXY.getCode());

    /**
     * 需要明细申报的服务商
     */
    private static final List<SupplierEnum> NEEDS_DETAIL_DECLARE_SUPIILIER = Arrays.asList(SupplierEnum.SZYH, SupplierEnum.YZF);

    /**
     * 房产税和城镇土地使用税需要一同申报的服务商
     **/
    private static final List<SupplierEnum> FCTDS_NEED_HB_DECLARE = Arrays.asList(SupplierEnum.SZYH, SupplierEnum.ZWY);

    /**
     * 房产税和城镇土地使用税需要单独申报的服务商
     **/
    private static final List<SupplierEnum> FCTDS_NEED_SINGLE_DECLARE = Collections.singletonList(SupplierEnum.YZF);

    /**
     * 根据申报表id获取减免附表信息
     *
     * @param entityNumber 实体编码
     * @param fields       查询字段
     * @param sbbId        申报表Id
     * @return DynamicObjectCollection 减免附表数据
     */
    public static DynamicObjectCollection queryCcxwsJmfbInfoBySbbId(String entityNumber, String fields, String sbbId) {
        // Equality filter on the sbbid column, compared with the string the caller gives; the
        // entity and the selected fields are entirely the caller's choice.
        return QueryServiceHelper.query(entityNumber,
                fields,
                new QFilter(SBB_ID,
                        "=",
                        sbbId).toArray());
    }

    /**
     * 财产和行为税申报表直连申报校验
     */
    public static boolean declareValidate(StringBuilder message,
                                          DynamicObject declare,
                                          Map<Long, Boolean> statusMap,
                                          Map<String, Set<String>> taxTypesMap,
                                          Map<String, Boolean> isDetailMap,
                                          Map<Long, SupplierEnum> declareChannels) {
        // Read once and reused in every failure message of both checks.
        String orgName = declare.getString("org.name");
        // 校验是否手工引入
        return validateIsImport(declare, message, orgName)
                // 判定是否包含支持的税种
                && validateSupportTaxcType(declare, message, orgName, taxTypesMap, statusMap, isDetailMap, declareChannels);
    }

    /**
     * 判定是否包含支持的税种
     *
     * @param declare     申报表单据
     * @param message     提示信息
     * @param orgName     组织名称
     * @param taxTypesMap 查询到的申报表的税种
     * @param statusMap   组织的房产税和土地税使用税开关状态信息
     * @return boolean true，验证通过，false，验证不通过
     */
    private static boolean validateSupportTaxcType(DynamicObject declare,
                                                   StringBuilder message,
                                                   String orgName,
                                                   Map<String, Set<String>> taxTypesMap,
                                                   Map<Long, Boolean> statusMap,
                                                   Map<String, Boolean> isDetailMap, Map<Long, SupplierEnum> declareChannels) {
        // Keyed by the declaration id as a string, matching the output of queryCcxwsSbbTaxType;
        // the size of this set decides which tax combinations are allowed below.
        Set<String> taxTypes = taxTypesMap.get(declare.getString(ID));
        // The set returned for -1 acts as the list of taxes supported at all, while the
        // size-specific set at 119 lists the taxes allowed together in a declaration with that
        // many taxes.
        Set<String> commonTypes = CcxwsSupportTypeEnums.getSupportTaxTypeBySize(-1);
        int size = taxTypes.size();
        StringBuilder hbMessage = new StringBuilder();
        StringBuilder commonMessage = new StringBuilder();
        boolean isFcsFlag = false;
        boolean hbMessageFlag = false;

        Set<String> typeBySizeTypes = CcxwsSupportTypeEnums.getSupportTaxTypeBySize(size);
        for (String type : taxTypes) {
            // Collects every tax seen so the combination message at 141 can list the whole
            // declaration.
            hbMessage.append(type).append(",");
            if (!commonTypes.contains(type)) {
                commonMessage.append(type).append(",");
            }
            // This is checked inside the loop, so the first unsupported tax ends the method and
            // the message names only that tax. For example, taxes {A,B} where only B is
            // unsupported yield "B," plus the text, and the combination check is never reached.
            if (!StringUtils.isBlank(commonMessage.toString())) {
                message.append(commonMessage).append(String.format(ResManager.loadKDString("税种暂不支持直连申报，请调整申报表后再申报。%s不符合。",
                        "TsateCcxwsBussiness_0", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
                return false;
            }

            // 判定是否包含房产税或城镇土地使用税
            if (CcxwsSplitTypeEnums.CZFZTDS.getTaxTypes().contains(type)) {
                isFcsFlag = true;
            }
            // Any tax missing from the size-specific set marks the whole combination invalid; this
            // is reported after the loop.
            if (!typeBySizeTypes.contains(type)) {
                hbMessageFlag = true;
            }
        }

        if (hbMessageFlag) {
            message.append(hbMessage).append(String.format(ResManager.loadKDString("这些税种暂不支持同时申报，请调整申报表后再申报。%s不符合。",
                            "TsateCcxwsBussiness_1", "taxc-tsate-business", new Object[0]), orgName))
                    .append(System.lineSeparator());
            return false;
        }

        // The remaining rules apply only when the declaration contains property tax or urban land
        // use tax.
        if (isFcsFlag) {
            // 先判断是否需要先明细申报
            SupplierEnum supplierEnum = declareChannels.get(Long.parseLong(declare.getString(ID)));
            // For the channels in NEEDS_DETAIL_DECLARE_SUPIILIER, the declaration must be flagged
            // as detail, as computed by queryCcxwsIsDetailDeclare.
            if (NEEDS_DETAIL_DECLARE_SUPIILIER.contains(supplierEnum)) {
                Boolean isDetail = isDetailMap.get(declare.getString(ID));
                if (!isDetail) {
                    message.append(String.format(ResManager.loadKDString("非明细申报表暂不支持直连申报，请调整申报表后再申报。%s不符合。",
                            "TsateCcxwsBussiness_2", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
                    return false;
                }
            }

            // A single tax on a channel that files both taxes together fails when the
            // organization's switch is on and passes when it is off.
            if (size == 1 && FCTDS_NEED_HB_DECLARE.contains(supplierEnum)) {
                // 房产税和土地使用税需要一同申报
                Boolean enable = statusMap.get(declare.getLong("org.id"));
                // A missing switch entry fails the check rather than defaulting to either state.
                if (EmptyCheckUtils.isEmpty(enable)) {
                    message.append(String.format(ResManager.loadKDString("未查询到组织的房产税和土地税开关状态，请维护相关信息。%s不符合。",
                            "TsateCcxwsBussiness_3", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
                    return false;
                }
                // 只有在房产税、土地税开关开启时，才进行提示
                if (enable) {
                    message.append(String.format(ResManager.loadKDString("房产税和土地使用税需要一同申报，请调整申报表后再申报。%s不符合。",
                            "TsateCcxwsBussiness_4", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
                    return false;
                }
            }
            // Two taxes on a channel that files them separately fail. With size 2 and the property
            // flag set, the pair is taken to be property tax and land tax.
            if (size == 2 && FCTDS_NEED_SINGLE_DECLARE.contains(supplierEnum)) {
                message.append(String.format(ResManager.loadKDString("房产税和城镇土地使用税暂不支持同时申报，请调整申报表后再申报。%s不符合。",
                        "TsateCcxwsBussiness_4", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
                return false;
            }
        }

        return true;
    }

    /**
     * 判断是否手工引入
     *
     * @param declare 申报表单据
     * @param message 提示信息
     * @param orgName 组织名称
     * @return boolean true 通过校验 false 不通过
     */
    public static boolean validateIsImport(DynamicObject declare, StringBuilder message, String orgName) {
        // 手工引入
        boolean isSuccess = true;
        String dataType = declare.getString(DATE_TYPE);
        // This is an exact string comparison, so null or any other value passes.
        if ("2".equals(dataType)) {
            message.append(String.format(ResManager.loadKDString("手工引入的申报表数据缺少税源信息，暂不支持直连申报，请调整申报表后再申报。%s不符合",
                    "TsateCcxwsBussiness_5", "taxc-tsate-business", new Object[0]), orgName)).append(System.lineSeparator());
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * 查询申报表下税种
     */
    public static Map<String, Set<String>> queryCcxwsSbbTaxType(List<String> ids) {
        //获取申报表税种数据
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<String>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype", new QFilter[]{sbbidFilter});
        // With no rows the map has no keys at all, so lookups return null. Otherwise every
        // requested id gets a set, which is empty when the id has no rows.
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        // Each id scans all rows. For example, ids "1","2" and rows (1,A),(1,A),(1,B) give
        // {"1":{A,B},"2":{}}.
        for (String id : ids) {
            Set<String> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                if (id.equals(sbbid)) {
                    if (!typeSet.contains(taxtype)) {
                        typeSet.add(taxtype);
                    }
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }


    /**
     * 查询申报表下税种信息
     */
    public static Map<String, List<Map<String, String>>> queryCcxwsSbbTaxInfo(List<String> ids) {
        // 获取申报表税种数据
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, List<Map<String, String>>> map = new HashMap<>(16);
        // Works like queryCcxwsSbbTaxType but keeps one entry per row, duplicates included. The
        // period start and end are formatted as yyyy-MM-dd under the keys skssqq and skssqz.
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype,sm,startdate,enddate", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            List<Map<String, String>> infoList = new ArrayList<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                if (!id.equals(ccxwsZb.getString(SBB_ID))) {
                    continue;
                }
                Map<String, String> info = new HashMap<>();
                info.put("taxtype", ccxwsZb.getString("taxtype"));
                info.put("sm", ccxwsZb.getString("sm"));
                info.put("skssqq", DateUtils.format(ccxwsZb.getDate("startdate"), "yyyy-MM-dd"));
                info.put("skssqz", DateUtils.format(ccxwsZb.getDate("enddate"), "yyyy-MM-dd"));
                infoList.add(info);
            }
            map.put(id, infoList);
        }
        return map;
    }

    /**
     * 查询申报表下税种
     */
    public static Map<String, Set<TaxEnum>> queryCcxwsSbbTaxType2(List<String> ids) {
        //获取申报表税种数据
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids);
        Map<String, Set<TaxEnum>> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_ccxws_zb_hb", "sbbid,taxtype", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            return map;
        }
        for (String id : ids) {
            Set<TaxEnum> typeSet = new HashSet<>(16);
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String taxtype = ccxwsZb.getString("taxtype");
                // A null result from valueOfName is dropped, so an id's set can be smaller than
                // its count of distinct tax names.
                TaxEnum tax = TaxEnum.valueOfName(taxtype);
                if (id.equals(sbbid)) {
                    if (!typeSet.contains(tax) && tax != null) {
                        typeSet.add(tax);
                    }
                }
            }
            map.put(id, typeSet);
        }
        return map;
    }


    /**
     * 查询申报表是否明细申报
     */
    public static Map<String, Boolean> queryCcxwsIsDetailDeclare(List<String> ids) {
        //获取申报表明细申报数据
        QFilter sbbidFilter = new QFilter(SBB_ID, "in", ids.stream().map(Long::valueOf).collect(Collectors.toList()));
        Map<String, Boolean> map = new HashMap<>(16);
        DynamicObjectCollection tcretCcxwsZbs = QueryServiceHelper.query("tcret_declare_main", "sbbid,detaildeclare", new QFilter[]{sbbidFilter});
        if (CollectionUtils.isEmpty(tcretCcxwsZbs)) {
            // An empty result gives an empty map, so callers get null rather than false for every
            // id.
            return map;
        }
        for (String id : ids) {
            // Defaults to false, including for ids with no row. It becomes true once any row's
            // detaildeclare string equals "true" exactly.
            Boolean isDetail = false;
            for (DynamicObject ccxwsZb : tcretCcxwsZbs) {
                String sbbid = ccxwsZb.getString(SBB_ID);
                String detailInfo = ccxwsZb.getString("detaildeclare");
                if (id.equals(sbbid)) {
                    if (Boolean.TRUE.toString().equals(detailInfo)) {
                        isDetail = true;
                        break;
                    }
                }
            }
            map.put(id, isDetail);
        }
        return map;
    }

    /**
     * 通过申报表类型以及税种信息将任务参数拆分成数组
     *
     * @param declareMain 申报表单据
     * @param taskParams  任务参数
     * @return 任务参数数组
     */
    public static List<Map<String, Object>> getTaskParamByDeclareMain(DynamicObject declareMain, Map<String, Object> taskParams) {
        List<Map<String, Object>> ccxwsTaskParams = new ArrayList<>(8);
        Long declareId = declareMain.getLong(ID);
        String type = declareMain.getString("type");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);
        // Any declaration that is not of the CCXWS type goes through unsplit, as the caller's own
        // map.
        if (DeclareTypeEnum.CCXWS != declareType) {
            ccxwsTaskParams.add(taskParams);
            return ccxwsTaskParams;
        }
        Map<String, Set<TaxEnum>> ccxwsTax = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
        // The set is a HashSet, so its iteration order is not fixed, and neither is which tax
        // reaches a break first.
        Set<TaxEnum> taxs = ccxwsTax.get(declareId.toString());
        for (TaxEnum tax : taxs) {
            Map<String, Object> taskMap = new HashMap<>(16);
            // These writes go into the caller's map itself, so the caller sees these keys
            // afterwards. Taxes that match none of the branches below only leave these values
            // behind and add no task.
            taskParams.put("taxtype", tax.getCode());
            taskParams.put("taxTypeId", tax.getId());
            // Stamp duty ends the loop after emitting one task; taxes not yet visited emit
            // nothing.
            if (tax == TaxEnum.YHS) {
                taskParams.put(DECLARE_TYPE_NUMBER, DeclareTypeEnum.YHS.getCode());
                ccxwsTaskParams.add(taskParams);
                break;
            } else if (tax == TaxEnum.FCS || tax == TaxEnum.CZTDSYS) {
                taskParams.put(DECLARE_TYPE_NUMBER, DeclareTypeEnum.FCSCZTDSYS.getCode());
                // On the split channel, property tax and land tax each get their own copy with
                // typeNumber set. For example, {FCS, CZTDSYS} gives two maps, each with
                // declaretype FCSCZTDSYS and its own taxtype. These copies do not change when
                // taskParams is changed later.
                if (FCTD_SLIP_CHANNEL_NUMBERS.contains(taskParams.get("channelnumber"))) {
                    taskParams.put("typeNumber", tax.getCode());
                    taskMap.putAll(taskParams);
                    ccxwsTaskParams.add(taskMap);
                    continue;
                }
                // On other channels both taxes go out as one combined task with the per-tax keys
                // removed, and the loop stops.
                taskParams.remove("taxtype");
                taskParams.remove("taxTypeId");
                ccxwsTaskParams.add(taskParams);
                break;
            }
        }
        return ccxwsTaskParams;
    }
}
