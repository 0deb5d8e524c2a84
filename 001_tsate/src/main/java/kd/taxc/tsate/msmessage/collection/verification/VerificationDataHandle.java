/*
 * Shared base for the channel converters. A subclass overrides transformChannelApprovedinfos to
 * rename channel fields to system keys. It then passes that list to sfzhdxxCommonDataHandle, which
 * looks up each row's tax project and item names in the catalog from
 * TsateZspmAndZsxmBusiness.getAllZspm and adds the matching ids.
 */
package kd.taxc.tsate.msmessage.collection.verification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateZspmAndZsxmBusiness;
import kd.taxc.tsate.common.util.EmptyCheckUtils;
import kd.taxc.tsate.msmessage.enums.sfzhdxz.SfzhdxxKdEunms;

import org.apache.commons.collections.CollectionUtils;

public class VerificationDataHandle {

    /**
     * Output keys for the resolved project and item ids. Every row handled by
     * sfzhdxxCommonDataHandle ends up with both, set to 0 when unresolved.
     */
    public static final String ZSPM_KD = "zspm_kd";
    public static final String ZSXM_KD = "zsxm_kd";

    /**
     * The default yields an empty list, which sfzhdxxCommonDataHandle turns into another empty
     * list.
     */
    public List<Map<String,Object>> transformChannelApprovedinfos(List<Map<String, String>> approvedinfos) {

        return new ArrayList<>();

    }

    public List<Map<String,Object>> sfzhdxxCommonDataHandle(List<Map<String, Object>> transformInfos){
        if (CollectionUtils.isEmpty(transformInfos)) {
            return new ArrayList<>();
        }

        DynamicObject[] zspmObjs = TsateZspmAndZsxmBusiness.getAllZspm();
        // Indexed by tax type name plus item name, and on the next line by tax type name alone.
        // Duplicate keys keep the first record.
        Map<String, DynamicObject> zspmap = Arrays.stream(zspmObjs).collect(Collectors.toMap(o -> o.getDynamicObject("taxtype").getString("name") + o.getString("name"), o -> o, (key1, key2) -> key1));
        Map<String, DynamicObject> zspmMap_no = Arrays.stream(zspmObjs).collect(Collectors.toMap(o -> o.getDynamicObject("taxtype").getString("name"), o -> o, (key1, key2) -> key1));

        for (Map<String, Object> data : transformInfos) {
            Object zsxm = data.get(SfzhdxxKdEunms.ZSXM.getSysField());
            Object zspm = data.get(SfzhdxxKdEunms.ZSPM.getSysField());
            // Both ids default to 0 before matching, so a row that matches nothing still has them.
            // With an item name, only the combined key is tried. Without one, a project-name match
            // sets only ZSXM_KD. The same list is changed and returned.
            data.put(ZSXM_KD, 0L);
            data.put(ZSPM_KD, 0L);
            if (EmptyCheckUtils.isNotEmpty(zsxm)) {
                if (EmptyCheckUtils.isNotEmpty(zspm) && zspmap.containsKey("" + zsxm + zspm)) {
                    data.put(ZSXM_KD, zspmap.get("" + zsxm + zspm).getDynamicObject("taxtype").getLong("id"));
                    data.put(ZSPM_KD, zspmap.get("" + zsxm + zspm).getLong("id"));
                } else if (EmptyCheckUtils.isEmpty(zspm) && zspmMap_no.containsKey("" + zsxm)) {
                    data.put(ZSXM_KD, zspmMap_no.get("" + zsxm).getDynamicObject("taxtype").getLong("id"));
                }
            }
        }
        return transformInfos;
    }
}
