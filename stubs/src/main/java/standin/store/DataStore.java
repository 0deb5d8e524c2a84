package standin.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 替身内部：内存数据库（表 -> 主键 -> 行），平台 ORM 替身的数据都在这里。
 * <p>
 * 表键取实体元数据的表名（table），所以共用一张表的两个实体（如 tsate_declare_query_list 与 tcvat_nsrxx）读写同一批行；
 * 没有元数据的实体以实体标识为表键。行是 "小写字段名 -> 值" 的 Map：简单字段按类型存 String/Long/Integer/BigDecimal/
 * Boolean/Date，基础资料存被引用行的主键，分录存行的列表（每行含 id、seq），多选基础资料存 {pkid, fbasedataid} 的列表。
 * <p>
 * 数据文件（JSON，UTF-8）：实体标识 -> 行的数组。
 * <pre>
 * {
 *   "bos_org": [{"id": 100001, "number": "ORG01", "name": "测试组织"}],
 *   "tsate_declare_channel": [{"id": 1, "enable": "1", "declarechannel": 1513643766839200768,
 *                              "taxorgancopy": [200001, 200002], "taxtypecopy": ["zzsybnsr"]}],
 *   "tsate_checklist_group": [{"id": 7, "org": 100001, "rqfz": "2023-05-01",
 *                              "checklist": [{"zsxm": 19, "ybtse": 12.50, "sbqx": "2023-05-15"}]}]
 * }
 * </pre>
 * 基础资料写被引用行的主键（也可写 {"id": ...}）；多选基础资料写主键的数组；分录写行对象的数组（id、seq 可省，自动给出）；
 * 日期写 "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm:ss"，或相对运行时刻的 "now"、"now-5m"、"now+1M"（s、m、h、d、M）；复选框写 true/false；没有 id 的行自动给 id。字段名不区分大小写。
 * 写回文件（{@link #save(File)}）用同样的格式。类路径 preset/ 目录下的 *.json 是预置数据，{@link #reset()} 时装入。
 * <p>
 * 供启动器用：{@link #load(File)}、{@link #save(File)}、{@link #clear()}、{@link #reset()}、{@link #snapshot()}、
 * {@link #diff(Snapshot)}（自快照以来新增、修改、删除的行）与 {@link #describe(List)}。
 */
public final class DataStore {

    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final Map<String, String> ENTITY_OF_TABLE = new LinkedHashMap<>();
    private static final long ID_BASE = 1900000000000000000L;
    private static final AtomicLong IDS = new AtomicLong(ID_BASE);
    private static boolean started;

    private DataStore() {
    }

    private static synchronized void start() {
        if (!started) {
            started = true;
            loadPresets();
        }
    }

    // ---------------- 供启动器与测试用的公开方法 ----------------

    /** 清空全部数据（含预置数据）。 */
    public static synchronized void clear() {
        started = true;
        TABLES.clear();
        ENTITY_OF_TABLE.clear();
    }

    /** 清空后重新装入类路径 preset/ 下的预置数据。 */
    public static synchronized void reset() {
        clear();
        loadPresets();
    }

    /** 装入数据文件（同主键的行被替换）。 */
    public static void load(File file) {
        try {
            loadJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("数据文件读取失败：" + file, e);
        }
    }

    public static void load(InputStream in) {
        try {
            loadJson(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("数据读取失败", e);
        }
    }

    public static synchronized void loadJson(String json) {
        start();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String entity = entry.getKey();
            DynamicObjectType type = typeOf(entity);
            for (Object item : (JSONArray) entry.getValue()) {
                Map<String, Object> raw = Mapper.fromJson(type, (JSONObject) item);
                put(entity, type, raw);
            }
        }
    }

    /** 把全部数据写成数据文件。 */
    public static void save(File file) {
        try {
            FileUtils.writeStringToFile(file, toJson(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("数据文件写入失败：" + file, e);
        }
    }

    public static synchronized String toJson() {
        start();
        Map<String, List<Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : TABLES.entrySet()) {
            if (table.getValue().isEmpty()) {
                continue;
            }
            String entity = ENTITY_OF_TABLE.get(table.getKey());
            DynamicObjectType type = typeOf(entity);
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> raw : table.getValue().values()) {
                rows.add(Mapper.toJson(type, raw));
            }
            out.put(entity, rows);
        }
        return JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** 当前数据的快照（深拷贝）。 */
    public static synchronized Snapshot snapshot() {
        start();
        Map<String, Map<Object, Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : TABLES.entrySet()) {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), Mapper.copy(row.getValue()));
            }
            copy.put(table.getKey(), rows);
        }
        return new Snapshot(copy, new LinkedHashMap<>(ENTITY_OF_TABLE));
    }

    /** 回到快照时的数据（事务回滚用）。 */
    public static synchronized void restore(Snapshot snapshot) {
        TABLES.clear();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> table : snapshot.tables.entrySet()) {
            Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> row : table.getValue().entrySet()) {
                rows.put(row.getKey(), Mapper.copy(row.getValue()));
            }
            TABLES.put(table.getKey(), rows);
        }
        ENTITY_OF_TABLE.clear();
        ENTITY_OF_TABLE.putAll(snapshot.entities);
    }

    /** 自快照以来新增、修改、删除的行。 */
    public static synchronized List<Change> diff(Snapshot before) {
        start();
        List<Change> changes = new ArrayList<>();
        Set<String> tables = new LinkedHashSet<>(before.tables.keySet());
        tables.addAll(TABLES.keySet());
        for (String table : tables) {
            String entity = ENTITY_OF_TABLE.containsKey(table) ? ENTITY_OF_TABLE.get(table) : before.entities.get(table);
            DynamicObjectType type = typeOf(entity);
            Map<Object, Map<String, Object>> old = before.tables.get(table);
            Map<Object, Map<String, Object>> now = TABLES.get(table);
            Set<Object> pks = new LinkedHashSet<>();
            if (old != null) {
                pks.addAll(old.keySet());
            }
            if (now != null) {
                pks.addAll(now.keySet());
            }
            for (Object pk : pks) {
                Map<String, Object> a = old == null || old.get(pk) == null ? null : Mapper.toJson(type, old.get(pk));
                Map<String, Object> b = now == null || now.get(pk) == null ? null : Mapper.toJson(type, now.get(pk));
                Change change = Change.of(entity, pk, a, b);
                if (change != null) {
                    changes.add(change);
                }
            }
        }
        return changes;
    }

    /** 变化的可读文本，一行一条。 */
    public static String describe(List<Change> changes) {
        StringBuilder sb = new StringBuilder();
        for (Change change : changes) {
            sb.append(change).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /** 某实体（或其表）当前的行数。 */
    public static synchronized int count(String entity) {
        start();
        Map<Object, Map<String, Object>> rows = TABLES.get(tableKey(typeOf(entity), entity));
        return rows == null ? 0 : rows.size();
    }

    // ---------------- 替身内部 ----------------

    /** 新的长整数主键。 */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static String tableKey(DynamicObjectType type, String entity) {
        if (type != null && type.getAlias() != null && !type.getAlias().trim().isEmpty()) {
            return type.getAlias().trim().toLowerCase();
        }
        return (type == null ? entity : type.getName()).toLowerCase();
    }

    private static DynamicObjectType typeOf(String entity) {
        return entity != null && EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity) : null;
    }

    public static Object pkKey(DynamicObjectType type, Object pk) {
        pk = Values.unwrap(pk);
        if (pk == null || Meta.textPk(type)) {
            return pk == null ? null : pk.toString().trim();
        }
        try {
            return Values.toLong(pk);
        } catch (NumberFormatException e) {
            return pk.toString().trim();
        }
    }

    /** 实体的全部行（副本列表，行本身不复制）。 */
    public static synchronized List<Map<String, Object>> rows(DynamicObjectType type) {
        start();
        Map<Object, Map<String, Object>> rows = TABLES.get(tableKey(type, type.getName()));
        return rows == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(rows.values());
    }

    public static synchronized Map<String, Object> row(DynamicObjectType type, Object pk) {
        start();
        Map<Object, Map<String, Object>> rows = TABLES.get(tableKey(type, type.getName()));
        return rows == null || pk == null ? null : rows.get(pkKey(type, pk));
    }

    /** 写入一行（按 id 新增或替换）；没有 id 时给新 id。 */
    public static synchronized void put(String entity, DynamicObjectType type, Map<String, Object> raw) {
        start();
        Object pk = raw.get("id");
        if (Meta.emptyPk(pk)) {
            if (Meta.textPk(type)) {
                throw new IllegalArgumentException("实体 " + entity + " 的主键为文本，须给出 id");
            }
            pk = newId();
        }
        pk = pkKey(type, pk);
        raw.put("id", pk);
        seen(pk);
        String table = tableKey(type, entity);
        if (!ENTITY_OF_TABLE.containsKey(table)) {
            ENTITY_OF_TABLE.put(table, type == null ? entity : type.getName());
        }
        Map<Object, Map<String, Object>> rows = TABLES.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            TABLES.put(table, rows);
        }
        rows.put(pk, raw);
    }

    public static synchronized boolean remove(DynamicObjectType type, Object pk) {
        start();
        Map<Object, Map<String, Object>> rows = TABLES.get(tableKey(type, type.getName()));
        return rows != null && rows.remove(pkKey(type, pk)) != null;
    }

    /** 装入的主键若大于当前计数则推进计数，保证新主键不重复。 */
    public static void seen(Object pk) {
        if (pk instanceof Long) {
            long id = (Long) pk;
            long current;
            while (id > (current = IDS.get()) && id < Long.MAX_VALUE - 1000000L) {
                if (IDS.compareAndSet(current, id)) {
                    break;
                }
            }
        }
    }

    private static void loadPresets() {
        for (String name : Resources.list("preset", ".json")) {
            try (InputStream in = Resources.loader().getResourceAsStream(name)) {
                String json = IOUtils.toString(in, StandardCharsets.UTF_8);
                JSONObject data = JSON.parseObject(json, Feature.OrderedField);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    DynamicObjectType type = typeOf(entry.getKey());
                    for (Object item : (JSONArray) entry.getValue()) {
                        put(entry.getKey(), type, Mapper.fromJson(type, (JSONObject) item));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("预置数据读取失败：" + name, e);
            }
        }
    }

    /** 数据快照。 */
    public static final class Snapshot {
        private final Map<String, Map<Object, Map<String, Object>>> tables;
        private final Map<String, String> entities;

        private Snapshot(Map<String, Map<Object, Map<String, Object>>> tables, Map<String, String> entities) {
            this.tables = tables;
            this.entities = entities;
        }
    }

    /** 一行的变化：新增、修改（列出改动的字段：旧值 -> 新值）或删除。 */
    public static final class Change {
        private final String entity;
        private final Object pk;
        private final String kind;
        private final Map<String, Object[]> fields;

        private Change(String entity, Object pk, String kind, Map<String, Object[]> fields) {
            this.entity = entity;
            this.pk = pk;
            this.kind = kind;
            this.fields = fields;
        }

        static Change of(String entity, Object pk, Map<String, Object> before, Map<String, Object> after) {
            Map<String, Object[]> fields = new LinkedHashMap<>();
            Set<String> keys = new LinkedHashSet<>();
            if (before != null) {
                keys.addAll(before.keySet());
            }
            if (after != null) {
                keys.addAll(after.keySet());
            }
            for (String key : keys) {
                Object a = before == null ? null : before.get(key);
                Object b = after == null ? null : after.get(key);
                if (!JSON.toJSONString(a).equals(JSON.toJSONString(b))) {
                    fields.put(key, new Object[] {a, b});
                }
            }
            if (fields.isEmpty()) {
                return null;
            }
            String kind = before == null ? "新增" : after == null ? "删除" : "修改";
            return new Change(entity, pk, kind, fields);
        }

        public String getEntity() {
            return entity;
        }

        public Object getPk() {
            return pk;
        }

        /** 新增、修改或删除。 */
        public String getKind() {
            return kind;
        }

        /** 变化的字段：字段名 -> {旧值, 新值}。 */
        public Map<String, Object[]> getFields() {
            return fields;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(kind).append(' ').append(entity).append(" id=").append(pk).append(':');
            for (Map.Entry<String, Object[]> field : fields.entrySet()) {
                if ("id".equals(field.getKey())) {
                    continue;
                }
                sb.append(' ').append(field.getKey()).append('=');
                if ("修改".equals(kind)) {
                    sb.append(JSON.toJSONString(field.getValue()[0])).append("->");
                }
                sb.append(JSON.toJSONString(field.getValue()["删除".equals(kind) ? 0 : 1]));
            }
            return sb.toString();
        }
    }

    /** 按实体取表键（供 SQL 执行器用）。 */
    static MainEntityType entityType(String entity) {
        return (MainEntityType) typeOf(entity);
    }
}
