package kd.taxc.bdtaxr.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的跨应用组合数据服务 TaxcCombineBusinessDataServiceHelper（该应用无法获得，按调用方写出）。
 */
public class TaxcCombineBusinessDataServiceHelper {

    private TaxcCombineBusinessDataServiceHelper() {
    }

    /**
     * 组织的顶层税务机关：取纳税主体 tctb_tax_main 的主管税务机关，沿 bastax_taxorgan.parent 向上找到没有上级的一级。
     * 纳税主体或主管税务机关未设置时数据为 null。
     */
    public static TaxResult<Long> queryTopTaxauthorityByOrgId(Long orgId) {
        DynamicObject main = QueryServiceHelper.queryOne("tctb_tax_main", "taxoffice", new QFilter[]{new QFilter("orgid", "=", orgId)});
        long id = main == null ? 0L : main.getLong("taxoffice");
        if (id == 0L) {
            return TaxcStore.ok(null);
        }
        Set<Long> visited = new HashSet<>();
        while (visited.add(id)) {
            DynamicObject organ = QueryServiceHelper.queryOne("bastax_taxorgan", "id,parent", new QFilter[]{new QFilter("id", "=", id)});
            if (organ == null || organ.getLong("parent") == 0L) {
                break;
            }
            id = organ.getLong("parent");
        }
        return TaxcStore.ok(id);
    }
}
