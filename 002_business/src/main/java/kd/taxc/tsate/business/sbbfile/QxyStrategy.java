/*
 * Declaration-file task strategy for the QXY supplier. When tasks run, it extends the shared base
 * parameters with the record's tax type number. It also picks a typeNumber, which is the record's
 * type except for the combined property and land-use declaration, where the tax code is used
 * instead. When tasks are created from a declaration main bill, it asks TsateCcxwsBussiness for
 * one task map per declare type. It then builds one declaration-file record per map, each with a
 * resolved tax type id.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

@Supplier(values = SupplierEnum.QXY)
public class QxyStrategy extends AbstracSbbfileStratege {
    private static final String PARAMS_TAXTYPE = "taxtype";//税种类型
    private static final String DECLARE_TYPE_NUMBER = "declaretype";

    @Override
    Map<String, Object> genBaseTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        // Adds taxtype, read from the tax type's number field, on top of the map built by the base
        // class.
        Map<String, Object> map = super.genBaseTaskParamsByRecord(record, nsrsbh,supplier);
        map.put(PARAMS_TAXTYPE, record.getString("taxtype.number"));
        return map;
    }

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum suppier) {
        List<Map<String, Object>> params = new ArrayList<>(8);
        Map<String, Object> paramMap = genBaseTaskParamsByRecord(record, nsrsbh, suppier);
        // The base map never contains typeNumber, so this always sets it to the record's type
        // code.
        paramMap.putIfAbsent("typeNumber", record.getString("type"));
        // For FCSCZTDSYS records, typeNumber is replaced by the TaxEnum code looked up from the
        // record's taxtype id.
        if (DeclareTypeEnum.FCSCZTDSYS.getCode().equals(record.getString("type"))) {
            paramMap.put("typeNumber", TaxEnum.valueOfId(record.getLong("taxtype")).getCode());
        }
        params.add(paramMap);
        return params;
    }

    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declareMain, SupplierEnum supplier) {
        List<DynamicObject> records = new ArrayList<>(4);
        Map<String, Object> reMap = new HashMap<>();
        String declareType = declareMain.getString("type");
        reMap.put(DECLARE_TYPE_NUMBER, declareType);
        reMap.put("channelnumber", supplier.getCode());
        // Filters the task lookup by this bill's declare type and the supplier's code as channel
        // number.
        List<Map<String, Object>> taskMaps = TsateCcxwsBussiness.getTaskParamByDeclareMain(declareMain, reMap);
        for (Map<String, Object> taskMap : taskMaps) {
            // A taxTypeId in the task map is used as it is. Otherwise it is looked up from the
            // map's declaretype template type.
            Long taxTypeId = taskMap.get("taxTypeId") == null ? TemplateTaxtypeMappingBusiness.getTaxcTypeIdObjByTepType((String)taskMap.get(DECLARE_TYPE_NUMBER)) : (Long)taskMap.get("taxTypeId");
            DynamicObject record = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declareMain,supplier, taxTypeId, DeclareTypeEnum.valueOfCode((String)taskMap.get(DECLARE_TYPE_NUMBER)));
            records.add(record);
        }
        return records;
    }
}
