/*
 * Strategy for the SZYH supplier. It fans one declaration out into one parameter map per tax type
 * mapped from its declaration type, and matches a record on org, period and taxtype.number. A
 * declaration type with no mapping produces an empty list, so nothing is requested for it.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.formplugin.task.sbpz.enums.SbpzDeclareTypeToTaxTypeEnum;

@Supplier(values = {SupplierEnum.SZYH})
public class SzyhSbpzStrategy extends AbstractSbpzChannelStrategy {
    private final static String PARAMS_TAXTYPE = "taxtype";
    
    @Override
    public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String, Object>> paramsList = new ArrayList<>(15);
        String declareType = declareMain.getString("type");
        List<String> list = getTaxTypeByDeclareType(declareType);
        for(String taxType : list){
            // A fresh base map per tax type gives each entry its own taxtype; for example, a
            // declaration type mapped to two tax numbers yields two maps that differ only in
            // taxtype.
            Map map = genBaseSbpzParams(declareMain);
            map.put(PARAMS_TAXTYPE, taxType);
            paramsList.add(map);
        }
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
    
    // A null taxtype in the parameters never matches; otherwise it must equal the number of the
    // record's taxtype reference.
    boolean checkOtherMatch(Map sbpzParam, DynamicObject sbpzRecord){
        String taxType = (String)sbpzParam.get(PARAMS_TAXTYPE);
        if(taxType != null && taxType.equals(sbpzRecord.getString("taxtype.number"))){
            return true;
        }
        return false;
    }
    
    @Override
    public boolean checkSupport() {
        return true;
    }
    
    // Returns a new mutable list, empty when valueOfDeclareType finds no mapping for the type.
    private List<String> getTaxTypeByDeclareType(String declareType) {
        List<String> types = new ArrayList<>(4);
        SbpzDeclareTypeToTaxTypeEnum mapEnum = SbpzDeclareTypeToTaxTypeEnum.valueOfDeclareType(declareType);
        if (mapEnum != null) {
            types.addAll(Arrays.asList(mapEnum.getTaxTypeNumbers()));
        }
        return types;
    }
}
