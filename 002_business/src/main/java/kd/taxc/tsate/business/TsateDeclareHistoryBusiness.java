/*
 * Works out which suppliers can provide opening data ("0") or historical declaration data ("1")
 * for a given declare type. selectSupportSupplier filters an organisation's suppliers through
 * SupportQcDataEnum for opening data, or through SupportHistoryDataEnum for any other data type.
 * selectSupportSupplierFirst picks one supplier from that filtered set. getDeclareDataType works
 * the other way round: it collects the QXY and ZWY suppliers configured in TsateCommonConfig for
 * the given organisations and returns the data types that at least one of them supports.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.taxc.tsate.business.config.TsateCommonConfig;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.SupportHistoryDataEnum;
import kd.taxc.tsate.common.enums.SupportQcDataEnum;

/**
 *
 * 供应商接入情况
 *
 */
public class TsateDeclareHistoryBusiness {

    /**
     * 期初数据
     */
    public final static String DECLAREDATATYPE_INIT = "0";

    /**
     * 申报历史数据
     */
    public final static String DECLAREDATATYPE_HISTORY = "1";

    /**
     * 返回支持申报类型-供应商数据类型
     *
     * @param orgSuppliers   组织支持的供应商
     * @param dataType
     * @param declareType    申报类型
     */
    public static Set<SupplierEnum> selectSupportSupplier(Set<SupplierEnum> orgSuppliers, String dataType, DeclareTypeEnum declareType) {
        // The result holds only suppliers from orgSuppliers that have an enum entry listing
        // declareType. An empty orgSuppliers gives an empty set.
        Set<SupplierEnum> sets = new HashSet<>(8);
        // Only the exact string "0" selects the opening-data table. "1", null or any other value
        // falls through to the historical-data table.
        if (DECLAREDATATYPE_INIT.equals(dataType)) {
            for (SupplierEnum supplier : orgSuppliers) {
                SupportQcDataEnum support = SupportQcDataEnum.valueOfSupplier(supplier);
                if (support != null && support.containsType(declareType)) {
                    sets.add(supplier);
                }
            }
        } else {
            for (SupplierEnum supplier : orgSuppliers) {
                SupportHistoryDataEnum support = SupportHistoryDataEnum.valueOfSupplier(supplier);
                if (support != null && support.containsType(declareType)) {
                    sets.add(supplier);
                }
            }
        }
        return sets;
    }

    /**
     * 返回支持申报类型-第一个供应商
     */
    public static SupplierEnum selectSupportSupplierFirst(Set<SupplierEnum> orgSuppliers, String dataType, DeclareTypeEnum declareType) {
        Set<SupplierEnum> sets = selectSupportSupplier(orgSuppliers, dataType, declareType);
        if (sets.size() > 0) {
            List<SupplierEnum> list = new ArrayList<SupplierEnum>();
            list.addAll(sets);
            // Returns null when no supplier qualifies. When several qualify, the one returned is
            // whichever the HashSet iterates first, and HashSet does not fix that order, so
            // callers cannot rely on getting a particular supplier.
            return list.get(0);
        }
        return null;
    }

    public static Set<String> getDeclareDataType(List<Long> orgIds, DeclareTypeEnum declareType) {
        Set<String> supportDeclareDataType = new HashSet<>();
        // A null or empty org list returns an empty set without reading any configuration.
        if (orgIds == null || orgIds.isEmpty()) {
            return supportDeclareDataType;
        }
        Set<SupplierEnum> supportSuppliers = new HashSet<>();
        // Only these two suppliers are counted; any other supplier configured for an organisation
        // is ignored.
        supportSuppliers.add(SupplierEnum.QXY);
    	supportSuppliers.add(SupplierEnum.ZWY);

        Set<SupplierEnum> supplierSet = new HashSet<>();
        TsateCommonConfig instance = TsateCommonConfig.getInstance();
        for (Long orgId : orgIds) {
            Set<SupplierEnum> suppliers = instance.getAllSupplier(orgId);
            if (suppliers == null || suppliers.isEmpty()) {
                continue;
            }
            for (SupplierEnum supplier : suppliers) {
                if (supportSuppliers.contains(supplier)) {
                    supplierSet.add(supplier);
                }
            }
            // Once both QXY and ZWY have been found no later organisation can add anything, so the
            // remaining organisations are skipped.
            if (supplierSet.size() == supportSuppliers.size()) {
                break;
            }
        }
        // No organisation has QXY or ZWY configured, so no data type is supported and the empty
        // set is returned.
        if (supplierSet.isEmpty()) {
            return supportDeclareDataType;
        }
        //汇总各供应商支持的数据类型
        for (SupplierEnum supplier : supplierSet) {
            SupportQcDataEnum supportQcDataEnum = SupportQcDataEnum.valueOfSupplier(supplier);
            if (supportQcDataEnum != null && supportQcDataEnum.containsType(declareType)) {
                supportDeclareDataType.add(DECLAREDATATYPE_INIT);
            }
            SupportHistoryDataEnum supportHistoryDataEnum = SupportHistoryDataEnum.valueOfSupplier(supplier);
            if (supportHistoryDataEnum != null && supportHistoryDataEnum.containsType(declareType)) {
                supportDeclareDataType.add(DECLAREDATATYPE_HISTORY);
            }
            // Stops when the result size equals the size of the two-entry supplier set. Since the
            // result can only hold "0" and "1", that means both types are already present.
            if (supportDeclareDataType.size() == supportSuppliers.size()) {
                break;
            }
        }
        return supportDeclareDataType;
    }
}
