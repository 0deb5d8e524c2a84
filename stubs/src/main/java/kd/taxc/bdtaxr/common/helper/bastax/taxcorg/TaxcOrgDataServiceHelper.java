package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的税务组织数据服务 TaxcOrgDataServiceHelper（该应用无法获得，按调用方写出）。
 * 数据取自税务组织 bastax_taxorg（主键与业务组织 bos_org 相同）。
 */
public class TaxcOrgDataServiceHelper {

    private static final String TAXORG = "bastax_taxorg";

    private TaxcOrgDataServiceHelper() {
    }

    /**
     * 按组织取完整的税务组织（含纳税人分录 entryentity），不存在时数据为 null。
     */
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        if (orgId == null) {
            return TaxcStore.fail("orgId is null");
        }
        return TaxcStore.ok(TaxcStore.loadFirst(TAXORG, new QFilter[]{new QFilter("id", "=", orgId)}));
    }

    /**
     * 按统一社会信用代码取税务组织主键
     */
    public static TaxResult<List<Long>> queryTaxcOrgIdByUnifiedsocialcode(List<String> codes) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAXORG, "id", new QFilter[]{new QFilter("unifiedsocialcode", "in", codes)})) {
            ids.add(row.getLong("id"));
        }
        return TaxcStore.ok(ids);
    }

    /**
     * 按组织名称取税务组织
     */
    public static TaxResult<DynamicObject[]> queryTaxcOrgByOrgName(List<String> names) {
        return TaxcStore.ok(BusinessDataServiceHelper.load(TAXORG, "id,org,unifiedsocialcode,taxpayer",
                new QFilter[]{new QFilter("org.name", "in", names)}));
    }

    /**
     * 按企业（纳税人）名称取税务组织
     */
    public static TaxResult<DynamicObject[]> queryTaxcOrgByFirmName(List<String> names) {
        return TaxcStore.ok(BusinessDataServiceHelper.load(TAXORG, "id,org,unifiedsocialcode,taxpayer",
                new QFilter[]{new QFilter("taxpayer", "in", names)}));
    }
}
