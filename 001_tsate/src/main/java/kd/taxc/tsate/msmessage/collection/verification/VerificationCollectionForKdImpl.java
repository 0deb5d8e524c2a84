/*
 * Turns a channel's approved tax-verification records into system-keyed maps and attaches internal
 * tax ids to them. doBusiness takes the "data" list, renames each record's fields through the
 * SfzhdxxKdEunms mappings in transformChannelApprovedinfos, and passes the result to the inherited
 * sfzhdxxCommonDataHandle, which adds the zsxm_kd and zspm_kd ids. The finished list is stored
 * under "approvedData" in the same map that was passed in.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tsate.msmessage.collection.BaseHistoryCollection;
import kd.taxc.tsate.msmessage.enums.sfzhdxz.SfzhdxxKdEunms;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class VerificationCollectionForKdImpl extends VerificationDataHandle implements BaseHistoryCollection {
    @Override
    public Map<String, Object> doBusiness(Map<String, Object> dataMap) {
        // An empty map, or a missing or empty "data" list, is returned as is, with no
        // "approvedData" entry.
        if (dataMap.isEmpty()) {
            return dataMap;
        }
        List<Map<String, String>> approvedinfos = (List<Map<String, String>>) dataMap.get("data");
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
            // Every mapping is written, so a channel field missing from the record is stored as
            // null under its system key.
            for (SfzhdxxKdEunms mapping : SfzhdxxKdEunms.values()) {
                String channelField = mapping.getChannelField();
                String sysField = mapping.getSysField();
                String approvedValue = approvedinfo.get(channelField);
                // Only the ZSXM value is normalized: the localized name under key _0 becomes the
                // one under key _1 before sfzhdxxCommonDataHandle uses it in its name-based
                // lookup.
                if (sysField.equals(SfzhdxxKdEunms.ZSXM.getSysField()) && StringUtils.equals(ResManager.loadKDString("地方教育附加", "VerificationCollectionForYzfImpl_0", "taxc-tsate-mservice", new Object[0]), approvedValue)) {
                    approvedValue = ResManager.loadKDString("地方教育费附加", "VerificationCollectionForYzfImpl_1", "taxc-tsate-mservice", new Object[0]);
                }
                map.put(sysField, approvedValue);
            }
            dataInfos.add(map);
        }
        return dataInfos;
    }
}
