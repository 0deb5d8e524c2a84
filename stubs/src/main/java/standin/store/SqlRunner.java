/*
 * Runs native SQL against a throwaway H2 database in MySQL mode, not a lasting one. Each call
 * opens an empty in-memory database and copies in only the t_ tables named in the statement, then
 * runs it. For a write, the target table is copied back to the in-memory store. No state or
 * transaction carries over in H2 between calls.
 */
package standin.store;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 替身内部：原生 SQL 的执行。语句里出现的表（元数据中的表头、分录、多选基础资料表名）连同其列（字段的列名，
 * 分录表另有 fid 指向表头、fentryid、fseq，多选基础资料表为 fid、fpkid、fbasedataid）从内存库复制到一个新的
 * 内存 H2 库，在其中执行语句；insert/update/delete 执行后把目标表的内容写回内存库。
 * 复选框存为 '1'/'0'，空基础资料存为 0，空日期存为 NULL。
 */
public final class SqlRunner {

    private static final Pattern TABLE = Pattern.compile("(?i)\\bt_[a-z0-9_]+\\b");
    /**
     * Only the table right after update, insert into or delete from is written back. Changes to
     * any other table in the same statement are lost when the connection closes.
     */
    private static final Pattern TARGET = Pattern.compile("(?is)^\\s*(?:update|insert\\s+into|delete\\s+from)\\s+(t_[a-z0-9_]+)");
    private static Map<String, Mirror> index;

    private SqlRunner() {
    }

    /** 执行查询，结果读入内存后返回。 */
    public static DataSet query(String sql, Object[] params) {
        try (Connection conn = open(sql)) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return new ListDataSet(read(rs));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL 执行失败：" + sql + "：" + e.getMessage(), e);
        }
    }

    /** 执行更新（每组参数一次），把目标表写回内存库，返回每次影响的行数。 */
    public static int[] update(String sql, List<Object[]> batch) {
        Matcher target = TARGET.matcher(sql);
        try (Connection conn = open(sql)) {
            int[] counts = new int[batch.size()];
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < batch.size(); i++) {
                    bind(ps, batch.get(i));
                    counts[i] = ps.executeUpdate();
                }
            }
            if (target.find()) {
                Mirror mirror = mirrors().get(target.group(1).toLowerCase());
                if (mirror != null) {
                    try (Statement st = conn.createStatement();
                         ResultSet rs = st.executeQuery("select * from " + mirror.table)) {
                        writeBack(mirror, read(rs));
                    }
                }
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL 执行失败：" + sql + "：" + e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = Values.unwrap(params[i]);
            ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                ? new Timestamp(((Date) value).getTime()) : value);
        }
    }

    private static Connection open(String sql) throws SQLException {
        // The unnamed mem: URL gives this connection a private database, which is discarded when
        // the connection is closed.
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        Matcher matcher = TABLE.matcher(sql);
        java.util.Set<String> done = new java.util.HashSet<>();
        while (matcher.find()) {
            String table = matcher.group().toLowerCase();
            Mirror mirror = mirrors().get(table);
            if (mirror != null && done.add(table)) {
                mirror.copyInto(conn);
            }
        }
        return conn;
    }

    private static List<Map<String, Object>> read(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                // Dates come back as java.util.Date rather than as JDBC date types, and column
                // labels are lower-cased, unlike a plain JDBC result.
                if (value instanceof Timestamp || value instanceof java.sql.Date) {
                    value = new Date(((Date) value).getTime());
                }
                row.put(meta.getColumnLabel(i).toLowerCase(), value);
            }
            rows.add(row);
        }
        return rows;
    }

    /** 表名 -> 映射（扫描类路径 metadata/ 下的全部实体）。 */
    private static synchronized Map<String, Mirror> mirrors() {
        if (index == null) {
            index = new HashMap<>();
            for (String name : Resources.list("metadata", ".json")) {
                String entity = name.substring("metadata/".length(), name.length() - ".json".length());
                MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
                add(type, null);
                for (IDataEntityProperty prop : type.getProperties()) {
                    if (prop instanceof DynamicCollectionProperty) {
                        add(type, (DynamicCollectionProperty) prop);
                    }
                }
            }
        }
        return index;
    }

    private static void add(MainEntityType type, DynamicCollectionProperty coll) {
        String table = coll == null ? type.getAlias() : coll.getItemType().getAlias();
        if (table != null && !table.trim().isEmpty() && !index.containsKey(table.trim().toLowerCase())) {
            index.put(table.trim().toLowerCase(), new Mirror(table.trim().toLowerCase(), type, coll));
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeBack(Mirror mirror, List<Map<String, Object>> rows) {
        if (mirror.coll == null) {
            Map<Object, Map<String, Object>> seen = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                Object pk = DataStore.pkKey(mirror.main, row.get("fid"));
                Map<String, Object> raw = DataStore.row(mirror.main, pk);
                raw = raw == null ? new LinkedHashMap<String, Object>() : raw;
                mirror.fill(mirror.main, row, raw);
                raw.put("id", pk);
                seen.put(pk, raw);
            }
            // Head rows missing from the copied-back table are removed from the store. This is how
            // a delete statement takes effect.
            for (Map<String, Object> raw : DataStore.rows(mirror.main)) {
                if (!seen.containsKey(raw.get("id"))) {
                    DataStore.remove(mirror.main, raw.get("id"));
                }
            }
            for (Map<String, Object> raw : seen.values()) {
                DataStore.put(mirror.main.getName(), mirror.main, raw);
            }
            return;
        }
        String key = mirror.coll.getName().toLowerCase();
        DynamicObjectType itemType = mirror.coll.getItemType();
        for (Map<String, Object> head : DataStore.rows(mirror.main)) {
            Map<Object, Map<String, Object>> old = new HashMap<>();
            for (Map<String, Object> item : Query.Ctx.rowsOf(head.get(key))) {
                old.put(item.get(mirror.coll instanceof MulBasedataProp ? "pkid" : "id"), item);
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if (!Values.same(row.get("fid"), head.get("id"))) {
                    continue;
                }
                Object id = Values.toLong(row.get(mirror.coll instanceof MulBasedataProp ? "fpkid" : "fentryid"));
                Map<String, Object> item = old.containsKey(id) ? old.get(id) : new LinkedHashMap<String, Object>();
                mirror.fill(itemType, row, item);
                items.add(item);
            }
            head.put(key, items);
        }
    }

    /** 一张表与内存库的对应。 */
    private static final class Mirror {
        private final String table;
        private final MainEntityType main;
        private final DynamicCollectionProperty coll;

        Mirror(String table, MainEntityType main, DynamicCollectionProperty coll) {
            this.table = table;
            this.main = main;
            this.coll = coll;
        }

        /** 列名 -> 属性（fid 在分录表中指向表头，值为 null 属性）。 */
        private Map<String, IDataEntityProperty> columns() {
            Map<String, IDataEntityProperty> columns = new LinkedHashMap<>();
            DynamicObjectType type = coll == null ? main : coll.getItemType();
            if (coll != null) {
                columns.put("fid", null);
            }
            for (IDataEntityProperty prop : type.getProperties()) {
                String alias = prop.getAlias();
                if (!(prop instanceof DynamicCollectionProperty) && alias != null && !alias.trim().isEmpty()) {
                    columns.putIfAbsent(alias.trim().toLowerCase(), prop);
                }
            }
            return columns;
        }

        void copyInto(Connection conn) throws SQLException {
            Map<String, IDataEntityProperty> columns = columns();
            StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
            StringBuilder insert = new StringBuilder("insert into ").append(table).append(" values (");
            int n = 0;
            for (Map.Entry<String, IDataEntityProperty> column : columns.entrySet()) {
                ddl.append(n == 0 ? "" : ", ").append(column.getKey()).append(' ').append(sqlType(column.getValue()));
                insert.append(n++ == 0 ? "?" : ", ?");
            }
            try (Statement st = conn.createStatement()) {
                st.execute(ddl.append(')').toString());
            }
            try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
                for (Map<String, Object> head : DataStore.rows(main)) {
                    if (coll == null) {
                        insertRow(ps, columns, head, head);
                    } else {
                        for (Map<String, Object> item : Query.Ctx.rowsOf(head.get(coll.getName().toLowerCase()))) {
                            insertRow(ps, columns, head, item);
                        }
                    }
                }
            }
        }

        private void insertRow(PreparedStatement ps, Map<String, IDataEntityProperty> columns, Map<String, Object> head,
                               Map<String, Object> row) throws SQLException {
            int i = 1;
            for (Map.Entry<String, IDataEntityProperty> column : columns.entrySet()) {
                IDataEntityProperty prop = column.getValue();
                Object value = prop == null ? head.get("id") : row.get(prop.getName().toLowerCase());
                ps.setObject(i++, toSql(prop, value));
            }
            ps.executeUpdate();
        }

        void fill(DynamicObjectType type, Map<String, Object> row, Map<String, Object> raw) {
            for (Map.Entry<String, IDataEntityProperty> column : columns().entrySet()) {
                IDataEntityProperty prop = column.getValue();
                if (prop == null || !row.containsKey(column.getKey())) {
                    continue;
                }
                Object value = row.get(column.getKey());
                String key = prop.getName().toLowerCase();
                Object before = toSql(prop, raw.get(key));
                if (raw.containsKey("id") && (before == null ? value == null : Values.same(before, value))) {
                    continue;
                }
                raw.put(key, prop instanceof BooleanProp ? (Object) Values.toBool(value) : Meta.normalize(prop, value));
            }
        }
    }

    private static String sqlType(IDataEntityProperty prop) {
        if (prop == null || prop instanceof LongProp || prop instanceof BigIntProp) {
            return "bigint";
        }
        if (prop instanceof BasedataProp) {
            MainEntityType target = Meta.target(prop);
            return target != null && Meta.textPk(target) ? "varchar" : "bigint";
        }
        if (prop instanceof IntegerProp) {
            return "int";
        }
        if (prop instanceof DecimalProp) {
            return "decimal(38,10)";
        }
        if (prop instanceof DateTimeProp) {
            return "timestamp";
        }
        if (prop instanceof BooleanProp) {
            return "char(1)";
        }
        return "varchar";
    }

    private static Object toSql(IDataEntityProperty prop, Object value) {
        value = Values.unwrap(value);
        if (prop instanceof BooleanProp) {
            return Values.toBool(value) ? "1" : "0";
        }
        if (value == null && prop instanceof BasedataProp) {
            return "varchar".equals(sqlType(prop)) ? " " : (Object) 0L;
        }
        if (value == null && !(prop instanceof DateTimeProp)) {
            value = Meta.defaultOf(prop);
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof BigDecimal || value instanceof Number || value instanceof String || value == null) {
            return value;
        }
        return value.toString();
    }

    /** 读入内存的结果集。 */
    private static final class ListDataSet implements DataSet {
        private final Iterator<Map<String, Object>> rows;

        ListDataSet(List<Map<String, Object>> rows) {
            this.rows = rows.iterator();
        }

        @Override
        public boolean hasNext() {
            return rows.hasNext();
        }

        @Override
        public Row next() {
            if (!rows.hasNext()) {
                throw new NoSuchElementException();
            }
            return new MapRow(rows.next());
        }

        @Override
        public void close() {
        }

        @Override
        public Iterator<Row> iterator() {
            return this;
        }
    }

    /** 一行结果（列名小写）。 */
    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field.trim().toLowerCase());
        }

        @Override
        public Object get(int index) {
            return new ArrayList<>(values.values()).get(index);
        }

        @Override
        public String getString(String field) {
            return Values.toStr(get(field));
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : Values.toLong(value);
        }

        @Override
        public Integer getInteger(String field) {
            Object value = get(field);
            return value == null ? null : (int) Values.toLong(value);
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : Values.toBigDecimal(value);
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : Values.toBool(value);
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
