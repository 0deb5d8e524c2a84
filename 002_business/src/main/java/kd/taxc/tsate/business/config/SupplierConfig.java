/*
 * Works out which declare channel (SupplierEnum) an organisation uses. On first use it loads every
 * enabled tsate_declare_channel row and builds a map keyed by tax office id and declare type id,
 * taking the cross product of each row's taxorgancopy and taxtypecopy entries. An organisation is
 * turned into its top-level tax office through the supplied ITaxofficeConfig, and that office is
 * what the keys are matched against. The map is loaded once per instance, so channel changes made
 * later are not seen by the same instance.
 */
package kd.taxc.tsate.business.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class SupplierConfig implements ISupplierConfig {

    /**
     * Supplies the organisation-to-top-tax-office mapping used to build lookup keys.
     */
    ITaxofficeConfig taxofficeCfg;

    private boolean channelInfoInit = false;

    /**
     * When two enabled channels cover the same office and declare type, the one iterated later
     * overwrites the earlier entry.
     */
    Map<Unicode, SupplierEnum> supplierInfos = new HashMap<>(8);

    public SupplierConfig(ITaxofficeConfig taxofficeCfg) {
        this.taxofficeCfg = taxofficeCfg;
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
        initChannelInfos();
        Map<Long, Long> orgTopOfficeId = taxofficeCfg.getTopTaxofficeId(Collections.singletonList(orgId));
        // Returns null when no enabled channel covers this top office and declare type.
        Unicode code = new Unicode(orgTopOfficeId.get(orgId), declareType.getId());
        return supplierInfos.get(code);
    }

    /**
     * 获取组织下，所有申报渠道
     *
     * @param orgId
     * @return
     */
    @Override
    public Set<SupplierEnum> getAllSupplier(Long orgId) {
        initChannelInfos();
        Set<SupplierEnum> sets = new HashSet<>(8);
        Map<Long, Long> orgTopTaxofficeId = taxofficeCfg.getTopTaxofficeId(Collections.singletonList(orgId));
        for (Map.Entry<Unicode, SupplierEnum> item : this.supplierInfos.entrySet()) {
            Unicode unicode = item.getKey();
            SupplierEnum supplier = item.getValue();
            // Keeps every supplier whose key office equals the organisation's top office; the set
            // removes a supplier that appears under several declare types.
            if (unicode.getTaxofficeId().equals(orgTopTaxofficeId.get(orgId))) {
                sets.add(supplier);
            }
        }
        return sets;
    }

    private void initChannelInfos() {
        if (this.channelInfoInit) {
            return;
        }
        QFilter q = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> declareChannels = BusinessDataServiceHelper.loadFromCache("tsate_declare_channel", MetadataUtil.getAllFieldString("tsate_declare_channel"), new QFilter[]{q});
        for (DynamicObject dyn : declareChannels.values()) {
            // The channel code comes from the number of the declarechannel base data and is turned
            // into the enum by valueOfCode.
            String declareTypeCode = dyn.getString("declarechannel.number");
            DynamicObjectCollection taxOfficeDyns = dyn.getDynamicObjectCollection("taxorgancopy");
            DynamicObjectCollection declareTypesDyns = dyn.getDynamicObjectCollection("taxtypecopy");
            // Each office is paired with each declare type, so a channel with 2 offices and 3
            // types adds 6 keys, all mapping to the same supplier.
            for (DynamicObject taxoffice : taxOfficeDyns) {
                Long taxofficeId = taxoffice.getLong("fbasedataid.id");
                for (DynamicObject declareType : declareTypesDyns) {
                    String declareTypeId = declareType.getString("fbasedataid.id");
                    Unicode code = new Unicode(taxofficeId, declareTypeId);
                    this.supplierInfos.put(code, SupplierEnum.valueOfCode(declareTypeCode));
                }
            }
        }
        // Set only after loading finishes, so if loading throws, the next call tries again.
        this.channelInfoInit = true;
    }

    /**
     * Composite map key. equals and hashCode cover both fields, so a freshly built key finds an
     * equal stored one, and changing a key through its setters after it is in supplierInfos would
     * make that entry unreachable.
     */
    static class Unicode {

        private Long taxofficeId;

        private String declareTypeId;

        Unicode(Long taxofficeId, String declareTypeId) {
            this.taxofficeId = taxofficeId;
            this.declareTypeId = declareTypeId;
        }

        public Long getTaxofficeId() {
            return taxofficeId;
        }

        public void setTaxofficeId(Long taxofficeId) {
            this.taxofficeId = taxofficeId;
        }

        public String getDeclareTypeId() {
            return declareTypeId;
        }

        public void setDeclareTypeId(String declareTypeId) {
            this.declareTypeId = declareTypeId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Unicode unicode = (Unicode) o;
            return Objects.equals(taxofficeId, unicode.taxofficeId) && Objects.equals(declareTypeId, unicode.declareTypeId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(taxofficeId, declareTypeId);
        }
    }

}
