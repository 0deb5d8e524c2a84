/*
 * Filters, sorting and the top limit are applied in memory to the rows that DataStore returns,
 * whereas the platform's ORM sends queries to its database. Any comparison operator outside the
 * set in check throws IllegalArgumentException.
 */
package standin.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;

/**
 * 替身内部：ORM 查询的执行：过滤、排序、平铺查询（query）与嵌套加载（load）、按条件删除。
 * 平铺查询中选择分录（或多选基础资料）的字段时按其行展开；只写分录名本身不展开，也不取值。
 * <p>
 * 过滤按 SQL 语义求值：and 先于 or；路径经过基础资料时取被引用的行，经过分录或多选基础资料时只要有一行满足即可
 * （平铺查询中已展开的分录则按当前行比较）。未赋值的字段取类型缺省值参与比较（文本 ""、数值 0、基础资料 0），
 * 值的比较做宽松转换（见 {@link Values#compare}）。
 */
public final class Query {

    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Map<String, DynamicObjectType> ROW_TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> NO_ROW = Collections.emptyMap();

    private Query() {
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity.trim());
    }

    // ---------------- 平铺查询 ----------------

    /** 平铺查询：每行的键为选择串中的字段（或 as 后的别名）；选择分录字段时每个分录行一行。 */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        List<String[]> items = selectItems(type, select);
        List<IDataEntityProperty> expand = new ArrayList<>();
        for (String[] item : items) {
            IDataEntityProperty prop = Meta.prop(type, head(item[0]));
            if (prop instanceof DynamicCollectionProperty && item[0].contains(".") && !expand.contains(prop)) {
                expand.add(prop);
            }
        }
        List<Ctx> hits = new ArrayList<>();
        for (Map<String, Object> raw : DataStore.rows(type)) {
            for (Map<String, Map<String, Object>> bound : combos(raw, expand)) {
                Ctx ctx = new Ctx(type, raw, bound);
                if (test(filters, ctx)) {
                    hits.add(ctx);
                }
            }
        }
        sort(hits, orderBy);
        DynamicObjectType rowType = rowType(type, items);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Ctx ctx : hits) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] item : items) {
                if (!item[0].contains(".") && Meta.prop(type, item[0]) instanceof DynamicCollectionProperty) {
                    continue;
                }
                List<Object> values = ctx.values(item[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                if (value == null && !viaEmptyRef(type, item[0])) {
                    value = Meta.defaultOf(rowType.getProperty(item[1]));
                }
                row.standinPut(item[1], value, false);
            }
            rows.add(row);
        }
        return rows;
    }

    /** 选择串拆成 {路径, 键}；空串、"*" 表示表头全部字段。 */
    private static List<String[]> selectItems(MainEntityType type, String select) {
        List<String[]> items = new ArrayList<>();
        String text = select == null ? "" : select.trim();
        if (text.isEmpty() || "*".equals(text)) {
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!(prop instanceof DynamicCollectionProperty)) {
                    items.add(new String[] {prop.getName(), prop.getName()});
                }
            }
            return items;
        }
        for (String part : text.split(",")) {
            String item = part.trim();
            if (item.isEmpty() || "*".equals(item)) {
                continue;
            }
            Matcher alias = ALIAS.matcher(item);
            if (alias.matches()) {
                items.add(new String[] {alias.group(1).trim(), alias.group(2).trim()});
            } else {
                items.add(new String[] {item, item});
            }
        }
        return items;
    }

    private static DynamicObjectType rowType(MainEntityType type, List<String[]> items) {
        StringBuilder key = new StringBuilder(type.getName());
        for (String[] item : items) {
            key.append('|').append(item[0]).append(' ').append(item[1]);
        }
        DynamicObjectType rowType = ROW_TYPES.get(key.toString());
        if (rowType == null) {
            rowType = new DynamicObjectType(type.getName());
            rowType.setAlias(type.getAlias());
            for (String[] item : items) {
                if (rowType.getProperties().containsKey(item[1])) {
                    continue;
                }
                IDataEntityProperty leaf = leaf(type, item[0]);
                DynamicSimpleProperty prop = new DynamicSimpleProperty();
                prop.setName(item[1]);
                if (leaf instanceof BasedataProp || leaf instanceof MulBasedataProp) {
                    MainEntityType target = leaf instanceof BasedataProp ? Meta.target(leaf)
                        : Meta.target(Meta.prop(((MulBasedataProp) leaf).getItemType(), "fbasedataid"));
                    boolean text = target != null && Meta.textPk(target);
                    prop.setPropertyType(text ? String.class : Long.class);
                    prop.setDefaultValue(text ? "" : (Object) 0L);
                } else if (leaf instanceof DynamicCollectionProperty) {
                    prop.setPropertyType(Long.class);
                    prop.setDefaultValue(0L);
                } else if (leaf != null) {
                    prop.setPropertyType(leaf.getPropertyType());
                    prop.setDefaultValue(Meta.defaultOf(leaf));
                } else {
                    prop.setPropertyType(Object.class);
                }
                prop.setAlias(leaf == null ? null : leaf.getAlias());
                rowType.addProperty(prop);
            }
            ROW_TYPES.put(key.toString(), rowType);
        }
        return rowType;
    }

    /** 取基础资料的属性（如 zspm.number）而基础资料为空或找不到：平台左连接取到的是 null，不取缺省值。 */
    private static boolean viaEmptyRef(MainEntityType type, String path) {
        int dot = path.lastIndexOf('.');
        return dot > 0 && leaf(type, path.substring(0, dot)) instanceof BasedataProp;
    }

    /** 路径末端的属性（经过基础资料与分录）。 */
    public static IDataEntityProperty leaf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        IDataEntityProperty prop = null;
        for (int i = 0; i < segs.length; i++) {
            prop = Meta.prop(type, segs[i]);
            if (prop == null) {
                return null;
            }
            if (prop instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) prop).getItemType();
                if (prop instanceof MulBasedataProp && i == segs.length - 1) {
                    return prop;
                }
            } else if (prop instanceof BasedataProp) {
                if (i + 1 < segs.length && "id".equalsIgnoreCase(segs[i + 1]) && i + 2 == segs.length) {
                    return prop;
                }
                type = Meta.target(prop);
            }
        }
        return prop;
    }

    private static List<Map<String, Map<String, Object>>> combos(Map<String, Object> raw, List<IDataEntityProperty> expand) {
        List<Map<String, Map<String, Object>>> result = new ArrayList<>();
        result.add(new HashMap<String, Map<String, Object>>());
        for (IDataEntityProperty prop : expand) {
            String key = prop.getName().toLowerCase();
            List<Map<String, Object>> rows = Ctx.rowsOf(raw.get(key));
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> bound : result) {
                if (rows.isEmpty()) {
                    Map<String, Map<String, Object>> copy = new HashMap<>(bound);
                    copy.put(key, NO_ROW);
                    next.add(copy);
                }
                for (Map<String, Object> row : rows) {
                    Map<String, Map<String, Object>> copy = new HashMap<>(bound);
                    copy.put(key, row);
                    next.add(copy);
                }
            }
            result = next;
        }
        return result;
    }

    // ---------------- 加载 ----------------

    /** 按条件加载完整对象（select 给出的顶层字段；空串、"*" 为全部）。 */
    public static List<DynamicObject> load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        List<DynamicObject> result = new ArrayList<>();
        Set<String> fields = loadFields(type, select);
        for (Ctx ctx : match(type, filters, orderBy)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(Mapper.toObject(type, ctx.raw, fields));
        }
        return result;
    }

    /** 按主键加载完整对象，顺序同主键，找不到的跳过。 */
    public static List<DynamicObject> loadByPks(DynamicObjectType type, Object[] pks, String select) {
        List<DynamicObject> result = new ArrayList<>();
        Set<String> fields = type instanceof MainEntityType ? loadFields((MainEntityType) type, select) : null;
        for (Object pk : pks == null ? new Object[0] : pks) {
            Map<String, Object> raw = DataStore.row(type, pk);
            if (raw != null) {
                result.add(Mapper.toObject(type, raw, fields));
            }
        }
        return result;
    }

    private static Set<String> loadFields(MainEntityType type, String select) {
        String text = select == null ? "" : select.trim();
        if (text.isEmpty() || text.contains("*")) {
            return null;
        }
        Set<String> fields = new LinkedHashSet<>();
        for (String part : text.split(",")) {
            Matcher alias = ALIAS.matcher(part.trim());
            String path = alias.matches() ? alias.group(1) : part;
            if (!path.trim().isEmpty()) {
                fields.add(head(path).toLowerCase());
            }
        }
        return fields;
    }

    /** 满足条件的表头行，按 orderBy 排序。 */
    public static List<Ctx> match(MainEntityType type, QFilter[] filters, String orderBy) {
        List<Ctx> hits = new ArrayList<>();
        for (Map<String, Object> raw : DataStore.rows(type)) {
            Ctx ctx = new Ctx(type, raw, Collections.<String, Map<String, Object>>emptyMap());
            if (test(filters, ctx)) {
                hits.add(ctx);
            }
        }
        sort(hits, orderBy);
        return hits;
    }

    /** 按条件删除表头行，返回删除的行数。 */
    public static int delete(MainEntityType type, QFilter[] filters) {
        int count = 0;
        for (Ctx ctx : match(type, filters, null)) {
            if (DataStore.remove(type, ctx.raw.get("id"))) {
                count++;
            }
        }
        return count;
    }

    private static String head(String path) {
        int dot = path.indexOf('.');
        return (dot < 0 ? path : path.substring(0, dot)).trim();
    }

    private static void sort(List<Ctx> hits, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        final List<String[]> keys = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                keys.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        Collections.sort(hits, (a, b) -> {
            for (String[] key : keys) {
                List<Object> va = a.values(key[0]);
                List<Object> vb = b.values(key[0]);
                Object x = va.isEmpty() ? null : va.get(0);
                Object y = vb.isEmpty() ? null : vb.get(0);
                int c;
                if (x == null || y == null) {
                    c = x == y ? 0 : x == null ? -1 : 1;
                } else {
                    Integer r = Values.compare(x, y);
                    c = r != null ? r : String.valueOf(x).compareTo(String.valueOf(y));
                }
                if (c != 0) {
                    return "desc".equals(key[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    // ---------------- 过滤求值 ----------------

    /** 条件数组逐个 and（数组中的 null 跳过）。 */
    public static boolean test(QFilter[] filters, Ctx ctx) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 一个条件及其嵌套条件：and 先于 or。 */
    public static boolean test(QFilter filter, Ctx ctx) {
        boolean any = false;
        boolean current = compare(filter, ctx);
        for (QFilterNest nest : filter.getNests(false)) {
            if (nest.isAnd()) {
                current = current && test(nest.getFilter(), ctx);
            } else {
                any = any || current;
                current = test(nest.getFilter(), ctx);
            }
        }
        return any || current;
    }

    private static boolean compare(QFilter filter, Ctx ctx) {
        String cp = filter.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object value = filter.getValue();
        String property = filter.getProperty();
        List<Object> candidates;
        boolean basedata;
        if (property != null && property.matches("-?\\d+")) {
            candidates = Collections.<Object>singletonList(Long.valueOf(property));
            basedata = false;
        } else {
            candidates = ctx.values(property);
            IDataEntityProperty leaf = leaf(ctx.type, property);
            basedata = leaf instanceof BasedataProp || leaf instanceof MulBasedataProp;
        }
        for (Object candidate : candidates) {
            if (check(cp, candidate, value, basedata)) {
                return true;
            }
        }
        return false;
    }

    private static boolean check(String cp, Object left, Object right, boolean basedata) {
        switch (cp) {
            case "=":
            case "==":
                return right == null ? left == null : Values.same(left, right);
            case "!=":
            case "<>":
                return right == null ? left != null : !Values.same(left, right);
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0 && order(left, right) != Integer.MIN_VALUE;
            case "<":
                return order(left, right) < 0 && order(left, right) != Integer.MIN_VALUE;
            case "<=":
                return order(left, right) <= 0 && order(left, right) != Integer.MIN_VALUE;
            case "in":
                return in(left, right);
            case "not in":
                return !in(left, right);
            case "is null":
                return isNull(left, basedata);
            case "is not null":
                return !isNull(left, basedata);
            case "like":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "ftlike":
            case "match":
                return left != null && right != null && Values.toStr(left).contains(Values.toStr(right).replace("%", ""));
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    /** 比较结果；无法比较时为 Integer.MIN_VALUE。 */
    private static int order(Object left, Object right) {
        Integer result = left == null || right == null ? null : Values.compare(left, right);
        return result == null ? Integer.MIN_VALUE : result;
    }

    private static boolean in(Object left, Object right) {
        for (Object item : Values.toList(right)) {
            if (item == null ? left == null : Values.same(left, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNull(Object value, boolean basedata) {
        value = Values.unwrap(value);
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        return basedata && Values.isEmpty(value);
    }

    private static boolean like(Object left, Object right) {
        if (left == null || right == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : Values.toStr(right).toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toStr(left)).matches();
    }

    /**
     * 求值上下文：一行表头，及平铺查询中已展开的分录行（按分录名）。
     */
    public static final class Ctx {
        final MainEntityType type;
        final Map<String, Object> raw;
        final Map<String, Map<String, Object>> bound;

        Ctx(MainEntityType type, Map<String, Object> raw, Map<String, Map<String, Object>> bound) {
            this.type = type;
            this.raw = raw;
            this.bound = bound;
        }

        public Map<String, Object> raw() {
            return raw;
        }

        /** 路径在本行上的取值（经过分录、多选基础资料时可能多个）。 */
        public List<Object> values(String path) {
            List<Object> out = new ArrayList<>();
            walk(type, raw, path.trim().split("\\s*\\.\\s*"), 0, true, out);
            return out;
        }

        @SuppressWarnings("unchecked")
        static List<Map<String, Object>> rowsOf(Object value) {
            return value instanceof List ? (List<Map<String, Object>>) value : Collections.<Map<String, Object>>emptyList();
        }

        private void walk(DynamicObjectType t, Map<String, Object> row, String[] segs, int i, boolean top,
                          List<Object> out) {
            String key = segs[i].toLowerCase();
            boolean last = i == segs.length - 1;
            IDataEntityProperty prop = Meta.prop(t, key);
            Object value = row.get(key);
            if (prop instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> rows;
                Map<String, Object> one = top ? bound.get(key) : null;
                if (one != null) {
                    rows = one == NO_ROW ? Collections.<Map<String, Object>>emptyList() : Collections.singletonList(one);
                } else {
                    rows = rowsOf(value);
                }
                if (rows.isEmpty()) {
                    out.add(null);
                    return;
                }
                DynamicObjectType itemType = ((DynamicCollectionProperty) prop).getItemType();
                if (prop instanceof MulBasedataProp && !last && Meta.prop(itemType, segs[i + 1]) == null) {
                    String[] more = new String[segs.length + 1];
                    System.arraycopy(segs, 0, more, 0, i + 1);
                    more[i + 1] = "fbasedataid";
                    System.arraycopy(segs, i + 1, more, i + 2, segs.length - i - 1);
                    segs = more;
                }
                for (Map<String, Object> item : rows) {
                    if (last) {
                        out.add(item.get(prop instanceof MulBasedataProp ? "fbasedataid" : "id"));
                    } else {
                        walk(itemType, item, segs, i + 1, false, out);
                    }
                }
                return;
            }
            if (prop instanceof BasedataProp) {
                boolean empty = Meta.emptyPk(value);
                MainEntityType target = Meta.target(prop);
                Object id = empty ? (target != null && Meta.textPk(target) ? "" : (Object) 0L) : value;
                if (last || ("id".equalsIgnoreCase(segs[i + 1]) && i + 2 == segs.length)) {
                    out.add(id);
                    return;
                }
                Map<String, Object> targetRow = empty || target == null ? null : DataStore.row(target, value);
                if (targetRow == null) {
                    out.add(null);
                    return;
                }
                walk(target, targetRow, segs, i + 1, false, out);
                return;
            }
            if (!last) {
                out.add(null);
                return;
            }
            if (value == null && prop != null) {
                value = Meta.defaultOf(prop);
            }
            out.add(value);
        }
    }
}
