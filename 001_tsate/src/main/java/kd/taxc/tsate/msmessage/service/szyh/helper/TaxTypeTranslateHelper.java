/*
 * Maps a system tax category to the external service's tax codes in two steps. The category number
 * is looked up in bd_taxcategory, and the category's name keys a fixed table built once in the
 * static block. One name can map to several codes, and two names can share a code. Callers get a
 * fresh mutable list, which is empty when nothing matches, and getTaxTypeNotFindMessage formats
 * the text for that case.
 */
package kd.taxc.tsate.msmessage.service.szyh.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 系统税种与神州云合税种的对应：按系统税种（bd_taxcategory）名称取征收项目代码
 */
public class TaxTypeTranslateHelper {

    /**
     * Filled only in the static block; later code only reads it.
     */
    private static final Map<String, List<String>> NAME_TO_SZYH = new HashMap<>(32);

    static {
        put("增值税", "10101");
        put("消费税", "10102");
        put("企业所得税", "10104");
        put("个人所得税", "10106");
        put("资源税", "10107");
        put("城市维护建设税", "10109");
        put("房产税", "10110");
        put("印花税", "10111");
        put("城镇土地使用税", "10112");
        put("土地增值税", "10113");
        put("车船税", "10114");
        put("车辆购置税", "10116");
        put("耕地占用税", "10118");
        put("契税", "10119");
        put("烟叶税", "10120");
        put("环境保护税", "10121");
        put("教育费附加", "30203");
        put("地方教育附加", "30216");
        // Two spellings of the same levy map to one code, so either category name matches.
        put("地方教育费附加", "30216");
        put("文化事业建设费", "30217");
        // A combined category expands to three codes, returned in this order.
        put("财产和行为税", "10110", "10112", "10111");
    }

    private TaxTypeTranslateHelper() {
    }

    private static void put(String name, String... codes) {
        // Each stored list is unmodifiable, which is why kdTaxTypeToSzyh hands out a copy.
        NAME_TO_SZYH.put(name, Collections.unmodifiableList(Arrays.asList(codes)));
    }

    /**
     * @param kdTaxType 系统税种编码
     * @param orgId     组织id
     * @return 神州云合税种，找不到对应时为空列表
     */
    public static List<String> kdTaxTypeToSzyh(String kdTaxType, Long orgId) {
        if (StringUtils.isEmpty(kdTaxType)) {
            return new ArrayList<>(0);
        }
        DynamicObject taxType = QueryServiceHelper.queryOne("bd_taxcategory", "id,number,name",
                new QFilter[]{new QFilter("number", QFilter.equals, kdTaxType)});
        // Matching is by exact name text. A category whose number exists but whose name is not in
        // the table gives an empty list, the same result as an unknown number.
        List<String> codes = taxType == null ? null : NAME_TO_SZYH.get(taxType.getString("name"));
        return codes == null ? new ArrayList<>(0) : new ArrayList<>(codes);
    }

    /**
     * @param kdTaxType 系统税种编码
     * @return 找不到对应税种的提示
     */
    public static String getTaxTypeNotFindMessage(String kdTaxType) {
        // The tax category number is inserted into the localized template at %s.
        return String.format(ResManager.loadKDString("税种%s未找到对应的神州云合税种编码；", "TaxTypeTranslateHelper_0",
                "taxc-tsate-mservice", new Object[0]), kdTaxType);
    }
}
