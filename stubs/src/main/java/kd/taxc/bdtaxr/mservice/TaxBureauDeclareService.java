package kd.taxc.bdtaxr.mservice;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import standin.taxc.TaxcStore;

/**
 * 替身：税务云 bdtaxr 应用的微服务 taxc/bdtaxr/TaxBureauDeclareService（税局申报数据，该应用无法获得，按调用方写出）。
 * saveData 把税局下载的申报数据（平铺 "实体#行号#字段" -> 值）存为税局申报表 bdtaxr_taxbureau_sbb（数据存 data_tag）；
 * compare 与企业自己的申报表（tcvat_nsrxx 及按 sbbid 关联的报表行）逐项比对；convert 用税局数据覆盖企业申报数据。
 */
public class TaxBureauDeclareService {

    private static final Log LOGGER = LogFactory.getLog(TaxBureauDeclareService.class);

    private static final String SBB = "bdtaxr_taxbureau_sbb";

    private static final String NSRXX = "tcvat_nsrxx";

    private static final String SEP = "#";

    /**
     * 行标识字段，不参与比对
     */
    private static final List<String> KEY_FIELDS = Arrays.asList("id", "sbbid", "seq");

    /**
     * 保存税局申报数据
     *
     * @param paramJson {orgId, templateType, skssqq, skssqz, businessMap:{declaredatatype}, extendParams:{sbrq, bqybtse}}
     * @param data      平铺数据 实体#行号#字段 -> 值
     * @return RequestResult 的 JSON，data 为税局申报表主键
     */
    public String saveData(String paramJson, Map<String, Object> data) {
        try {
            JSONObject param = JSON.parseObject(paramJson);
            long orgId = param.getLongValue("orgId");
            String type = param.getString("templateType");
            Date skssqq = TaxcStore.toDate(param.getString("skssqq"));
            Date skssqz = TaxcStore.toDate(param.getString("skssqz"));
            DynamicObject sbb = TaxcStore.loadFirst(SBB, headFilter(orgId, type, skssqq, skssqz));
            if (sbb == null) {
                sbb = BusinessDataServiceHelper.newDynamicObject(SBB);
            }
            Map<String, Object> values = new HashMap<>(16);
            values.put("org", orgId);
            values.put("type", type);
            values.put("skssqq", skssqq);
            values.put("skssqz", skssqz);
            values.put("taxlimit", taxLimit(skssqq, skssqz));
            JSONObject business = param.getJSONObject("businessMap");
            values.put("datatype", business == null ? null : business.getString("declaredatatype"));
            JSONObject extend = param.getJSONObject("extendParams");
            if (extend != null) {
                values.put("sbrq", extend.get("sbrq"));
                values.put("bqybtse", extend.get("bqybtse"));
            }
            values.put("comparestatus", "undo");
            values.put("convertstatus", "undo");
            values.put("modifytime", new Date());
            values.put("data_tag", JSON.toJSONString(data));
            TaxcStore.setValues(sbb, values);
            DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{sbb})[0];
            return result(true, null, saved.getLong("id"));
        } catch (RuntimeException e) {
            LOGGER.error("保存税局申报数据失败", e);
            return result(false, e.getMessage(), null);
        }
    }

    /**
     * 税局申报表与企业申报表逐项比对：全部相同为 same，有不同或企业无申报表为 diff，出错为 fail
     */
    public void compare(List<Long> sbbIds) {
        for (Long sbbId : sbbIds) {
            DynamicObject sbb = TaxcStore.loadFirst(SBB, new QFilter[]{new QFilter("id", "=", sbbId)});
            if (sbb == null) {
                continue;
            }
            String status;
            try {
                DynamicObject own = findOwn(sbb);
                status = own == null || differs(groupRows(sbbData(sbb)), own.getLong("id")) ? "diff" : "same";
            } catch (RuntimeException e) {
                LOGGER.error("税局申报数据比对失败：" + sbbId, e);
                status = "fail";
            }
            sbb.set("comparestatus", status);
            sbb.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{sbb});
        }
    }

    /**
     * 税局数据覆盖企业申报数据：企业无申报表时按税局数据新建，各报表按 sbbid 删除后按税局数据重建；成功 success，出错 fail
     */
    public void convert(List<Long> sbbIds) {
        for (Long sbbId : sbbIds) {
            DynamicObject sbb = TaxcStore.loadFirst(SBB, new QFilter[]{new QFilter("id", "=", sbbId)});
            if (sbb == null) {
                continue;
            }
            String status = "success";
            try {
                Map<String, Map<Integer, Map<String, Object>>> rows = groupRows(sbbData(sbb));
                long ownId = saveOwnHead(sbb, rows.remove(NSRXX));
                for (Map.Entry<String, Map<Integer, Map<String, Object>>> entity : rows.entrySet()) {
                    if (!TaxcStore.exists(entity.getKey())) {
                        LOGGER.warn("无元数据，跳过报表：" + entity.getKey());
                        continue;
                    }
                    DeleteServiceHelper.delete(entity.getKey(), new QFilter[]{new QFilter("sbbid", "=", ownId)});
                    List<DynamicObject> objs = new ArrayList<>();
                    for (Map<String, Object> row : entity.getValue().values()) {
                        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                        Map<String, Object> values = new HashMap<>(row);
                        values.put("sbbid", ownId);
                        TaxcStore.setValues(obj, values);
                        objs.add(obj);
                    }
                    SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException e) {
                LOGGER.error("税局申报数据覆盖失败：" + sbbId, e);
                status = "fail";
            }
            sbb.set("convertstatus", status);
            sbb.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{sbb});
        }
    }

    private long saveOwnHead(DynamicObject sbb, Map<Integer, Map<String, Object>> nsrxxRows) {
        DynamicObject own = findOwn(sbb);
        if (own == null) {
            own = BusinessDataServiceHelper.newDynamicObject(NSRXX);
            if (nsrxxRows != null && !nsrxxRows.isEmpty()) {
                TaxcStore.setValues(own, nsrxxRows.values().iterator().next());
            }
            own.set("org", sbb.getDynamicObject("org").getPkValue());
            own.set("type", sbb.getString("type"));
            own.set("skssqq", sbb.getDate("skssqq"));
            own.set("skssqz", sbb.getDate("skssqz"));
        }
        own.set("modifytime", new Date());
        return ((DynamicObject) SaveServiceHelper.save(new DynamicObject[]{own})[0]).getLong("id");
    }

    /**
     * 比对企业申报数据：税局数据中每个非空项须与企业同一报表同一行同一字段的值相同（数值按数值比较，空与 0 视为相同）
     */
    private boolean differs(Map<String, Map<Integer, Map<String, Object>>> rows, long ownId) {
        for (Map.Entry<String, Map<Integer, Map<String, Object>>> entity : rows.entrySet()) {
            if (NSRXX.equals(entity.getKey())) {
                continue;
            }
            List<Map<String, Object>> ownRows = TaxcStore.rows(entity.getKey(), new QFilter[]{new QFilter("sbbid", "=", ownId)});
            for (Map.Entry<Integer, Map<String, Object>> row : entity.getValue().entrySet()) {
                Map<String, Object> ownRow = row.getKey() <= ownRows.size() ? ownRows.get(row.getKey() - 1) : new HashMap<>();
                for (Map.Entry<String, Object> field : row.getValue().entrySet()) {
                    if (!KEY_FIELDS.contains(field.getKey()) && !same(field.getValue(), ownRow.get(field.getKey()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean same(Object a, Object b) {
        String x = text(a);
        String y = text(b);
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny) == 0;
        }
        return x.equals(y);
    }

    private static String text(Object value) {
        if (value instanceof Date) {
            return TaxcStore.formatDate((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : String.valueOf(value).trim();
    }

    private static BigDecimal number(String s) {
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 平铺数据按 实体 -> 行号 -> 字段 -> 值 分组
     */
    private static Map<String, Map<Integer, Map<String, Object>>> groupRows(Map<String, Object> data) {
        Map<String, Map<Integer, Map<String, Object>>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String[] parts = e.getKey().split(SEP);
            if (parts.length != 3 || !parts[1].matches("\\d+")) {
                continue;
            }
            rows.computeIfAbsent(parts[0], k -> new TreeMap<>())
                    .computeIfAbsent(Integer.valueOf(parts[1]), k -> new LinkedHashMap<>()).put(parts[2], e.getValue());
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sbbData(DynamicObject sbb) {
        String json = sbb.getString("data_tag");
        return json == null || json.isEmpty() ? new HashMap<>() : JSON.parseObject(json, Map.class);
    }

    private DynamicObject findOwn(DynamicObject sbb) {
        return TaxcStore.loadFirst(NSRXX, headFilter(sbb.getDynamicObject("org").getLong("id"), sbb.getString("type"),
                sbb.getDate("skssqq"), sbb.getDate("skssqz")));
    }

    private static QFilter[] headFilter(long orgId, String type, Date skssqq, Date skssqz) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("type", "=", type),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)};
    }

    /**
     * 纳税期限：1 个月 month，3 个月 season，6 个月 halfyear，12 个月 year，其余 single
     */
    private static String taxLimit(Date skssqq, Date skssqz) {
        LocalDate from = skssqq.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate to = skssqz.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1);
        if (from.getDayOfMonth() != 1 || to.getDayOfMonth() != 1) {
            return "single";
        }
        long months = ChronoUnit.MONTHS.between(from, to);
        return months == 1 ? "month" : months == 3 ? "season" : months == 6 ? "halfyear" : months == 12 ? "year" : "single";
    }

    private static String result(boolean success, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("success", success);
        map.put("errorCode", success ? TaxcErrorCode.TAXC_SUCCESS_CODE.getCode() : TaxcErrorCode.TAXC_FAILED_CODE.getCode());
        map.put("message", message);
        map.put("data", data);
        return JSON.toJSONString(map);
    }
}
