/*
 * Declaration-file task strategy for the ZWY supplier. Task parameters are the shared base map,
 * one per record. Record creation branches on the bill's declare type. For CCXWS it reads the tax
 * types attached to the bill and creates at most two records, one for property or land-use tax and
 * one for stamp duty. Every other declare type gets a single record with no declare type.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

@Supplier(values = SupplierEnum.ZWY)
public class ZwyStrategy extends AbstracSbbfileStratege {

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        List<Map<String, Object>> params = new ArrayList<>(4);
        Map<String, Object> paramMap = genBaseTaskParamsByRecord(record, nsrsbh, supplier);
        params.add(paramMap);
        return params;
    }

    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        List<DynamicObject> records = new ArrayList<>(4);
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(declaremain.getString("type"));
        // For CCXWS, one bill can fan out into several declaration-file records.
        if (DeclareTypeEnum.CCXWS == declareType) {
            String sbbid = declaremain.getLong("id")+"";
            List<String> sbbids = new ArrayList<>();
            sbbids.add(sbbid);
            // Queries the bill's tax types by its id as a string, then reads the set back with
            // that same key.
            Map<String, Set<TaxEnum>> maps = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(sbbids);
            Set<TaxEnum> taxTypes = maps.get(sbbid);
            boolean fctdsys = false;
            boolean yhs = false;
            // Example: the set {FCS, CZTDSYS, YHS} sets both flags and yields two records.
            // {CZTDSYS} alone yields one FCSCZTDSYS record. A set with neither kind of tax yields
            // none.
            for (TaxEnum tax : taxTypes) {
                if (TaxEnum.FCS == tax || TaxEnum.CZTDSYS == tax) {
                    fctdsys = true;
                } else if (TaxEnum.YHS == tax) {
                    yhs = true;
                }

            }
            if (fctdsys) {
                DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, DeclareTypeEnum.FCSCZTDSYS);
                records.add(record);
            }
            if (yhs) {
                DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, DeclareTypeEnum.YHS);
                records.add(record);
            }
        } else {
            // Non-CCXWS bills get exactly one record, with a null tax type id and a null declare
            // type.
            DynamicObject record = genTaskRecordByDeclaremain(declaremain, supplier, null, null);
            records.add(record);
        }
        return records;
    }

    /**
     * Helper with the same name as the public method but a different signature. It passes its
     * arguments straight to TsateDeclareRecordBusiness.
     */
    private DynamicObject genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier, Long taxTypeId, DeclareTypeEnum declareType) {
        return TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declaremain, supplier, taxTypeId, declareType);
    }
}
