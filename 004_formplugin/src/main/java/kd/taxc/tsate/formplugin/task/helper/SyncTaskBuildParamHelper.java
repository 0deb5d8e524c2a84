/*
 * Builds one message parameter map per declare record for status-sync dispatch. Tax ids (nsrsbh)
 * are resolved once per batch through buildNsrsbhMap and are then looked up per record. Every map
 * gets a fresh messageId, isQuery set to true, and the execute type's key. Period dates and the
 * area code are added only when present.
 */
package kd.taxc.tsate.formplugin.task.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tsate.business.BastaxTaxorgBusiness;
import kd.taxc.tsate.common.enums.ExecuteTypeEnums;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.DateUtils;

public class SyncTaskBuildParamHelper {


    public static List<Map<String, Object>> getVerifyParams(DynamicObjectCollection verifyRecords) {
        return buildCommonParamList(verifyRecords, ExecuteTypeEnums.SJYZ);
    }


    /**
     * An empty collection returns an empty list early, so no tax org lookup is made.
     */
    private static List<Map<String, Object>> buildCommonParamList(DynamicObjectCollection records, ExecuteTypeEnums type) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        if (records.isEmpty()) {
            return list;
        }
        // 组织集合
        Map<Long, String> orgInfoMap = buildNsrsbhMap(records);

        for (DynamicObject record : records) {
            // JSONObject is used as the Map, so each entry is a fastjson object.
            Map<String, Object> customMap = new JSONObject();
            // 构建公共参数
            buildCommonParam(record, customMap, orgInfoMap);
            customMap.put("key", type.getKey());
            list.add(customMap);
        }
        return list;
    }

    private static void buildCommonParam(DynamicObject record, Map<String, Object> customMap, Map<Long, String> orgInfoMap) {
        Long sbbid = record.getLong("sbbid");
        Long orgId = record.getLong("org");
        // A random UUID with hyphens removed gives a 32-character message id that differs on every
        // build.
        customMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
        customMap.put("org", orgId);
        customMap.put("isQuery", true);
        customMap.put("businessId", record.getString("sbbid"));
        customMap.put("type", record.getString("type"));
        // Null when the record's org was not found among the tax orgs.
        customMap.put("nsrsbh", orgInfoMap.get(orgId));
        customMap.put("supplier", record.getString("channel"));
        Date skssqqDate = record.getDate("skssqq");
        // Dates are sent as "yyyy-MM-dd", e.g. 2023-01-01; a null date leaves the key out entirely
        // instead of sending null.
        if (skssqqDate != null) {
            customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
        }
        Date skssqzDate = record.getDate("skssqz");
        if (skssqzDate != null) {
            customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
        }
        customMap.put("recordid", record.getLong("id"));
        // 申报地区
        DynamicObject dqdmObj = CommonInfoUtil.getAreaInfo(sbbid);
        if(dqdmObj != null){
            customMap.put("sbdq", dqdmObj.getString("xzqh"));
        }
    }


    private static Map<Long, String> buildNsrsbhMap(DynamicObjectCollection verifyRecords) {
        // Org ids are collected as they appear, repeats included, and passed to
        // BastaxTaxorgBusiness.getByIds.
        List<Long> orgIds = verifyRecords.stream().map(o -> o.getLong("org")).collect(Collectors.toList());
        DynamicObjectCollection orgDynList = BastaxTaxorgBusiness.getByIds(orgIds, null, null);
        if (orgDynList.isEmpty()) {
            return new HashMap<>();
        }
        // Maps each tax org id to its unifiedsocialcode. Collectors.toMap throws if an id repeats
        // or a code is null.
        return orgDynList.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("unifiedsocialcode")));
    }
}
