/*
 * Caches, per instance, the tax office of each organisation that is a taxpayer. Each call collects
 * the ids not yet cached, fetches them in a single batch query and records every requested id,
 * storing null for those the query did not return. The result holds one entry per requested id,
 * read from the cache.
 */
package kd.taxc.tsate.business.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * @Description 组织信息配置项，同一实例加载一次后，无需再次加载
 */
public class OrgConfig implements IOrgBaseConfig {

    private Map<Long, Long> orgTaxofficeMap = new HashMap<>(64);

    /**
     * 根据组织id获取税务机构id
     *
     * @return key:组织id，value:税务机构id
     */
    @Override
    public Map<Long, Long> getOrgTaxofficeId(List<Long> orgIds) {
        // A set, so an id repeated in orgIds is queried only once.
        Set<Long> uncached = new HashSet<>(8);
        for (Long orgId : orgIds) {
            if (!orgTaxofficeMap.containsKey(orgId)) {
                uncached.add(orgId);
            }
        }
        if (uncached.size() > 0) {
            List<Long> queryIds = new ArrayList<>(uncached.size());
            queryIds.addAll(uncached);
            TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayer(queryIds);
            List<DynamicObject> data = taxResult.getData();
            for (DynamicObject item : data) {
                Long orgId = item.getLong("orgid.id");
                Long taxOfficeId = item.getLong("taxoffice.id");
                orgTaxofficeMap.put(orgId, taxOfficeId);
                // After this loop, the set keeps only the ids that came back with no taxpayer
                // record.
                uncached.remove(orgId);
            }
            for (Long orgId : uncached) {
                // Caching null marks the id as already looked up, because containsKey is then
                // true. For example, asking for [1, 2] when only 1 is returned stores 2 as null,
                // and a second call for [1, 2] runs no query.
                orgTaxofficeMap.put(orgId, null);
            }
        }
        // A new map is built so callers never hold the cache itself; values may be null.
        Map<Long, Long> result = new HashMap<>(8);
        for (Long orgId : orgIds) {
            result.put(orgId, orgTaxofficeMap.get(orgId));
        }
        return result;
    }

}
