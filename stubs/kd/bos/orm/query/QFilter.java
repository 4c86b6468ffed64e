package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's ORM filter: one condition (property, compare operator, value)
 * followed by nests, each "and" or "or" another filter. A filter is read left to right:
 * ((condition op1 nest1) op2 nest2) ..., each nest taken as a whole. {@code and}/{@code or} add a
 * nest to this filter and return it. The query service evaluates filters against the store.
 * A property that is a number literal (QFilter.of("1=0")) is that constant.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPR = Pattern.compile("^\\s*(\\S+?)\\s*(==|=|!=|<>|>=|<=|>|<)\\s*(.+?)\\s*$");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** One nest: the operator ("and"/"or") and the nested filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** A filter from a simple expression "a op b" ("1=0"); each "?" takes the next parameter. */
    public static QFilter of(String expr, Object... params) {
        Matcher m = EXPR.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expr);
        }
        String rhs = m.group(3);
        Object value;
        if ("?".equals(rhs)) {
            value = params.length > 0 ? params[0] : null;
        } else if (rhs.startsWith("'") && rhs.endsWith("'") && rhs.length() >= 2) {
            value = rhs.substring(1, rhs.length() - 1);
        } else if (rhs.matches("-?\\d+")) {
            value = Long.valueOf(rhs);
        } else if (rhs.matches("-?\\d*\\.\\d+")) {
            value = new BigDecimal(rhs);
        } else {
            value = rhs;
        }
        return new QFilter(m.group(1), m.group(2), value);
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("and", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("or", other));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /** The value of this filter's own condition. */
    public Object getValue() {
        return value;
    }

    /** The nests in the order they were added. */
    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    /** The value of an "in" filter as a list (collection, array, primitive array or single value). */
    public static List<Object> valueList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        if (cp != null && (cp.trim().equalsIgnoreCase("in") || cp.trim().equalsIgnoreCase("not in"))) {
            List<String> items = new ArrayList<>();
            for (Object o : valueList(value)) {
                items.add(text(o));
            }
            sb.append('(').append(String.join(", ", items)).append(')');
        } else {
            sb.append(text(value));
        }
        boolean hasOr = false;
        for (QFilterNest n : nests) {
            if ("and".equals(n.op) && hasOr) {
                sb.insert(0, '(').append(')');
                hasOr = false;
            }
            hasOr |= "or".equals(n.op);
            String inner = n.filter.toString();
            sb.append(' ').append(n.op).append(' ');
            sb.append(n.filter.nests.isEmpty() ? inner : "(" + inner + ")");
        }
        return sb.toString();
    }

    private static String text(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof String || o instanceof Character) {
            return "'" + o + "'";
        }
        if (o instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd").format((Date) o) + "'";
        }
        if (o instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) o).getPkValue());
        }
        if (o instanceof Store.Ref) {
            return String.valueOf(((Store.Ref) o).getId());
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        return o.toString();
    }
}
