/*
 * Resolves organisations to their tax office and to that office's top-level ancestor. setOrgCfg
 * must be called first, because getTaxofficeId and getTopTaxofficeId throw KDBizException without
 * it. On first need, every bastax_taxorgan row is loaded into taxofficeInfo, and taxofficeRelation
 * is then filled by walking each office's parent chain to its root. Both maps are built once per
 * instance and reused on later calls.
 */
package kd.taxc.tsate.business.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

/**
 * @Description 税局关联配置项
 */
public class TaxofficeConfig implements ITaxofficeConfig {

    private boolean taxofficeInit = false;

    private IOrgBaseConfig orgCfg;

    /**
     * Office id mapped to its top-level ancestor; a root office maps to itself.
     */
    private Map<Long, Long> taxofficeRelation = new HashMap<>(64);

    /**
     * Attribute map per office: id, name, number, longnumber and parent id.
     */
    private Map<Long, Map<String, Object>> taxofficeInfo = new HashMap<>(64);

    public void setOrgCfg(IOrgBaseConfig orgCfg) {
        this.orgCfg = orgCfg;
    }

    /**
     * 获取组织下税局信息
     *
     * @param orgIds
     * @return
     */
    @Override
    public Map<Long, Long> getTaxofficeId(List<Long> orgIds) {
        if (orgCfg == null) {
            throw new KDBizException("组织配置信息为空，应该先调用setOrgCfg方法");
        }
        return orgCfg.getOrgTaxofficeId(orgIds);
    }

    /**
     * 获取组织下，最上级税局的信息
     *
     * @param orgIds
     * @return
     */
    @Override
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        initTaxoffice();
        Map<Long, Long> orgTaxoffice = getTaxofficeId(orgIds);
        Map<Long, Long> orgTopTaxofficeId = new HashMap<>(8);
        for (Map.Entry<Long, Long> item : orgTaxoffice.entrySet()) {
            Long orgId = item.getKey();
            Long orgTaxofficeId = item.getValue();
            // An organisation with no tax office, or an office missing from the loaded table, maps
            // to null here.
            Long topOfficeId = taxofficeRelation.get(orgTaxofficeId);
            orgTopTaxofficeId.put(orgId, topOfficeId);
        }
        return orgTopTaxofficeId;
    }

    /**
     * 获取税局信息
     *
     * @param taxofficeId
     * @return [id:id, name:名称, number:编码, longnumber:长编码, parent:上级税局id]
     */
    @Override
    public Map<String, Object> getTaxofficeInfo(Long taxofficeId) {
        initTaxoffice();
        return taxofficeInfo.get(taxofficeId);
    }

    private void initTaxoffice() {
        if (this.taxofficeInit) {
            return;
        }
        initTaxofficeInfo();
        initTaxofficeRelation();
        // The info map must be complete before the relation is built, since getParent reads it;
        // the flag is set last so a failure retries.
        this.taxofficeInit = true;
    }

    private void initTaxofficeInfo() {
        // 税务机构
        Map<Object, DynamicObject> taxOffices = BusinessDataServiceHelper.loadFromCache("bastax_taxorgan", MetadataUtil.getAllFieldString("bastax_taxorgan"), new QFilter[0]);
        for (DynamicObject dyn : taxOffices.values()) {
            Long id = dyn.getLong("id");
            Map<String, Object> info = new HashMap<>(8);
            info.put("id", id);
            info.put("name", dyn.getString("name"));
            info.put("number", dyn.getString("number"));
            info.put("longnumber", dyn.getString("longnumber"));
            // getParent treats a parent id of null or 0 as "no parent", which marks a root office.
            info.put("parent", dyn.getLong("parent.id"));
            this.taxofficeInfo.put(id, info);
        }
    }

    private void initTaxofficeRelation() {
        for (Long id : this.taxofficeInfo.keySet()) {
            // Each office walks its own parent chain; with A under B and B having parent 0, A and
            // B both map to B.
            this.taxofficeRelation.put(id, getParent(id));
        }
    }

    // 递归查找最上级税局
    private Long getParent(Long taxofficeId) {
        // If the parent id is not in taxofficeInfo, the walk stops and returns that id as the top
        // office.
        Map<String, Object> info = this.taxofficeInfo.get(taxofficeId);
        if (info != null && info.containsKey("parent")) {
            Long parentId = (Long) info.get("parent");
            if (parentId != null && parentId != 0) {
                return getParent(parentId);
            }
        }
        return taxofficeId;
    }

}
