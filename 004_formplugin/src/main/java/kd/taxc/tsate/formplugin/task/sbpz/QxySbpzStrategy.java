/*
 * Strategy for the QXY supplier. It adds the declaration type and a tax type looked up from it to
 * the base map. It then hands that map to TsateCcxwsBussiness, whose returned list is what gets
 * sent, and defaults typeNumber on each entry to the declaration type. A record matches when org
 * and period agree and its taxtype.number equals the map's taxtype.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TemplateTaxtypeMappingBusiness;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;

@Supplier(values = {SupplierEnum.QXY})
public class QxySbpzStrategy extends AbstractSbpzChannelStrategy {
    private final static String PARAMS_TAXTYPE = "taxtype";
    private final static String DECLARE_TYPE_NUMBER = "declaretype";
    
    @Override
    public List<Map<String, Object>>  genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String, Object>> paramsList = new ArrayList<>(15);
        String declareType = declareMain.getString("type");
        Map map = genBaseSbpzParams(declareMain);
        map.put(DECLARE_TYPE_NUMBER, declareType);
        // checkOtherMatch reads this key back with a String cast, so the stored value takes part
        // in matching as a String.
        map.put(PARAMS_TAXTYPE, TemplateTaxtypeMappingBusiness.getTaxcTypeObjByTepType(declareType));
        List<Map<String, Object>> taskMap = specialHandleCcxws(declareMain, map);
        // putIfAbsent keeps any typeNumber the business call already set and fills in the
        // declaration type only for maps that lack one.
        for(Map<String, Object> taskParam : taskMap) {
            taskParam.putIfAbsent("typeNumber", declareType);
        }
        paramsList.addAll(taskMap);
        
        return paramsList;
    }
    
    @Override
    public boolean match(Map sbpzParam, DynamicObject sbpzRecord) {
        // The && short-circuits, so the tax type is compared only after org and period agree.
        return checkPeriodMatch(sbpzParam, sbpzRecord) && checkOtherMatch(sbpzParam, sbpzRecord);
    }
    
    @Override
    public boolean checkSupport() {
        return true;
    }
    
    boolean checkOtherMatch(Map sbpzParam, DynamicObject sbpzRecord){
        String taxType = (String)sbpzParam.get(PARAMS_TAXTYPE);
        if(taxType != null && taxType.equals(sbpzRecord.getString("taxtype.number"))){
            return true;
        }
        return false;
    }
    
    
    // The map passed in already holds the base fields, declaretype and taxtype; the returned list
    // replaces it as the set of parameters to send.
    private List<Map<String, Object>> specialHandleCcxws(DynamicObject declareMain, Map<String, Object> taskParams) {
       return TsateCcxwsBussiness.getTaskParamByDeclareMain(declareMain, taskParams);
    }
}
