/*
 * Facade that implements both the tax office and supplier configuration interfaces by delegating
 * to inner objects. The constructor passes one OrgConfig to a TaxofficeConfig and that
 * TaxofficeConfig to a SupplierConfig, so all lookups through one instance share the same caches.
 * getInstance builds a new, unloaded instance on every call, so the caches last only as long as
 * the caller keeps that instance.
 */
package kd.taxc.tsate.business.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

public class TsateCommonConfig implements ITaxofficeConfig, ISupplierConfig {

    /**
     * The organisation cache shared, through the tax office configuration, by every lookup of this
     * instance.
     */
    private IOrgBaseConfig orgConfig = new OrgConfig();

    private ISupplierConfig supplierCfg;

    private ITaxofficeConfig taxofficeCfg;

    private TsateCommonConfig() {
        TaxofficeConfig taxofficeConfig = new TaxofficeConfig();
        // Must happen before any lookup, since TaxofficeConfig throws when no organisation
        // configuration is set.
        taxofficeConfig.setOrgCfg(orgConfig);
        this.taxofficeCfg = taxofficeConfig;
        // Receives the same tax office configuration, so supplier lookups reuse the tax office
        // tree that is already loaded.
        this.supplierCfg = new SupplierConfig(taxofficeCfg);
    }

    public static TsateCommonConfig getInstance() {
        // Not a singleton: each call returns a fresh instance whose caches are empty.
        TsateCommonConfig cfg = new TsateCommonConfig();
        return cfg;
    }

    /**
     * 通过组织与申报类型，获取所使用的渠道
     *
     * @param orgId
     * @param declareType
     * @return
     */
    @Override
    public SupplierEnum getSupplier(Long orgId, DeclareTypeEnum declareType) {
        return this.supplierCfg.getSupplier(orgId, declareType);
    }

    /**
     * 获取组织下，所有申报渠道
     *
     * @param orgId
     * @return
     */
    @Override
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        return this.supplierCfg.getAllSupplier(orgId);
    }

    /**
     * 获取组织下税局信息
     *
     * @param orgIds
     * @return key:组织id，value:税务机构id
     */
    @Override
    public Map<Long, Long> getTaxofficeId(List<Long> orgIds) {
        return this.taxofficeCfg.getTaxofficeId(orgIds);
    }

    /**
     * 获取组织下，最上级税局的信息
     *
     * @param orgIds
     * @return
     */
    @Override
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        return this.taxofficeCfg.getTopTaxofficeId(orgIds);
    }

    /**
     * 获取税局信息
     *
     * @param taxofficeId
     * @return [id:id, name:名称, number:编码, longnumber:长编码, parent:上级税局id]
     */
    @Override
    public Map<String, Object> getTaxofficeInfo(Long taxofficeId) {
        return this.taxofficeCfg.getTaxofficeInfo(taxofficeId);
    }
}
