/*
 * Post-processes collected property and land tax data for the "fcjtdsys" template. The
 * three-argument post first totals relief tax per source entry and then builds a merged property
 * tax list under "fcs_sum_source_infos". Both steps read lists from returnMap and keep only
 * entries whose isxgm is non-empty and not "true". The filtered lists hold the same map objects as
 * returnMap, so the sumJmse values written in buildSumJmse land on the original entries.
 */
package kd.taxc.tsate.msmessage.collection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.msmessage.enums.CcxwsSouceJmInfoMappingEnums;

public class FilterFcjtdsys implements ISbbCollectionFilter {

    private static Log logger = LogFactory.getLog(FilterFcjtdsys.class);

    @Override
    public String name() {
        return "fcjtdsys";
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId,
                       Map<Object, Object> returnMap) {
        return false;
    }

    @Override
    public void post(String templateId, String businessId, String entityId,
                     Map<Object, Object> returnMap) {
    }

    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        buildSumJmse(businessId, returnMap);
        buildFcsSourceInfos(returnMap);
    }

    /***
     * 构建汇总的房产稅信息
     * @param returnMap
     */
    private void buildFcsSourceInfos(Map<Object, Object> returnMap){
        // If returnMap has no list under a source number, the cast yields null and stream() throws
        // NullPointerException.
        List<Map<String, String>> cjSourceInfos = filteIsXgmData(returnMap,CcxwsSouceJmInfoMappingEnums.FCS_CJ.getSourceNumber());
        List<Map<String, String>> czSourceInfos = filteIsXgmData(returnMap,CcxwsSouceJmInfoMappingEnums.FCS_CZ.getSourceNumber());
        List<Map<String, String>> fcSourceInfos = new ArrayList<>(8);
        Set<String> numberSet = new HashSet<>();
        //处理存在 租金合计的数据
        buildSumSourceInfos(cjSourceInfos,czSourceInfos,fcSourceInfos,numberSet);
        //处理未汇总的租金
        buildCzSourceInfos(czSourceInfos,fcSourceInfos,numberSet);

        returnMap.put("fcs_sum_source_infos",fcSourceInfos);
    }

    private void buildCzSourceInfos(List<Map<String, String>> czSourceInfos, List<Map<String, String>> fcSourceInfos, Set<String> numberSet) {
        // Keeps rent entries whose number never matched a price entry. A null number is never in
        // numberSet, so such an entry is kept as its own row.
        List<Map<String, String>> noSumInfos = czSourceInfos.stream().filter(dataMap->!numberSet.contains(dataMap.get("number"))).collect(Collectors.toList());
        for(Map<String, String> czSourceInfo: noSumInfos){
            Map<String, String> itemMap = new HashMap<>(16);
            buildCzBaseInfo(czSourceInfo,itemMap);
            fcSourceInfos.add(itemMap);
        }
    }

    /**
     * 构建从价数据，并合并编号相同的出租面积
     * @param cjSourceInfos
     * @param czSourceInfos
     * @param fcSourceInfos
     * @param numberSet
     */
    private void buildSumSourceInfos(List<Map<String, String>> cjSourceInfos, List<Map<String, String>> czSourceInfos,
                                     List<Map<String, String>> fcSourceInfos,Set<String> numberSet) {
        // Each price entry yields exactly one row, whether or not a rent entry matches. For
        // example, price entry "A1" with hirearea 20 and rent entry "A1" with sumHireArea 50 give
        // one row with czmj "50", and "A1" gets no separate rent row.
        for(Map<String, String> cjSourceInfo : cjSourceInfos){
            //构建对应的出租数据。
            String cjNumber = cjSourceInfo.get("number");
            Map<String, String> itemMap = new HashMap<>(16);
            buildCjBaseInfo(itemMap,cjSourceInfo);
            for(Map<String, String> czSourceInfo : czSourceInfos){
                //如果房屋的编号一致，则构造该测算数据
                String czNumber = czSourceInfo.get("number");
                // An empty price number makes every rent comparison log and skip, so that row
                // keeps the hirearea value as czmj.
                if(StringUtils.isEmpty(czNumber) || StringUtils.isEmpty(cjNumber)){
                    logger.info("处理房产税源时出现编码为空的情况，sbbId={}",czSourceInfo.get("sbbid_id"));
                    continue;
                }
                if(cjNumber.equals(czNumber)){
                    itemMap.put("czmj",czSourceInfo.get("sumHireArea"));
                    numberSet.add(czNumber);
                    // Only the first rent entry with a matching number is used; later duplicates
                    // are ignored here and, being in numberSet, are also skipped by
                    // buildCzSourceInfos.
                    break;
                }
            }
            fcSourceInfos.add(itemMap);
        }
    }

    /**
     * Rent-only rows carry no jzmj, fcyz or fwzlxxdz keys.
     */
    private void buildCzBaseInfo(Map<String, String> czSourceInfo, Map<String, String> itemMap) {
        itemMap.put("sbbId",czSourceInfo.get("sbbid_id"));
        itemMap.put("fcbh",czSourceInfo.get("number"));
        itemMap.put("czmj",czSourceInfo.get("sumHireArea"));
        itemMap.put("zgswjg",czSourceInfo.get("taxauthority.name"));
    }

    /**
     * 构建从价基础信息
     * @param itemMap
     * @param cjSourceInfo
     */
    private void buildCjBaseInfo(Map<String, String> itemMap, Map<String, String> cjSourceInfo) {
        itemMap.put("sbbId",cjSourceInfo.get("sbbid_id"));
        itemMap.put("fcbh",cjSourceInfo.get("number"));
        itemMap.put("jzmj",cjSourceInfo.get("area"));
        itemMap.put("fcyz",cjSourceInfo.get("assertvalue"));
        // Default rented area, which buildSumSourceInfos overwrites when a rent entry with the
        // same number exists.
        itemMap.put("czmj",cjSourceInfo.get("hirearea"));
        itemMap.put("fwzlxxdz",cjSourceInfo.get("detailaddr"));
        itemMap.put("zgswjg",cjSourceInfo.get("taxauthority.name"));
    }

    /**
     * 过滤掉 isxgm 为空或为 true 的数据
     *  @param returnMap
     * @param sourceNumber
     * @return
     */
    private List<Map<String, String>> filteIsXgmData(Map<Object, Object> returnMap,String sourceNumber){
        return ((List<Map<String, String>>)returnMap.get(sourceNumber)).stream()
                .filter(item-> !checkIsxgm(item.get("isxgm")))
                .collect(Collectors.toList());
    }

    private boolean checkIsxgm(String isxgm){
        // The match is case-sensitive, so "TRUE" counts as false and keeps the entry, while null,
        // "" and "true" drop it.
        return StringUtils.isEmpty(isxgm)?true:Boolean.TRUE.toString().equals(isxgm);
    }

    /***
     * 汇总减免税额。处理逻辑，根据核报数据，查询对应的减免明细数据，进行汇总
     * @param businessId
     * @param returnMap
     */
    private void buildSumJmse(String businessId,Map<Object, Object> returnMap){
        // Each of the three source lists is processed on its own; a skip affects only that list.
        String[] sourceNumbers = "tcret_pbt_tds_sum,tcret_pbt_fcs_price_sum,tcret_pbt_fcs_hire_sum".split(",");
        for(String sourceNumber : sourceNumbers){
            List<Map<String, String>> sourceInfo = filteIsXgmData(returnMap,sourceNumber);
            // When a list is empty, has no mapping enum, or has no relief rows, its entries get no
            // sumJmse key at all.
            if(CollectionUtils.isEmpty(sourceInfo)){
                continue;
            }
            CcxwsSouceJmInfoMappingEnums mappingEnum = CcxwsSouceJmInfoMappingEnums.getEnumBySourceNumber(sourceNumber);
            if(mappingEnum==null){
                continue;
            }
            //方式调整为直接查减免表的数据
            DynamicObjectCollection jmInfos = TsateCcxwsBussiness.queryCcxwsJmfbInfoBySbbId(mappingEnum.getJmEntityNumber(),mappingEnum.getSelectFields(),businessId);
            if(CollectionUtils.isEmpty(jmInfos)){
                continue;
            }
            String mappingKey = mappingEnum.getMappingKey();
            // Each entry's sumJmse is the sum of jmse over relief rows whose mapping-key value
            // equals the entry number. It is "0" when none match. For example, rows with jmse
            // 10.50 and 2.25 give "12.75". toPlainString keeps the value free of exponent
            // notation.
            for(Map<String, String> item : sourceInfo ){
                String sourceKey = item.get("number");
                BigDecimal sumJmje = BigDecimal.ZERO;
                for(DynamicObject info : jmInfos){
                    String jmKey = info.getString(mappingKey);
                    if(StringUtils.isEmpty(jmKey) || !jmKey.equals(sourceKey)){
                        continue;
                    }
                    sumJmje = sumJmje.add(info.getBigDecimal("jmse"));
                }
                item.put("sumJmse",sumJmje.toPlainString());
            }
        }
    }


}
