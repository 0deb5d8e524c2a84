/*
 * Strategy for the YZF supplier. It builds the base map with the declaration type and the voucher
 * type from VoucherTypeEnum.WSPZ_YZF. TsateCcxwsBussiness then expands that map into the list of
 * task maps that is returned. Records match on org, period and declaretype.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.business.TsateCcxwsBussiness;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.constant.annotation.Supplier;
import kd.taxc.tsate.common.enums.VoucherTypeEnum;

@Supplier(values = {SupplierEnum.YZF})
public class YzfSbpzStrategy extends AbstractSbpzChannelStrategy {
    private final static String VOUCHER_TYPE = "voucherType";
    private final static String DECLARE_TYPE_NUMBER = "declaretype";
    @Override
    public List<Map<String, Object>>  genDownloadSbpzParams(DynamicObject declareMain) {
        List<Map<String, Object>> paramsList = new ArrayList<>(15);
        String declareType = declareMain.getString("type");
        Map map = genBaseSbpzParams(declareMain);
        map.put(DECLARE_TYPE_NUMBER, declareType);
        map.put(VOUCHER_TYPE, VoucherTypeEnum.WSPZ_YZF.getVoucherType());
        // Only the maps this call returns are sent; the base map built above reaches the result
        // only through that call.
        List<Map<String, Object>> taskMap = TsateCcxwsBussiness.getTaskParamByDeclareMain(declareMain, map);

        paramsList.addAll(taskMap);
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
    
    // Compares the map's declaretype with the record's field of the same name; a null value in the
    // map never matches.
    boolean checkOtherMatch(Map sbpzParam, DynamicObject sbpzRecord){
        String declareType = (String)sbpzParam.get(DECLARE_TYPE_NUMBER);
        String recordType = sbpzRecord.getString(DECLARE_TYPE_NUMBER);
        if(declareType != null && declareType.equals(recordType)){
            return true;
        }
        return false;
    }
    
    
}
