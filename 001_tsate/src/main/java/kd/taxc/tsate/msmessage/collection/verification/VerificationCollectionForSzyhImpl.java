/*
 * Enriches two lists of verification rows in place and returns the same map. For each "sfcj" row
 * it resolves the tax project and item names to ids from the full tpo_zspm catalog. It also
 * translates the levy type and filing period names through the Verification enums. Each "cwbb" row
 * only gets its period translated. The row maps inside dataMap are changed directly rather than
 * rebuilt.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.enums.szyh.VerificationNsqxEnums;
import kd.taxc.tsate.msmessage.enums.szyh.VerificationlevyTypeEnums;

import org.apache.commons.lang3.StringUtils;

public class VerificationCollectionForSzyhImpl implements BaseHistoryCollection {
    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        // A null map is returned as null; an absent "sfcj" or "cwbb" entry is simply skipped.
        if (dataMap != null) {
            Object sfcjData = dataMap.get("sfcj");
            if (sfcjData != null) {
                // The catalog is loaded once per call and indexed two ways. On duplicate keys, the
                // merge function keeps the first record loaded.
                DynamicObject[] zspmObjs = BusinessDataServiceHelper.load("tpo_zspm", MetadataUtil.getAllFieldString("tpo_zspm"), null);
                // The key is the tax type name followed by the item name, e.g. type "A" with item
                // "B" gives "AB".
                Map<String, DynamicObject> zspmap = Arrays.stream(zspmObjs).collect(Collectors
                        .toMap(o -> o.getDynamicObject("taxtype").getString("name") + o.getString("name"), o -> o, (key1, key2) -> key1));
                // Keyed by tax type name alone, for rows that have no item name.
                Map<String, DynamicObject> zspmMap_no = Arrays.stream(zspmObjs).collect(Collectors.toMap(o -> o.getDynamicObject("taxtype").getString("name"), o -> o, (key1, key2) -> key1));
                List<Map<String, Object>> sfcjList = (List<Map<String, Object>>) sfcjData;
                for (Map<String, Object> data : sfcjList) {
                    // 税种
                    if (EmptyCheckUtils.isNotEmpty(data.get("projectName"))) {
                        // Rows without projectName get no zsxm or zspm entry at all. A project
                        // name equal to the localized text under key _0 is replaced with the text
                        // under key _1 before the lookup.
                        if (StringUtils.equals(ResManager.loadKDString("地方教育附加", "VerificationCollectionForSzyhImpl_0", "taxc-tsate-mservice", new Object[0]), String.valueOf(data.get("projectName")))) {
                            data.put("projectName", ResManager.loadKDString("地方教育费附加", "VerificationCollectionForSzyhImpl_1", "taxc-tsate-mservice", new Object[0]));
                        }
                        // With an item name, only the combined key is tried. A miss falls to the
                        // last branch and sets both ids to 0, even when the project name alone
                        // would match. Without an item name, a project-name match sets zsxm and
                        // leaves zspm at 0.
                        if (EmptyCheckUtils.isNotEmpty(data.get("itemName")) && zspmap.containsKey("" + data.get("projectName") + data.get("itemName"))) {
                            data.put("zsxm", zspmap.get("" + data.get("projectName") + data.get("itemName")).getDynamicObject("taxtype").getLong("id"));
                            data.put("zspm", zspmap.get("" + data.get("projectName") + data.get("itemName")).getLong("id"));
                        } else if (EmptyCheckUtils.isEmpty(data.get("itemName")) && zspmMap_no.containsKey("" + data.get("projectName"))) {
                            data.put("zsxm", zspmMap_no.get("" + data.get("projectName")).getDynamicObject("taxtype").getLong("id"));
                            data.put("zspm", 0L);
                        } else {
                            data.put("zsxm", 0L);
                            data.put("zspm", 0L);
                        }
                    }
                    // 核定方式 查定查账
                    if (EmptyCheckUtils.isNotEmpty(data.get("levyType"))) {
                        // The converted value goes under lower-case "levytype", alongside the
                        // untouched original "levyType".
                        data.put("levytype", VerificationlevyTypeEnums.getValueByName((String) data.get("levyType")));
                    }
                    // 纳税期限  月季年
                    if (EmptyCheckUtils.isNotEmpty(data.get("nsqx"))) {
                        data.put("taxlimit", VerificationNsqxEnums.getValueByName((String) data.get("nsqx")));
                    }
                }
            }
            Object cwbbData = dataMap.get("cwbb");
            if (cwbbData != null) {
                List<Map<String, Object>> cwbbList = (List<Map<String, Object>>) cwbbData;
                for (Map<String, Object> data : cwbbList) {
                    // 纳税期限  月季年
                    if (EmptyCheckUtils.isNotEmpty(data.get("bsq"))) {
                        // cwbb rows carry their period under "bsq" and get the same taxlimit
                        // conversion as sfcj rows.
                        data.put("taxlimit", VerificationNsqxEnums.getValueByName((String) data.get("bsq")));
                    }
                }
            }
        }
        return dataMap;
    }
}
