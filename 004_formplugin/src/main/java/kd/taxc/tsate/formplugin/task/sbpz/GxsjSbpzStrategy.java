/*
 * Strategy for the GXSJ supplier: it sends one parameter map holding the base fields plus the
 * declaration type, and accepts a downloaded record only when org, period and declaretype all
 * agree.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;

/**
 * The annotation lets the annotation-based factory choose this class when the channel code
 * resolves to SupplierEnum.GXSJ.
 */
@Supplier(values = {SupplierEnum.GXSJ})
public class GxsjSbpzStrategy extends AbstractSbpzChannelStrategy {
    private final static String PARAMS_DECLARETYPE = "declaretype";
    
    @Override
    public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String, Object>> paramsList = new ArrayList<>(15);
        // The declaration's type field is stored under declaretype, the same key checkOtherMatch
        // reads from the record.
        String declareType = declareMain.getString("type");
        Map map = genBaseSbpzParams(declareMain);
        map.put(PARAMS_DECLARETYPE, declareType);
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
    
    // A missing or null declaretype in the parameters never matches, even against a record whose
    // declaretype is also null.
    boolean checkOtherMatch(Map sbpzParam, DynamicObject sbpzRecord){
        String declaretype = (String)sbpzParam.get(PARAMS_DECLARETYPE);
        if(declaretype != null && declaretype.equals(sbpzRecord.getString(PARAMS_DECLARETYPE))){
            return true;
        }
        return false;
    }
    
    @Override
    public boolean checkSupport() {
        return true;
    }
}
