package kd.taxc.tctb.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 tctb 应用的微服务 taxc/tctb/TaxtypeCardService（税费种核定卡片，该应用无法获得，按调用方写出）。
 * save 把税局下载的税费种核定信息存为核定结果 tsate_taxtype_verify；compare 与纳税主体 tctb_tax_main 的
 * 其他税费分录 qtsfentity（征收品目 collectrate、纳税期限 taxperiod、有效期起止 skssqq/skssqz）比对；convert 把核定信息更新到该分录。
 */
public class TaxtypeCardService {

    private static final Log LOGGER = LogFactory.getLog(TaxtypeCardService.class);

    private static final String VERIFY = "tsate_taxtype_verify";

    private static final String TAX_MAIN = "tctb_tax_main";

    private static final String QTSF = "qtsfentity";

    /**
     * 保存核定信息：组织原有的核定结果由本次下载替换
     *
     * @param rootJson  核定报文 Root 的 JSON，其中每个只含简单值的对象为一条核定信息
     * @param paramJson {orgId}
     * @return RequestResult 的 JSON，data 为新核定结果主键列表
     */
    public String save(String rootJson, String paramJson) {
        try {
            long orgId = JSON.parseObject(paramJson).getLongValue("orgId");
            List<Map<String, Object>> items = new ArrayList<>();
            collectItems(JSON.parse(rootJson), items);
            List<DynamicObject> objs = new ArrayList<>();
            for (Map<String, Object> item : items) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(VERIFY);
                if (TaxcStore.setValues(obj, item) == 0) {
                    continue;
                }
                obj.set("org", orgId);
                obj.set("comparestatus", "undo");
                obj.set("updatestatus", "undo");
                objs.add(obj);
            }
            DeleteServiceHelper.delete(VERIFY, new QFilter[]{new QFilter("org", "=", orgId)});
            List<Long> ids = new ArrayList<>();
            if (!objs.isEmpty()) {
                for (Object saved : SaveServiceHelper.save(objs.toArray(new DynamicObject[0]))) {
                    ids.add(((DynamicObject) saved).getLong("id"));
                }
            }
            return result(true, null, ids);
        } catch (RuntimeException e) {
            LOGGER.error("保存税费种核定信息失败", e);
            return result(false, e.getMessage(), null);
        }
    }

    /**
     * 差异比对：纳税主体有相同征收品目、纳税期限、有效期的其他税费分录为 same，否则 diff；无纳税主体为 fail
     *
     * @param idsJson 核定结果主键列表的 JSON
     * @param extJson 扩展参数 {isAuto}（下载后自动比对为 "1"；比对规则相同）
     */
    public void compare(String idsJson, String extJson) {
        for (DynamicObject verify : load(idsJson)) {
            DynamicObject main = taxMain(verify);
            if (main == null) {
                setStatus(verify, "fail", "undo");
            } else if (findQtsf(main, verify, true) != null) {
                setStatus(verify, "same", "without");
            } else {
                setStatus(verify, "diff", "undo");
            }
        }
    }

    /**
     * 更新纳税主体：按征收品目更新或新增其他税费分录（比对一致的跳过）；成功 updated，无纳税主体或出错 fail
     */
    public void convert(String idsJson) {
        for (DynamicObject verify : load(idsJson)) {
            if ("same".equals(verify.getString("comparestatus"))) {
                continue;
            }
            DynamicObject main = taxMain(verify);
            if (main == null) {
                setStatus(verify, verify.getString("comparestatus"), "fail");
                continue;
            }
            try {
                DynamicObject row = findQtsf(main, verify, false);
                DynamicObjectCollection rows = main.getDynamicObjectCollection(QTSF);
                if (row == null) {
                    row = new DynamicObject(rows.getDynamicObjectType());
                    rows.add(row);
                }
                row.set("collectrate", value(verify, "zspm"));
                row.set("taxperiod", value(verify, "taxlimit"));
                row.set("effectivestart", value(verify, "skssqq"));
                row.set("effectiveend", value(verify, "skssqz"));
                SaveServiceHelper.save(new DynamicObject[]{main});
                setStatus(verify, verify.getString("comparestatus"), "updated");
            } catch (RuntimeException e) {
                LOGGER.error("更新纳税主体税费种失败：" + verify.getPkValue(), e);
                setStatus(verify, verify.getString("comparestatus"), "fail");
            }
        }
    }

    private static DynamicObject[] load(String idsJson) {
        List<Long> ids = JSON.parseArray(idsJson, Long.class);
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return TaxcStore.loadFull(VERIFY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    private static DynamicObject taxMain(DynamicObject verify) {
        DynamicObject org = verify.getDynamicObject("org");
        return org == null ? null : TaxcStore.loadFirst(TAX_MAIN, new QFilter[]{new QFilter("orgid", "=", org.getPkValue())});
    }

    /**
     * 纳税主体中与核定信息同征收品目的其他税费分录；exact 时还须纳税期限与有效期起止相同
     */
    private static DynamicObject findQtsf(DynamicObject main, DynamicObject verify, boolean exact) {
        Object zspm = value(verify, "zspm");
        if (zspm == null || Long.valueOf(0L).equals(zspm)) {
            return null;
        }
        for (DynamicObject row : main.getDynamicObjectCollection(QTSF)) {
            DynamicObject rate = row.getDynamicObject("collectrate");
            if (rate == null || !String.valueOf(rate.getPkValue()).equals(String.valueOf(zspm))) {
                continue;
            }
            if (!exact || (same(row.get("taxperiod"), value(verify, "taxlimit"))
                    && same(row.get("effectivestart"), value(verify, "skssqq"))
                    && same(row.get("effectiveend"), value(verify, "skssqz")))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 核定结果字段值（基础资料取主键）；实体无此字段时为 null
     */
    private static Object value(DynamicObject verify, String field) {
        if (!verify.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        Object value = verify.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean same(Object a, Object b) {
        String x = a instanceof Date ? TaxcStore.formatDate((Date) a) : a == null ? "" : String.valueOf(a);
        String y = b instanceof Date ? TaxcStore.formatDate((Date) b) : b == null ? "" : String.valueOf(b);
        return x.equals(y);
    }

    private static void setStatus(DynamicObject verify, String compareStatus, String updateStatus) {
        verify.set("comparestatus", compareStatus);
        verify.set("updatestatus", updateStatus);
        SaveServiceHelper.save(new DynamicObject[]{verify});
    }

    /**
     * 收集报文中只含简单值的对象（每个为一条核定信息）
     */
    @SuppressWarnings("unchecked")
    private static void collectItems(Object node, List<Map<String, Object>> items) {
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            boolean leaf = true;
            for (Object value : map.values()) {
                if (value instanceof Map || value instanceof Collection) {
                    leaf = false;
                    collectItems(value, items);
                }
            }
            if (leaf && !map.isEmpty()) {
                items.add(map instanceof JSONObject ? new LinkedHashMap<>(map) : map);
            }
        } else if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                collectItems(item, items);
            }
        }
    }

    private static String result(boolean success, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("errorCode", success ? "0" : "1");
        map.put("message", message);
        map.put("data", data);
        return JSON.toJSONString(map);
    }
}
