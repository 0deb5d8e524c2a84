/*
 * Declaration-file task strategy for the YZF supplier. For task parameters it uses the shared base
 * map unchanged, giving exactly one map per record. From a declaration main bill it fetches task
 * maps through TsateCcxwsBussiness, filtered by the bill's declare type and the supplier code. It
 * then creates one declaration-file record per map.
 */
package kd.taxc.tsate.business.sbbfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.business.TsateDeclareRecordBusiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;

@Supplier(values = SupplierEnum.YZF)
public class YzfStrategy extends AbstracSbbfileStratege {
    private static final String DECLARE_TYPE_NUMBER = "declaretype";

    @Override
    public List<Map<String, Object>> genTaskParamsByRecord(DynamicObject record, String nsrsbh, SupplierEnum supplier) {
        List<Map<String, Object>> params = new ArrayList<>(4);
        // Unlike QXY, no taxtype or typeNumber entries are added.
        Map<String, Object> paramMap = genBaseTaskParamsByRecord(record, nsrsbh, supplier);
        params.add(paramMap);
        return params;
    }

    @Override
    public List<DynamicObject> genTaskRecordByDeclaremain(DynamicObject declaremain, SupplierEnum supplier) {
        List<DynamicObject> records = new ArrayList<>(4);
        Map<String, Object> reMap = new HashMap<>();
        String declareType = declaremain.getString("type");
        reMap.put(DECLARE_TYPE_NUMBER, declareType);
        reMap.put("channelnumber", supplier.getCode());
        List<Map<String, Object>> taskMaps = TsateCcxwsBussiness.getTaskParamByDeclareMain(declaremain, reMap);
        for (Map<String, Object> taskMap : taskMaps) {
            // The tax type id is always null here. The declare type comes from each task map's
            // declaretype code.
            DynamicObject record = TsateDeclareRecordBusiness.newSbbfileObjectByDeclaremain(declaremain,supplier, null, DeclareTypeEnum.valueOfCode((String)taskMap.get(DECLARE_TYPE_NUMBER)));
            records.add(record);
        }
        return records;
    }
}
