/*
 * Strategy for the ZWY supplier. It sends a single parameter map with the base fields, voucherType
 * "6" and the declaration type. For CCXWS declarations the declaretype is replaced according to
 * the taxes the declaration contains. Matching needs the same org and period and an equal
 * declaretype on the record, so records are compared against the replaced code.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.DeclareTypeEnum;
import kd.taxc.tsate.common.enums.TaxEnum;

@Supplier(values = {SupplierEnum.ZWY})
public class ZwySbpzStrategy extends AbstractSbpzChannelStrategy {
    @Override
    public List<Map<String, Object>>  genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String, Object>> paramsList = new ArrayList<>(15);
        String declareType = declareMain.getString("type");
        Map map = genBaseSbpzParams(declareMain);
        // Stored as a String, in contrast to the enum lookup YZF uses for the same key.
        map.put(VOUCHER_TYPE, "6");
        map.put(DECLARE_TYPE_NUMBER, declareType);
        // Runs before the map is added and may overwrite declaretype in place; it returns nothing,
        // so the single map stays the whole result.
        specialHandleCcxws(declareMain, map);
        paramsList.add(map);
        return paramsList;
    }
    
    @Override
    public boolean match(Map sbpzParam, DynamicObject sbpzRecord) {
        if(checkPeriodMatch(sbpzParam, sbpzRecord)){
            if(checkOtherMatch(sbpzParam, sbpzRecord)){
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean checkSupport() {
        return true;
    }
    
    // These constants are used by methods above; static fields are initialised with the class, so
    // their position in the file does not matter.
    private final static String VOUCHER_TYPE = "voucherType";
    private final static String DECLARE_TYPE_NUMBER = "declaretype";
    
    boolean checkOtherMatch(Map sbpzParam, DynamicObject sbpzRecord) {
        String declareType = (String) sbpzParam.get(DECLARE_TYPE_NUMBER);
        String recordType = sbpzRecord.getString(DECLARE_TYPE_NUMBER);
        if (declareType != null && declareType.equals(recordType)) {
            return true;
        }
        return false;
    }
    
    // For property/behaviour tax declarations, narrow the declare type by the taxes they contain
    private void specialHandleCcxws(DynamicObject declareMain, Map<String, Object> taskParams) {
        Long declareId = declareMain.getLong("id");
        String type = declareMain.getString("type");
        DeclareTypeEnum declareType = DeclareTypeEnum.valueOfCode(type);
        if (DeclareTypeEnum.CCXWS == declareType) {
            // The query takes the declaration id as a one-element string list and returns a map
            // keyed by that same string, which the next line reads.
            Map<String, Set<TaxEnum>> ccxwsTax = TsateCcxwsBussiness.queryCcxwsSbbTaxType2(Collections.singletonList(declareId.toString()));
            Set<TaxEnum> taxs = ccxwsTax.get(declareId.toString());
            if (taxs.contains(TaxEnum.FCS) || taxs.contains(TaxEnum.CZTDSYS)) {
                taskParams.put(DECLARE_TYPE_NUMBER, DeclareTypeEnum.FCSCZTDSYS.getCode());
            }
            // Checked after FCS and CZTDSYS, so a declaration holding YHS alongside either of them
            // ends with the YHS code; with none of these taxes, declaretype stays the CCXWS code.
            if (taxs.contains(TaxEnum.YHS)) {
                taskParams.put(DECLARE_TYPE_NUMBER, DeclareTypeEnum.YHS.getCode());
            }
        }
    }
}
