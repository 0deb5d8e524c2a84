/*
 * Holds the channel id and code that a factory sets after creating a strategy, and turns a
 * declaration record into the common download parameter map. It also gives subclasses a period
 * comparison to use inside match. By default a strategy yields one parameter map and matches no
 * record.
 */
package kd.taxc.tsate.formplugin.task.sbpz;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.DateUtils;

public abstract class AbstractSbpzChannelStrategy implements ISbpzChannelStrategy {
    /**
     * Both fields stay null until a factory calls the setters, and genBaseSbpzParams copies them
     * into every map it builds, so a strategy must be configured before it generates parameters.
     */
    private Long channelId;
    private String channelCode;
    
    public Long getChannelId() {
        return channelId;
    }
    
    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }
    
    public String getChannelCode() {
        return channelCode;
    }
    
    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }
    
    @Override
    public boolean match(Map sbpzParam, DynamicObject sbpzRecord){
        return false;
    }
    
    @Override
    public List<Map<String, Object>> genDownloadSbpzParams(DynamicObject declareMain){
        // The default yields exactly one map; subclasses override this to add keys or to yield
        // several maps per declaration.
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(genBaseSbpzParams(declareMain));
        return list;
    }
    
    
    /**
     * Builds a new mutable HashMap on each call, so callers can add their own keys without
     * affecting other maps; the declaration's sbrq date is stored under the key sbqj.
     */
    protected Map<String, Object> genBaseSbpzParams(DynamicObject declareMain){
        Date skssqq = declareMain.getDate("skssqq");
        Date skssqz = declareMain.getDate("skssqz");
        Date sbqj = declareMain.getDate("sbrq");
        Long orgId = declareMain.getLong("org");
        String nsrsbh = declareMain.getString("nsrsbh");
        Map<String, Object> info = new HashMap<>();
        info.put("orgid", orgId);
        info.put("nsrsbh", nsrsbh);
        info.put("skssqq", skssqq);
        info.put("skssqz", skssqz);
        info.put("sbqj", sbqj);
        info.put("channelnumber", channelCode);
        info.put("channelid", channelId);
        return info;
    }
    
    @Override
    public SupplierEnum getSupplier() {
        return SupplierEnum.valueOfCode(channelCode);
    }
    
    protected boolean checkPeriodMatch(Map<String, Object> sbpzDownloadParams, DynamicObject sbpz){
        Date skssqq1 = (Date)sbpzDownloadParams.get("skssqq");
        Date skssqz1 = (Date)sbpzDownloadParams.get("skssqz");
        Long orgId1 = (Long)sbpzDownloadParams.get("orgid");
        
        Date skssqq2 = sbpz.getDate("skssqq");
        Date skssqz2 = sbpz.getDate("skssqz");
        Long orgId2 = sbpz.getLong("org");
        
        // Org ids are compared by value through compareTo rather than by boxed identity.
        if(orgId1.compareTo(orgId2) != 0){
            return false;
        }
        // Dates are compared through their DateUtils.format strings rather than Date.equals, so
        // only the parts the format renders decide the match.
        if(!DateUtils.format(skssqq1).equals(DateUtils.format(skssqq2))){
            return false;
        }
        if(!DateUtils.format(skssqz1).equals(DateUtils.format(skssqz2))){
            return false;
        }
        return true;
    }
}
