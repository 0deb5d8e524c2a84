/*
 * Tags each row of the summary table with a business type derived from its taxtype, then runs the
 * shared row-key expansion.
 */
package kd.taxc.tsate.msmessage.collection;

import java.util.List;
import java.util.Map;

import kd.taxc.tsate.msmessage.enums.CcxwsTypeEnums;

/**
 * 未拆分业务类型的财产和行为税申报表报文数据：税种汇总行标上税种对应的业务类型（yhs、fcjtdsys），再按行次展开各表数据
 */
public class FilterCCXWS extends AbstractRowKeyFilter {

    /** 财产和行为税税源汇总 */
    private static final String CCXWS_ZB_HB = "tcret_ccxws_zb_hb";

    @Override
    public String name() {
        return "ccxws";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // A missing or non-list summary entry skips the tagging but still goes through the
        // expansion.
        Object data = returnMap.get(CCXWS_ZB_HB);
        if (data instanceof List) {
            for (Object row : (List<Object>) data) {
                if (row instanceof Map) {
                    Map<Object, Object> map = (Map<Object, Object>) row;
                    Object taxtype = map.get("taxtype");
                    // A null taxtype stores a null businesstype instead of calling the lookup.
                    map.put("businesstype", taxtype == null ? null : CcxwsTypeEnums.getTypeByZwType(String.valueOf(taxtype)));
                }
            }
        }
        // The super call comes after the tagging, so the business type also appears in expanded
        // keys such as tcret_ccxws_zb_hb_1_businesstype.
        super.post(templateId, businessId, returnMap);
    }
}
