package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的纳税主体数据服务 TaxcMainDataServiceHelper（该应用无法获得，按调用方写出）。
 * 数据取自 tctb 的纳税主体 tctb_tax_main（orgid 业务组织，taxorg 税务组织，taxoffice 主管税务机关）。
 */
public class TaxcMainDataServiceHelper {

    private static final String TAX_MAIN = "tctb_tax_main";

    private TaxcMainDataServiceHelper() {
    }

    private static QFilter orgIn(List<Long> orgIds) {
        return new QFilter("orgid", "in", orgIds);
    }

    private static QFilter isTaxpayer() {
        return new QFilter("taxorg.istaxpayer", "=", "1");
    }

    /**
     * 组织中是纳税人的组织主键
     */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "orgid", new QFilter[]{orgIn(orgIds), isTaxpayer()})) {
            Long id = row.getLong("orgid");
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return TaxcStore.ok(ids);
    }

    /**
     * 各组织已登记的税种（税种分录 categoryentryentity 的 taxtype），键为税种编码，有登记即为启用。
     */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, new HashMap<>());
        }
        for (DynamicObject row : QueryServiceHelper.query(TAX_MAIN, "orgid,categoryentryentity.taxtype", new QFilter[]{orgIn(orgIds)})) {
            String taxType = row.getString("categoryentryentity.taxtype");
            if (taxType != null && !taxType.isEmpty()) {
                result.computeIfAbsent(row.getLong("orgid"), k -> new HashMap<>()).put(taxType, Boolean.TRUE);
            }
        }
        return TaxcStore.ok(result);
    }

    /**
     * 按组织取完整的纳税主体
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxcStore.ok(new ArrayList<>(Arrays.asList(TaxcStore.loadFull(TAX_MAIN, new QFilter[]{orgIn(orgIds)}))));
    }

    /**
     * 按统一社会信用代码取完整的纳税主体，不存在时数据为 null。
     */
    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code) {
        return TaxcStore.ok(TaxcStore.loadFirst(TAX_MAIN, new QFilter[]{new QFilter("taxorg.unifiedsocialcode", "=", code)}));
    }

    /**
     * 按组织取完整的纳税主体（含银行账户分录 entryentity），不存在时数据为 null。
     */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return TaxcStore.ok(TaxcStore.loadFirst(TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", orgId)}));
    }

    /**
     * 是纳税人的组织的纳税主体（平铺行：orgid.id、taxoffice.id 等）
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds) {
        return TaxcStore.ok(new ArrayList<>(QueryServiceHelper.query(TAX_MAIN,
                "id,number,orgid.id,taxorg.id,taxoffice.id,taxoffice.number,taxoffice.name",
                new QFilter[]{orgIn(orgIds), isTaxpayer()})));
    }

    /**
     * 各组织纳税主体的其他税费分录（qtsfentity：effectivestart、effectiveend、taxperiod、collectrate）
     */
    public static TaxResult<List<DynamicObject>> queryTaxcMainQtsfByOrgId(List<Long> orgIds) {
        return queryTaxcMainByOrgIds(orgIds);
    }
}
