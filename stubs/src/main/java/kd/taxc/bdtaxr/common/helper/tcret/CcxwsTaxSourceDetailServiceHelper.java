package kd.taxc.bdtaxr.common.helper.tcret;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的财产和行为税税源明细服务 CcxwsTaxSourceDetailServiceHelper（该应用无法获得，按调用方写出）。
 * 税源明细取自 tcret 的税源表（按申报表 sbbid 关联）。
 */
public class CcxwsTaxSourceDetailServiceHelper {

    /**
     * tcret 税源表：城镇土地使用税、房产税（从价、从租）、印花税
     */
    private static final String[] SOURCE_ENTITIES = {"tcret_pbt_tds_sum", "tcret_pbt_fcs_price_sum",
            "tcret_pbt_fcs_hire_sum", "tcret_yhs_tax_source_info"};

    private CcxwsTaxSourceDetailServiceHelper() {
    }

    /**
     * 按申报表取税源明细
     *
     * @return 税源表标识 -> 明细行（有数据的表才给出）
     */
    public static TaxResult<Map<String, List<Map<String, Object>>>> getTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
        QFilter[] filters = new QFilter[]{new QFilter("sbbid", "=", sbbId)};
        for (String entity : SOURCE_ENTITIES) {
            List<Map<String, Object>> rows = TaxcStore.rows(entity, filters);
            if (!rows.isEmpty()) {
                data.put(entity, rows);
            }
        }
        return TaxcStore.ok(data);
    }
}
