package standin.taxc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

/**
 * 替身机制（非平台类）：其他税务云应用（bdtaxr、tctb、tdm、isc）替身共用的数据存取小工具。
 * 只经平台的 QueryServiceHelper / BusinessDataServiceHelper 读写内存数据存储。
 */
public final class TaxcStore {

    private TaxcStore() {
    }

    /**
     * 成功结果（成功码 200）
     */
    public static <T> TaxResult<T> ok(T data) {
        return new TaxResult<>(data);
    }

    /**
     * 失败结果
     */
    public static <T> TaxResult<T> fail(String message) {
        return new TaxResult<>(false, TaxcErrorCode.TAXC_FAILED_CODE.getCode(), message, null);
    }

    /**
     * 实体是否有元数据
     */
    public static boolean exists(String entity) {
        return EntityMetadataCache.exists(entity);
    }

    /**
     * 实体表头的全部简单字段（不含分录、多选基础资料），以逗号连接，供平铺查询使用。
     */
    public static String headFields(String entity) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p.getName());
        }
        return sb.toString();
    }

    /**
     * 平铺查询实体表头行，每行为 字段 -> 值（基础资料为主键）。
     */
    public static List<Map<String, Object>> rows(String entity, QFilter[] filters) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!exists(entity)) {
            return list;
        }
        String fields = headFields(entity);
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String f : fields.split(",")) {
                map.put(f, row.get(f));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * 按条件取完整的实体对象（含分录与基础资料）。
     */
    public static DynamicObject[] loadFull(String entity, QFilter[] filters) {
        DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id", filters);
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        Object[] pks = new Object[ids.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = ids.get(i).get("id");
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return BusinessDataServiceHelper.load(pks, type);
    }

    /**
     * 按条件取第一个完整对象，没有时返回 null。
     */
    public static DynamicObject loadFirst(String entity, QFilter[] filters) {
        DynamicObject[] objs = loadFull(entity, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * 把 字段 -> 值 写入对象：只写实体上有的简单字段，按字段类型换算（基础资料写主键）。
     *
     * @return 写入的字段数
     */
    public static int setValues(DynamicObject obj, Map<String, ?> values) {
        IDataEntityType type = obj.getDataEntityType();
        int count = 0;
        for (Map.Entry<String, ?> e : values.entrySet()) {
            IDataEntityProperty p = type.getProperties().get(e.getKey());
            if (p == null || "id".equalsIgnoreCase(p.getName()) || p instanceof EntryProp || p instanceof MulBasedataProp) {
                continue;
            }
            obj.set(p.getName(), convert(p, e.getValue()));
            count++;
        }
        return count;
    }

    /**
     * 按字段类型换算值
     */
    public static Object convert(IDataEntityProperty p, Object value) {
        if (value instanceof DynamicObject) {
            return p instanceof BasedataProp ? ((DynamicObject) value).getPkValue() : value;
        }
        String s = value == null ? null : String.valueOf(value).trim();
        boolean blank = s == null || s.isEmpty();
        // 主键为文本的基础资料（如模板类型）原样写入
        if (p instanceof BasedataProp && !blank && !(value instanceof Number) && !s.matches("-?\\d+")) {
            return s;
        }
        if (p instanceof BasedataProp || p instanceof LongProp || p instanceof BigIntProp) {
            return blank ? 0L : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(s));
        }
        if (p instanceof IntegerProp) {
            return blank ? 0 : (value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s));
        }
        if (p instanceof DecimalProp) {
            return blank ? BigDecimal.ZERO : new BigDecimal(s);
        }
        if (p instanceof BooleanProp) {
            return !blank && ("1".equals(s) || "true".equalsIgnoreCase(s));
        }
        if (p instanceof DateTimeProp) {
            return blank ? null : toDate(value);
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return s;
        }
        return value;
    }

    /**
     * 日期或 yyyy-MM-dd / yyyy-MM-dd HH:mm:ss / yyyyMMdd 字符串、毫秒数转日期
     */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = String.valueOf(value).trim();
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : (s.contains("-") ? "yyyy-MM-dd" : "yyyyMMdd");
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式不正确：" + s, e);
        }
    }

    /**
     * yyyy-MM-dd
     */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
