/*
 * Converts a second channel's approved tax-verification records the same way. doBusiness reads the
 * "sfzxxDtos" list, renames fields through SfzhdxxQxyEnums in transformChannelApprovedinfos, and
 * stores the id-enriched result of the inherited sfzhdxxCommonDataHandle under "approvedData" in
 * the input map.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tsate.common.util.template.VmTemplateCommonUtils;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.enums.sfzhdxz.SfzhdxxKdEunms;
import kd.taxc.tsate.msmessage.enums.sfzhdxz.SfzhdxxQxyEnums;

import org.apache.commons.collections.CollectionUtils;

public class VerificationCollectionForQxyImpl extends VerificationDataHandle implements BaseHistoryCollection {
    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        // An empty map, or a missing or empty "sfzxxDtos" list, leaves the map unchanged.
        if (dataMap.isEmpty()) {
            return dataMap;
        }
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get("sfzxxDtos");
        if (CollectionUtils.isEmpty(approvedinfos)) {
            return dataMap;
        }
        dataMap.put("approvedData", sfzhdxxCommonDataHandle(transformChannelApprovedinfos(approvedinfos)));
        return dataMap;
    }

    @Override
    public List<Map<String, Object>> transformChannelApprovedinfos(List<Map<String, String>> approvedinfos) {
        List<Map<String, Object>> dataInfos = new ArrayList<>(64);
        for (Map<String, String> approvedinfo : approvedinfos) {
            Map<String, Object> map = new HashMap<>(16);
            // One output map per record, with one entry per mapping; absent channel fields become
            // null.
            for (SfzhdxxQxyEnums mapping : SfzhdxxQxyEnums.values()) {
                String channelField = mapping.getChannelField();
                String sysField = mapping.getSysField();
                String approvedValue = approvedinfo.get(channelField);
                // The test compares against the ZSXM system field of SfzhdxxKdEunms, so this
                // branch runs only when a SfzhdxxQxyEnums mapping targets that same key. That
                // value then passes through VmTemplateCommonUtils.errorZsxmConversion before the
                // catalog lookup.
                if (sysField.equals(SfzhdxxKdEunms.ZSXM.getSysField())) {
                    approvedValue = VmTemplateCommonUtils.errorZsxmConversion(approvedValue);
                }
                map.put(sysField, approvedValue);
            }
            dataInfos.add(map);
        }
        return dataInfos;
    }
}
