/*
 * Parses a channel's verification result, which arrives as JSON text under "data", and replaces it
 * with a list of enriched row maps. Rows whose szid is in REMOVE_SZ are dropped first. Each
 * remaining row gets tax project and item ids from the tpo_zspm catalog under zsxm_kd and zspm_kd.
 * Its levy type and period are translated through the Verification enums, and its validity start
 * and end timestamps are reformatted as dates. The same map is returned, with "data" now holding
 * the parsed list.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.common.util.JsonUtil;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.enums.szyh.VerificationNsqxEnums;
import kd.taxc.tsate.msmessage.enums.szyh.VerificationlevyTypeEnums;

import org.apache.commons.lang3.StringUtils;

public class VerificationCollectionForYzfImpl implements BaseHistoryCollection {

    // 不参与处理的税种 id
    private static String[] REMOVE_SZ = new String[]{"69","-1", "27"};

    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        if (dataMap != null) {
            Object resultData = dataMap.get("data");
            if (EmptyCheckUtils.isNotEmpty(resultData)) {
                // The value is read through its string form and parsed as a JSON array of row
                // maps.
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) JsonUtil.fromJson(String.valueOf(resultData), List.class);
                DynamicObject[] zspmObjs = BusinessDataServiceHelper.load("tpo_zspm", MetadataUtil.getAllFieldString("tpo_zspm"), null);
                // The catalog is keyed by tax type name plus item name, and by tax type name alone
                // below. Duplicate keys keep the first record.
                Map<String, DynamicObject> zspmap = Arrays.stream(zspmObjs)
                        .collect(Collectors.toMap(o -> o.getDynamicObject("taxtype").getString("name") + o.getString("name"), o -> o, (key1, key2) -> key1));
                Map<String, DynamicObject> zspmMap_no = Arrays.stream(zspmObjs)
                        .collect(Collectors.toMap(o -> o.getDynamicObject("taxtype").getString("name"), o -> o, (key1, key2) -> key1));
                List<String> removeSzIds = Arrays.asList(REMOVE_SZ);
                // Filtering runs before enrichment, so removed rows never reach the catalog
                // lookups.
                dataList.removeIf(o -> removeSzIds.contains(String.valueOf(o.get("szid"))));
                for (Map<String, Object> data : dataList) {
                    // 税种
                    if (EmptyCheckUtils.isNotEmpty(data.get("szmc"))) {
                        if (StringUtils.equals(ResManager.loadKDString("地方教育附加", "VerificationCollectionForYzfImpl_0", "taxc-tsate-mservice", new Object[0]), String.valueOf(data.get("szmc")))) {
                            data.put("szmc", ResManager.loadKDString("地方教育费附加", "VerificationCollectionForYzfImpl_1", "taxc-tsate-mservice", new Object[0]));
                        }
                        // Here "zspm" carries the item name. With an item name, only the combined
                        // key counts, and a miss gives 0 for both ids. Without one, a project-name
                        // match sets zsxm_kd and leaves zspm_kd at 0. Rows without szmc get
                        // neither key.
                        if (EmptyCheckUtils.isNotEmpty(data.get("zspm")) && zspmap.containsKey("" + data.get("szmc") + data.get("zspm"))) {
                            data.put("zsxm_kd", zspmap.get("" + data.get("szmc") + data.get("zspm")).getDynamicObject("taxtype").getLong("id"));
                            data.put("zspm_kd", zspmap.get("" + data.get("szmc") + data.get("zspm")).getLong("id"));
                        } else if (EmptyCheckUtils.isEmpty(data.get("zspm")) && zspmMap_no.containsKey("" + data.get("szmc"))) {
                            data.put("zsxm_kd", zspmMap_no.get("" + data.get("szmc")).getDynamicObject("taxtype").getLong("id"));
                            data.put("zspm_kd", 0L);
                        } else {
                            data.put("zsxm_kd", 0L);
                            data.put("zspm_kd", 0L);
                        }
                    }
                    // 核定方式 查定查账
                    if (EmptyCheckUtils.isNotEmpty(data.get("zsfsmc"))) {
                        data.put("levytype", VerificationlevyTypeEnums.getValueByName((String) data.get("zsfsmc")));
                    }
                    // 纳税期限   月季年
                    if (EmptyCheckUtils.isNotEmpty(data.get("nsqxdm"))) {
                        data.put("taxlimit", VerificationNsqxEnums.getValueByName((String) data.get("nsqxdm")));
                    }
                    // 数据为毫秒时间戳，需转换成yyyy-MM-dd
                    if (EmptyCheckUtils.isNotEmpty(data.get("yxqq"))) {
                        // Long.parseLong needs whole-number text, so a value with a decimal point
                        // or other characters throws NumberFormatException and ends the call. The
                        // timestamp is replaced in place by its yyyy-MM-dd form.
                        data.put("yxqq", DateUtils.format(new Date(Long.parseLong(String.valueOf(data.get("yxqq")))), "yyyy-MM-dd"));
                    }
                    // 数据为毫秒时间戳，需转换成yyyy-MM-dd
                    if (EmptyCheckUtils.isNotEmpty(data.get("yxqz"))) {
                        data.put("yxqz", DateUtils.format(new Date(Long.parseLong(String.valueOf(data.get("yxqz")))), "yyyy-MM-dd"));
                    }
                }
                // Writing the list back is what replaces the JSON text. Without this step the
                // enriched rows would be discarded.
                dataMap.put("data", dataList);
            }
        }
        return dataMap;
    }
}
