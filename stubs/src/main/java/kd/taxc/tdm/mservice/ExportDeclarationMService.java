package kd.taxc.tdm.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 tdm 应用的微服务 taxc/tdm/ExportDeclarationMService（出口报关单，该应用无法获得，按调用方写出）。
 * 按报关单号 billno 新增或更新出口报关单 tdm_export_declaration 及其商品分录 entryentity；已审核的报关单不覆盖。
 */
public class ExportDeclarationMService {

    private static final String ENTITY = "tdm_export_declaration";

    private static final String ENTRY = "entryentity";

    /**
     * 保存报关单
     *
     * @param bgds 报关单：表头字段 -> 值，商品行在 entryentity（字段 -> 值 的列表）
     * @return 与入参同序的 {success, billNo, msg}
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> saveByIsc(List<Map<String, Object>> bgds) {
        List<Map<String, Object>> results = new ArrayList<>(bgds.size());
        for (Map<String, Object> bgd : bgds) {
            Map<String, Object> result = new LinkedHashMap<>(4);
            String billNo = bgd.get("billno") == null ? "" : String.valueOf(bgd.get("billno")).trim();
            result.put("billNo", billNo);
            results.add(result);
            if (billNo.isEmpty()) {
                fail(result, "报关单号为空");
                continue;
            }
            try {
                DynamicObject bill = TaxcStore.loadFirst(ENTITY, new QFilter[]{new QFilter("billno", "=", billNo)});
                if (bill != null && "C".equals(bill.getString("billstatus"))) {
                    fail(result, "报关单已审核，不能覆盖");
                    continue;
                }
                if (bill == null) {
                    bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    bill.set("billstatus", "A");
                }
                TaxcStore.setValues(bill, bgd);
                TaxcStore.setValues(bill, Collections.singletonMap("modifytime", new Date()));
                Object goods = bgd.get(ENTRY);
                if (goods instanceof List) {
                    DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRY);
                    rows.clear();
                    for (Object item : (List<Object>) goods) {
                        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                        TaxcStore.setValues(row, (Map<String, Object>) item);
                        rows.add(row);
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{bill});
                result.put("success", Boolean.TRUE);
                result.put("msg", "保存成功");
            } catch (RuntimeException e) {
                fail(result, e.getMessage());
            }
        }
        return results;
    }

    private static void fail(Map<String, Object> result, String msg) {
        result.put("success", Boolean.FALSE);
        result.put("msg", msg);
    }
}
