package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import standin.store.Values;

/**
 * 替身：苍穹平台 ORM 过滤条件：一个比较（属性、比较符、值）加上以 and/or 连接的嵌套条件。
 * <p>
 * and/or 在本对象上追加并返回本对象；求值时与 SQL 相同，and 先于 or（a and b or c 即 (a and b) or c），
 * 每个嵌套条件自成一组括号。属性可带点路径（org.number、checklist.zsxm.id、taxorgancopy.fbasedataid）。
 * 求值见 {@code standin.store.Query}。
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String equals = QCP.equals;
    public static final String in = QCP.in;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? QCP.equals : cp.trim();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(QFilterNest.AND, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(QFilterNest.OR, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * 嵌套条件；includeChildren 为 true 时连同嵌套条件自己的嵌套条件一并按顺序列出。
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /**
     * 把只以 and 连接的条件拆成各自独立的条件（含 or 时整体返回自身）。
     */
    public List<QFilter> recombine() {
        List<QFilter> parts = new ArrayList<>();
        for (QFilterNest nest : nests) {
            if (!nest.isAnd()) {
                parts.add(this);
                return parts;
            }
        }
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest nest : nests) {
            parts.addAll(nest.getFilter().recombine());
        }
        return parts;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!QCP.is_null.equalsIgnoreCase(cp) && !QCP.is_notnull.equalsIgnoreCase(cp)) {
            sb.append(' ').append(text(value));
        }
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest);
        }
        return sb.toString();
    }

    private static String text(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (Object item : Values.toList(value)) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(text(item));
            }
            return sb.append(')').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + Values.format((Date) value) + "'";
        }
        return "'" + Values.toStr(value) + "'";
    }

    /**
     * 替身：嵌套条件：连接方式（AND/OR）与被连接的条件。
     */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        public static final String AND = "AND";
        public static final String OR = "OR";

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public boolean isAnd() {
            return AND.equalsIgnoreCase(op);
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
