/*
 * Post-processes a collected declaration data map (returnMap) by enriching its row lists and
 * adding derived keys to it. The post overload that takes an entityId works on one entity at a
 * time. Each of its three helpers acts only when entityId is one of its own names, and those names
 * don't overlap, so at most one helper changes data per call. The overload without an entityId
 * works on the whole map: it flattens row lists into composite keys, then derives a scaled value
 * from one of those keys, then sets a presence flag. Only constants are held as fields; all
 * working state lives in returnMap and the row maps inside it, which are changed in place.
 */
package kd.taxc.tsate.msmessage.collection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tsate.business.TctbTaxMainBusiness;
import kd.taxc.tsate.common.util.CommonInfoUtil;
import kd.taxc.tsate.common.util.EmptyCheckUtils;

import org.apache.commons.lang.StringUtils;

public class FilterQYSDSJB implements ISbbCollectionFilter {
    /**
     * Prefixed to the original key to name the derived value, so the original entry stays
     * untouched; "tccit_qysds_zb_1_sl" gives "multi100_tccit_qysds_zb_1_sl".
     */
    private static final String MULTI100_PREFIX = "multi100_";

    private static final String DIVIDE100_PREFIX = "divide100_";

    @Override
    public String name() {
        // Also used by buildMappingMap as the sbtype filter value, so the mapping rows it reads
        // are tied to this string.
        return "qysdsjb";
    }

    @Override
    public boolean pre(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Accepts every call without looking at its arguments.
        return true;
    }

    @Override
    public void post(String templateId, String businessId, String entityId, Map<Object, Object> returnMap) {
        // Each helper checks entityId against its own names and returns without effect otherwise,
        // so calling all three in sequence is harmless.
        addA202000DynamicRowCode(businessId,entityId,returnMap);
        addA201020DynamicRowCode(businessId,entityId,returnMap);
		dealzjgxzqhByNsrsbh(entityId, returnMap);
    }
    
    @Override
    public void post(String templateId, String businessId, Map<Object, Object> returnMap) {
        // 生成实体Id+行次
        Set<String> set = new HashSet<>(8);
        set.add("tccit_qysds_jdtbxx");
        set.add("tccit_qysds_zb");
        set.add("tccit_qysds_jmsdsyh");
        set.add("tccit_qysds_msyhmx");
        for(String keyId : set){
            generate(keyId, returnMap);
        }
        // Must run after the generate loop, because the key it reads, "tccit_qysds_zb_1_sl", only
        // exists once generate has flattened tccit_qysds_zb.
        persentNumberTranslate(returnMap);
        gzdzsjA202000YwbdCheck(returnMap);
    }


    /**
     * Copies every field of every row to a top-level key entityId_ewblxh_field: a tccit_qysds_zb
     * row with ewblxh "1" and sl "0.25" yields "tccit_qysds_zb_1_sl" = "0.25". A row without
     * ewblxh produces keys containing "null", and two rows with the same ewblxh overwrite each
     * other, last row wins.
     */
    private void generate(String entityId, Map<Object, Object> returnMap){
        if(returnMap.containsKey(entityId)){
            List<Map<String, String>> list =  (List<Map<String, String>>) returnMap.get(entityId);
            for (Map<String, String> map : list){
                String ewblxh = map.get("ewblxh");
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String fullKey = entityId + "_" + ewblxh + "_" + key;
                    returnMap.put(fullKey, map.get(key));
                }
            }
        }
    }

    /**
     * Writes 1 when the branch-info list has rows and 0 when it is empty; when the key is absent
     * or not a List, no flag is written at all.
     */
    private void gzdzsjA202000YwbdCheck(Map<Object, Object> returnMap){
        Object fzjgxx = returnMap.get("tccit_qysds_fzjgxx_dyn");
        if (fzjgxx instanceof List) {
            List<Map<String, String>> list = (List) fzjgxx;
            if(list.size() > 0){
                returnMap.put("tccit_qysds_fzjgxx_exist_validcheck", 1);
            } else {
                returnMap.put("tccit_qysds_fzjgxx_exist_validcheck", 0);
            }
        }
    }


    private void persentNumberTranslate(Map<Object, Object> returnMap){
        Set<String> keys_devide100 = new HashSet<>();
        Set<String> keys_multi100 = new HashSet<>();
        keys_multi100.add("tccit_qysds_zb_1_sl");
        for (String key : keys_devide100) {
            if (returnMap.containsKey(key)) {
                Object value = returnMap.get(key);
                if(value instanceof  String){
                    BigDecimal v = new BigDecimal(value.toString());
                    BigDecimal d =  new BigDecimal(100);
                    BigDecimal target = v.divide(d);
                    returnMap.put( DIVIDE100_PREFIX + key, target.toPlainString());
                }
            }
        }
        // Only String values are scaled; a String that is not a number makes the BigDecimal
        // constructor throw NumberFormatException. Scale is kept: "0.25" times 100 gives 25.00,
        // stored as "25.00".
        for (String key : keys_multi100) {
            if (returnMap.containsKey(key)) {
                Object value = returnMap.get(key);
                if(value instanceof  String){
                    BigDecimal v = new BigDecimal(value.toString());
                    BigDecimal d =  new BigDecimal(100);
                    BigDecimal target = v.multiply(d);
                    returnMap.put( MULTI100_PREFIX + key, target.toPlainString());
                }
            }
        }
    }





    /**
     * Fills code and name fields into each row of the three extension dynamic lists, matching rows
     * to database records by item id. For the matching entity it parses businessId as a long, so a
     * non-numeric id throws NumberFormatException.
     */
    private void addA202000DynamicRowCode(String businessId,String entityId,Map<Object, Object> returnMap){
        List<String> dynNameList=new ArrayList<>();
        dynNameList.add("tccit_qysds_ext_dyn");
        dynNameList.add("tccit_qysds_ext_dyn2");
        dynNameList.add("tccit_qysds_ext_dyn3");
        for (String dyn : dynNameList) {
        if (dyn.equals(entityId)) {
            DynamicObject channelObj = CommonInfoUtil.getChannel(Long.parseLong(businessId));
            QFilter q1 = new QFilter("sbbid", "=", businessId);
            // Positions matter: getString(0) to getString(7) below read these fields in this
            // order, so adding or reordering fields shifts every index.
            DynamicObjectCollection collection = QueryServiceHelper.query(entityId, "item,item.number,item.name,item.deductiontype.number,item.deductiontype.name,item.deductiontype.secondcode,item.deductiontype.policyname,item.deductiontype.policycaluse",
                    new QFilter[]{q1});
            HashMap<String, DynamicObject> mapping = buildMappingMap(collection, channelObj, "discount");
            Object dynData = returnMap.get(dyn);
            if (dyn != null && dynData instanceof List) {
                List<Map<String, String>> list = (List) dynData;
                for (Map item : list) {
                    // Rows without an item are left unchanged; a non-String item value would fail
                    // the cast on the next line.
                    if(item.get("item")==null){
                        continue;
                    }
                    String itemid = (String) item.get("item");
                    for (DynamicObject obj : collection) {
                        String id = obj.getString(0);
                        // Defaults come from the item and its deduction type; a mapping row for
                        // the same item overrides the deduction code, deduction name and item code
                        // and sets flag to 1, otherwise flag stays 0. If several records share the
                        // id, the last match's values remain in the row.
                        if (itemid.equals(id)) {
                            //是否维护
                            int flag=0;
                            //事项代码
                            String itemcode = obj.getString(1);
                            //减免性质代码
                            String jmxzdm = obj.getString(3);
                            //减免性质名称
                            String jmxzmc = obj.getString(4);
                            //维护信息
                            DynamicObject amapping = mapping.get(id);
                            if (EmptyCheckUtils.isNotEmpty(amapping)) {
                                jmxzdm = amapping.getString("jmxzdm");
                                jmxzmc = amapping.getString("name");
                                itemcode = amapping.getString("number");
                                flag = 1;
                            }
                            item.put("itemcode", itemcode);
                            item.put("itemname", obj.getString(2));
                            item.put("jmxzdm", jmxzdm);
                            item.put("jmxzmc", jmxzmc);
                            item.put("jmsxdm", obj.getString(5));
                            item.put("policyname", obj.getString(6));
                            item.put("policycaluse", obj.getString(7));
                            item.put("flag", flag);
                        }
                    }
                }
            }
        }
        }
    }

    /**
     * Same matching as addA202000DynamicRowCode for the two A201020 lists, but it reads the
     * discountfb mapping column and fills only itemcode, itemname, jmxzdm, jmxzmc and flag.
     */
    private void addA201020DynamicRowCode(String businessId,String entityId,Map<Object, Object> returnMap){
        List<String> dynNameList=new ArrayList<>();
        dynNameList.add("tccit_qysds_a201020_dyn1");
        dynNameList.add("tccit_qysds_a201020_dyn2");
        for (String dyn : dynNameList) {
            if (dyn.equals(entityId)) {
                DynamicObject channelObj = CommonInfoUtil.getChannel(Long.parseLong(businessId));
                QFilter q1 = new QFilter("sbbid", "=", businessId);
                DynamicObjectCollection collection = QueryServiceHelper.query(entityId, "item,item.number,item.name,item.deductiontype.number,item.deductiontype.name",
                        new QFilter[]{q1});
                HashMap<String, DynamicObject> mapping = buildMappingMap(collection, channelObj, "discountfb");
                Object dynData = returnMap.get(dyn);
                if (dyn != null && dynData instanceof List) {
                    List<Map<String, String>> list = (List) dynData;
                    for (Map item : list) {
                        if(item.get("item")==null){
                            continue;
                        }
                        String itemid = (String) item.get("item");
                        for (DynamicObject obj : collection) {
                            String id = obj.getString(0);
                            if (itemid.equals(id)) {
                                //是否维护
                                int flag=0;
                                //事项代码
                                String swsxdm = obj.getString(1);
                                //减免性质代码
                                String jmxzdm = obj.getString(3);
                                //减免性质名称
                                String jmxzmc = obj.getString(4);
                                //维护信息
                                DynamicObject amapping = mapping.get(id);
                                if (EmptyCheckUtils.isNotEmpty(amapping)) {
                                    jmxzdm = amapping.getString("jmxzdm");
                                    jmxzmc = amapping.getString("name");
                                    swsxdm = amapping.getString("number");
                                    flag = 1;
                                }
                                item.put("itemcode", swsxdm);
                                item.put("itemname", obj.getString(2));
                                item.put("jmxzdm", jmxzdm);
                                item.put("jmxzmc", jmxzmc);
                                item.put("flag", flag);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 实情维护信息map
     * @param collection
     * @param channelObj
     * @param discount
     * @return
     */
    private HashMap<String, DynamicObject> buildMappingMap(DynamicObjectCollection collection, DynamicObject channelObj,String discount) {
        // Gets the item ids as longs to filter the mapping table, while the result is keyed by the
        // string form of the discount column, so callers look it up with getString(0) of the same
        // query rows.
        List<Long> discountIds = new ArrayList<>();
        for (DynamicObject object : collection) {
            discountIds.add(object.getLong("item"));
        }
        // The discount argument is both a selected field and the "in" filter column, so it must
        // name a real column of tsate_jmxzdm_mapping; the rows are limited to the channel's
        // declare channel group and this filter's sbtype.
        DynamicObjectCollection jmxzdmMapping = QueryServiceHelper.query("tsate_jmxzdm_mapping", "number,name,jmxzdm,"+discount,
                new QFilter(discount, "in", discountIds)
                        .and(new QFilter("group", "=", channelObj.getLong("declarechannel.id")))
                        .and(new QFilter("sbtype", "=", name())).toArray());
        HashMap<String, DynamicObject> returnMap = new HashMap<>(40);
        if (!CollectionUtils.isEmpty(jmxzdmMapping)) {
            for (DynamicObject object : jmxzdmMapping) {
                // If two mapping rows share a discount value, the later one replaces the earlier.
                returnMap.put(object.getString(discount), object);
            }
        }
        return returnMap;
    }

/**
	 * 关联纳税人信息-主管国税机关所属区划
	 * 根据关联纳税人识别号填出
	 * @param entityId
	 * @param returnMap
	 * @return
	 */
    private static DynamicObject dealzjgxzqhByNsrsbh(String entityId,Map<Object, Object> returnMap) {
		// Only the head-office entity is handled; for any other entity the method does nothing
		// and, like every path here, returns null.
		if ("tccit_qysds_zjgxx".equals(entityId)) {
            Object dynData = returnMap.get(entityId);
            if (dynData instanceof List) {
                List<Map<String, String>> list = (List<Map<String, String>>) dynData;
                for (Map item : list) {
                	if(item.get("zjgnsrsbh")==null){
                        continue;
                    }
                	
					String zjgnsrsbh = (String) item.get("zjgnsrsbh");
					
					DynamicObject taxMain = null;
					
					// A blank taxpayer number skips the lookup, leaving taxMain null so the row
					// adds nothing.
					if(!StringUtils.isBlank(zjgnsrsbh)) {
						taxMain=TctbTaxMainBusiness.getByNsrshb(zjgnsrsbh);
					}
					
					if(null!=taxMain && EmptyCheckUtils.isNotEmpty(taxMain.getString("registeraddress"))){
						
						// registeraddress is parsed as a long id; a non-numeric value throws
						// NumberFormatException.
						DynamicObject areaObj = getParentXzqhById(Long.valueOf(taxMain.getString("registeraddress")));
						if(areaObj!=null) {
							// The key is fixed at row 1, so when several rows resolve a region,
							// the last one processed wins.
							returnMap.put("tccit_qysds_zjgxx_1_xzqh", areaObj.getString("areacode"));
						}
					}
                }
            }
        }
		
		return null;
	}
	
	/**
	 * 根据行政区划的addressid 查询上层的areacode
	 * @param address
	 * @return
	 */
	public static DynamicObject getParentXzqhById(Long address) {
		
		// Walks up the admin-division tree one query per level: for example a county whose parent
		// is a city whose parent has parent.id 0 returns that top row. An id with no record
		// returns null.
		QFilter qFilter = new QFilter("id", "=", address);
		DynamicObject obj = QueryServiceHelper.queryOne("bd_admindivision", "id, parent.id, areacode",
                new QFilter[]{qFilter});
		
		if(obj!=null) {
			// A parent.id of 0 marks a row with no parent, which ends the recursion.
			if(obj.getLong("parent.id")==0) {
				return obj;
			}
			return getParentXzqhById(obj.getLong("parent.id"));
			
		}
			
		return null;
	}

}
