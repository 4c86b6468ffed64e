/*
 * Answers queries from the in-memory Store rather than a database: items parses the select list
 * into keyed expression trees, and run evaluates them. For each header row, run gathers every
 * entry path named by the select list, the order by or the filters, and builds one binding per
 * combination of rows across those entries. It tests each binding against the filters, keeps one
 * binding per distinct set of select-entry row indexes, evaluates the items, then sorts using
 * either a selected item's value or a separately parsed order expression. Resolved paths and "in"
 * value sets are cached on the instance, keyed by path text and by filter identity.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's ORM engine: runs one query (entity, select list, filters, order
 * by) over the in-memory {@link Store}.
 * <p>
 * Select items: paths ({@code org}, {@code org.id}, {@code material.group.number}, entry and sub-entry
 * paths {@code entryentity.x}, a sub-entry by its own name {@code entrycost.x}), literals ('x', 1,
 * 1L, 1.0), {@code concat(a, b, ...)}, {@code case when c then a [when ...] [else b] end}, with
 * comparisons {@code = == != <> > < >= <=}, {@code is [not] null}, and, or, not. An item is keyed by
 * its alias ({@code x a}, {@code x as a}, {@code x AS a}) or else by its full text. A reference yields
 * the referenced id (Long); an unset value yields the type's default (reference, long: 0L; int: 0;
 * text: ""; decimal: 0; boolean: false; date and undeclared fields: null).
 * <p>
 * Rows: one per header, or one per entry row (left join: a header without entry rows gives one row)
 * when the select names entry fields. Filters on entries not named by the select make the header
 * pass when some entry row passes (all conditions on the same entry row). Filters are ANDed.
 */
final class OrmQuery {

    private static final List<String> PLAIN = List.of("text", "long", "int", "decimal", "boolean", "date");
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /** One select item: its key and expression. */
    static final class Item {
        final String key;
        final Node expr;

        Item(String key, Node expr) {
            this.key = key;
            this.expr = expr;
        }
    }

    private final String entity;
    private final Store.EntityMeta meta;
    private final Map<String, Path> paths = new HashMap<>();
    private final Map<QFilter, Set<String>> inSets = new IdentityHashMap<>();

    OrmQuery(String entity) {
        this.entity = entity;
        this.meta = Store.meta(entity);
    }

    // ------------------------------------------------------------------ running

    /** The result rows' items. */
    List<Item> items(String select) {
        List<Item> items = new ArrayList<>();
        for (String raw : splitTop(select == null ? "" : select, ',')) {
            String text = raw.trim();
            if (text.isEmpty()) {
                continue;
            }
            List<String> words = splitWords(text);
            String key = text;
            String expr = text;
            int n = words.size();
            if (n >= 3 && words.get(n - 2).equalsIgnoreCase("as") && IDENT.matcher(words.get(n - 1)).matches()) {
                key = words.get(n - 1);
                expr = text.substring(0, text.lastIndexOf(words.get(n - 2), text.length() - key.length() - 1)).trim();
            } else if (n >= 2 && IDENT.matcher(words.get(n - 1)).matches()
                    && !isKeyword(words.get(n - 1)) && !isOperatorWord(words.get(n - 2))) {
                key = words.get(n - 1);
                expr = text.substring(0, text.length() - key.length()).trim();
            }
            items.add(new Item(key, new Parser(expr).parseAll()));
        }
        return items;
    }

    /** Runs the query: the rows as value arrays in item order. */
    List<Object[]> run(List<Item> items, QFilter[] filters, String orderBy) {
        List<Node> selectNodes = new ArrayList<>();
        for (Item it : items) {
            selectNodes.add(it.expr);
        }
        List<String[]> orders = new ArrayList<>();
        List<Node> orderNodes = new ArrayList<>();
        if (orderBy != null) {
            for (String o : splitTop(orderBy, ',')) {
                List<String> w = splitWords(o.trim());
                if (w.isEmpty()) {
                    continue;
                }
                boolean desc = w.size() > 1 && w.get(w.size() - 1).equalsIgnoreCase("desc");
                boolean dir = w.size() > 1 && (desc || w.get(w.size() - 1).equalsIgnoreCase("asc"));
                String expr = dir ? o.trim().substring(0, o.trim().length() - w.get(w.size() - 1).length()).trim()
                        : o.trim();
                orders.add(new String[] {expr, desc ? "desc" : "asc"});
            }
        }
        for (String[] o : orders) {
            int idx = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).key.equals(o[0])) {
                    idx = i;
                }
            }
            orderNodes.add(idx >= 0 ? null : new Parser(o[0]).parseAll());
        }
        Set<String> selectEntries = new LinkedHashSet<>();
        for (Node n : selectNodes) {
            n.entries(selectEntries);
        }
        addPrefixes(selectEntries);
        Set<String> allEntries = new LinkedHashSet<>(selectEntries);
        for (Node n : orderNodes) {
            if (n != null) {
                n.entries(allEntries);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    filterEntries(f, allEntries);
                }
            }
        }
        addPrefixes(allEntries);
        List<String> ordered = new ArrayList<>(allEntries);
        ordered.sort(Comparator.comparingInt(s -> s.split("\\.").length));

        List<Object[]> rows = new ArrayList<>();
        List<Object[]> sortKeys = new ArrayList<>();
        List<DynamicObject> headers = Store.rows(entity);
        for (int h = 0; h < headers.size(); h++) {
            Set<String> seen = new HashSet<>();
            for (Binding b : bindings(headers.get(h), ordered)) {
                if (!test(filters, b)) {
                    continue;
                }
                StringBuilder key = new StringBuilder();
                for (String e : selectEntries) {
                    key.append(b.index.get(e)).append('|');
                }
                if (!seen.add(key.toString())) {
                    continue;
                }
                Object[] row = new Object[items.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = selectNodes.get(i).value(b);
                }
                Object[] sk = new Object[orders.size()];
                for (int i = 0; i < sk.length; i++) {
                    Node n = orderNodes.get(i);
                    sk[i] = n == null ? row[indexOf(items, orders.get(i)[0])] : n.value(b);
                }
                rows.add(row);
                sortKeys.add(sk);
            }
        }
        if (!orders.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                idx.add(i);
            }
            idx.sort((x, y) -> {
                for (int i = 0; i < orders.size(); i++) {
                    int c = sortCompare(sortKeys.get(x)[i], sortKeys.get(y)[i]);
                    if (c != 0) {
                        return "desc".equals(orders.get(i)[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (int i : idx) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        return rows;
    }

    /** True when some combination of the header's entry rows passes all filters. */
    boolean matches(DynamicObject header, QFilter[] filters) {
        Set<String> entries = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    filterEntries(f, entries);
                }
            }
        }
        addPrefixes(entries);
        List<String> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingInt(s -> s.split("\\.").length));
        for (Binding b : bindings(header, ordered)) {
            if (test(filters, b)) {
                return true;
            }
        }
        return false;
    }

    /** The ORM type of each item ("text", "long", "int", "decimal", "boolean", "date", or null). */
    static String plainType(Node n) {
        String t = n.type();
        if (t == null) {
            return null;
        }
        return PLAIN.contains(t) ? t : "long";
    }

    private static int indexOf(List<Item> items, String key) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private static void addPrefixes(Set<String> entries) {
        for (String e : new ArrayList<>(entries)) {
            int dot = e.indexOf('.');
            while (dot > 0) {
                entries.add(e.substring(0, dot));
                dot = e.indexOf('.', dot + 1);
            }
        }
    }

    private void filterEntries(QFilter f, Set<String> out) {
        Path p = literal(f.getProperty()) == null ? path(f.getProperty()) : null;
        if (p != null && p.entry != null) {
            out.add(p.entry);
        }
        for (QFilter.QFilterNest n : f.getNests(true)) {
            filterEntries(n.getFilter(), out);
        }
    }

    // ------------------------------------------------------------------ bindings

    /** A header row with one chosen row (or none) of each entry path involved. */
    static final class Binding {
        final DynamicObject header;
        final Map<String, DynamicObject> rows = new HashMap<>();
        final Map<String, Integer> index = new HashMap<>();

        Binding(DynamicObject header) {
            this.header = header;
        }

        Binding with(String entry, DynamicObject row, int i) {
            Binding b = new Binding(header);
            b.rows.putAll(rows);
            b.index.putAll(index);
            b.rows.put(entry, row);
            b.index.put(entry, i);
            return b;
        }
    }

    private static List<Binding> bindings(DynamicObject header, List<String> entries) {
        List<Binding> list = new ArrayList<>();
        list.add(new Binding(header));
        for (String e : entries) {
            int dot = e.lastIndexOf('.');
            String parentPath = dot < 0 ? null : e.substring(0, dot);
            String name = e.substring(dot + 1);
            List<Binding> next = new ArrayList<>();
            for (Binding b : list) {
                DynamicObject parent = parentPath == null ? b.header : b.rows.get(parentPath);
                Object coll = parent == null ? null : parent.getValues().get(name);
                if (coll instanceof DynamicObjectCollection && !((DynamicObjectCollection) coll).isEmpty()) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) coll;
                    for (int i = 0; i < rows.size(); i++) {
                        next.add(b.with(e, rows.get(i), i));
                    }
                } else {
                    next.add(b.with(e, null, -1));
                }
            }
            list = next;
        }
        return list;
    }

    // ------------------------------------------------------------------ paths

    /** A resolved path: the entry it starts in (null = header), the field steps and their types. */
    static final class Path {
        final String entry;
        final List<String> steps = new ArrayList<>();
        final List<String> types = new ArrayList<>();

        Path(String entry) {
            this.entry = entry;
        }

        String type() {
            return types.isEmpty() ? null : types.get(types.size() - 1);
        }
    }

    Path path(String text) {
        return paths.computeIfAbsent(text, this::resolve);
    }

    private Path resolve(String text) {
        String[] seg = text.trim().split("\\.");
        Store.EntityMeta cur = meta;
        String entry = null;
        int i = 0;
        while (cur != null && i < seg.length - 1 && !cur.getFields().containsKey(seg[i])) {
            List<String> chain = entryChain(cur, seg[i]);
            if (chain == null) {
                break;
            }
            for (String c : chain) {
                entry = entry == null ? c : entry + "." + c;
                cur = cur.getEntries().get(c);
            }
            i++;
        }
        Path p = new Path(entry);
        Store.EntityMeta m = cur;
        while (i < seg.length) {
            int j = seg.length;
            while (j > i && (m == null || !m.getFields().containsKey(String.join(".", List.of(seg).subList(i, j))))) {
                j--;
            }
            String name;
            String type;
            if (j == i) {
                name = seg[i];
                type = "id".equals(name) ? "long" : null;
                j = i + 1;
            } else {
                name = String.join(".", List.of(seg).subList(i, j));
                type = m.getFields().get(name);
            }
            p.steps.add(name);
            p.types.add(type);
            m = type != null && !PLAIN.contains(type) ? Store.meta(type) : null;
            i = j;
        }
        return p;
    }

    /** The entry names leading from meta down to the entry called name (depth first), or null. */
    private static List<String> entryChain(Store.EntityMeta meta, String name) {
        if (meta.getEntries().containsKey(name)) {
            return new ArrayList<>(List.of(name));
        }
        for (Map.Entry<String, Store.EntityMeta> e : meta.getEntries().entrySet()) {
            List<String> sub = entryChain(e.getValue(), name);
            if (sub != null) {
                sub.add(0, e.getKey());
                return sub;
            }
        }
        return null;
    }

    /** The path's value on the binding; null when its entry row is missing, else unset → default. */
    static Object eval(Path p, Binding b) {
        DynamicObject base = p.entry == null ? b.header : b.rows.get(p.entry);
        if (base == null) {
            return null;
        }
        Object cur = base;
        for (int k = 0; k < p.steps.size(); k++) {
            String name = p.steps.get(k);
            DynamicObject o = object(cur, k == 0 ? null : p.types.get(k - 1));
            if (o == null) {
                if (!("id".equals(name) && cur instanceof Number)) {
                    cur = null;
                }
                break;
            }
            cur = o.getValues().get(name);
        }
        cur = plain(cur);
        return cur == null ? unset(p.type()) : cur;
    }

    private static DynamicObject object(Object v, String type) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).load();
        }
        if (v instanceof Number && type != null && !PLAIN.contains(type)) {
            return Store.load(type, v);
        }
        return null;
    }

    private static Object plain(Object v) {
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        return v;
    }

    /** The value an unset field of that type reads as. */
    static Object unset(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "text":
                return "";
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "date":
                return null;
            default:
                return 0L;
        }
    }

    // ------------------------------------------------------------------ filters

    private boolean test(QFilter[] filters, Binding b) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, b)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean test(QFilter f, Binding b) {
        boolean r = condition(f, b);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            boolean v = test(n.getFilter(), b);
            r = "or".equalsIgnoreCase(n.getOp()) ? r || v : r && v;
        }
        return r;
    }

    private boolean condition(QFilter f, Binding b) {
        Object lit = literal(f.getProperty());
        Object left = lit != null ? lit : eval(path(f.getProperty()), b);
        Object value = f.getValue();
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        switch (cp) {
            case "=":
            case "==":
                return eq(left, value);
            case "!=":
            case "<>":
                return left != null && !eq(left, value);
            case ">":
            case "<":
            case ">=":
            case "<=":
                Integer c = compare(left, value);
                if (c == null) {
                    return false;
                }
                return cp.equals(">") ? c > 0 : cp.equals("<") ? c < 0 : cp.equals(">=") ? c >= 0 : c <= 0;
            case "in":
                return left != null && in(f, left);
            case "not in":
                return left != null && !in(f, left);
            case "like":
                return left != null && like(left, value);
            case "not like":
                return left != null && !like(left, value);
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + f.getCP());
        }
    }

    /** The constant a filter property stands for when it is a number literal ("1" in "1=0"). */
    private static Object literal(String property) {
        if (property != null && property.trim().matches("-?\\d+")) {
            return Long.valueOf(property.trim());
        }
        return null;
    }

    private boolean in(QFilter f, Object left) {
        Set<String> set = inSets.computeIfAbsent(f, k -> {
            Set<String> s = new HashSet<>();
            for (Object o : QFilter.valueList(k.getValue())) {
                s.add(key(norm(o)));
            }
            return s;
        });
        Object v = norm(left);
        if (set.contains(key(v))) {
            return true;
        }
        if (v instanceof String) {
            BigDecimal d = number((String) v);
            return d != null && set.contains(key(d));
        }
        if (v instanceof Number) {
            return set.contains("s:" + canon(v));
        }
        return false;
    }

    private static boolean like(Object left, Object pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : String.valueOf(norm(pattern)).toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(norm(left))).matches();
    }

    // ------------------------------------------------------------------ values

    /** Comparable form: Character → String, Ref/DynamicObject → id, integers → Long, reals → BigDecimal. */
    static Object norm(Object v) {
        if (v instanceof Character || v instanceof CharSequence) {
            return v.toString();
        }
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number && !(v instanceof Long) && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private static String key(Object v) {
        if (v instanceof Number) {
            return "n:" + canon(v);
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "n:1" : "n:0";
        }
        if (v instanceof Date) {
            return "d:" + ((Date) v).getTime();
        }
        return "s:" + v;
    }

    private static String canon(Object n) {
        return new BigDecimal(n.toString()).stripTrailingZeros().toPlainString();
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal numeric(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            return number((String) v);
        }
        return null;
    }

    /** Equality with coercion: numbers across types, 1 == true, 'C' == "C", a row = its id. */
    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof String && b instanceof String) {
            return a.equals(b);
        }
        if (a instanceof Boolean && b instanceof String || a instanceof String && b instanceof Boolean) {
            String s = (a instanceof String ? a : b).toString();
            boolean bool = (Boolean) (a instanceof Boolean ? a : b);
            return bool == ("true".equalsIgnoreCase(s) || "1".equals(s));
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** Ordering with coercion, or null when the values do not compare. */
    static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = a instanceof Date ? (Date) a : a instanceof String ? Store.parseDate((String) a) : null;
            Date y = b instanceof Date ? (Date) b : b instanceof String ? Store.parseDate((String) b) : null;
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        BigDecimal x = numeric(a);
        BigDecimal y = numeric(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static int sortCompare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    // ------------------------------------------------------------------ expressions

    /** An expression of a select item or an order-by item. */
    abstract static class Node {
        abstract Object value(Binding b);

        /** ORM type of the value, or null when unknown. */
        abstract String type();

        void entries(Set<String> out) {
        }
    }

    private static final class Lit extends Node {
        final Object v;
        final String t;

        Lit(Object v, String t) {
            this.v = v;
            this.t = t;
        }

        Object value(Binding b) {
            return v;
        }

        String type() {
            return t;
        }
    }

    private static final class PathNode extends Node {
        final Path p;

        PathNode(Path p) {
            this.p = p;
        }

        Object value(Binding b) {
            Object v = eval(p, b);
            return v == null ? unset(p.type()) : v;
        }

        String type() {
            return p.type();
        }

        void entries(Set<String> out) {
            if (p.entry != null) {
                out.add(p.entry);
            }
        }
    }

    private abstract static class Multi extends Node {
        final List<Node> args;

        Multi(List<Node> args) {
            this.args = args;
        }

        void entries(Set<String> out) {
            for (Node n : args) {
                if (n != null) {
                    n.entries(out);
                }
            }
        }
    }

    private static final class Concat extends Multi {
        Concat(List<Node> args) {
            super(args);
        }

        Object value(Binding b) {
            StringBuilder sb = new StringBuilder();
            for (Node n : args) {
                Object v = n.value(b);
                sb.append(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
            }
            return sb.toString();
        }

        String type() {
            return "text";
        }
    }

    /** case: args = cond1, val1, cond2, val2, ..., else (null when absent). */
    private static final class Case extends Multi {
        Case(List<Node> args) {
            super(args);
        }

        Object value(Binding b) {
            int i = 0;
            for (; i + 1 < args.size(); i += 2) {
                if (Boolean.TRUE.equals(args.get(i).value(b))) {
                    return args.get(i + 1).value(b);
                }
            }
            Node otherwise = args.get(args.size() - 1);
            return otherwise == null ? null : otherwise.value(b);
        }

        String type() {
            for (int i = 1; i < args.size(); i += 2) {
                if (args.get(i) != null && args.get(i).type() != null) {
                    return args.get(i).type();
                }
            }
            Node otherwise = args.get(args.size() - 1);
            return otherwise == null ? null : otherwise.type();
        }
    }

    /** Comparison, and/or/not, is [not] null: op and operands. */
    private static final class Cond extends Multi {
        final String op;

        Cond(String op, List<Node> args) {
            super(args);
            this.op = op;
        }

        Object value(Binding b) {
            switch (op) {
                case "and":
                    return truth(args.get(0), b) && truth(args.get(1), b);
                case "or":
                    return truth(args.get(0), b) || truth(args.get(1), b);
                case "not":
                    return !truth(args.get(0), b);
                case "isnull":
                    return args.get(0).value(b) == null;
                case "isnotnull":
                    return args.get(0).value(b) != null;
                default:
                    Object l = args.get(0).value(b);
                    Object r = args.get(1).value(b);
                    if (op.equals("=") || op.equals("==")) {
                        return eq(l, r);
                    }
                    if (op.equals("!=") || op.equals("<>")) {
                        return l != null && r != null && !eq(l, r);
                    }
                    Integer c = compare(l, r);
                    if (c == null) {
                        return false;
                    }
                    return op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : c <= 0;
            }
        }

        private static boolean truth(Node n, Binding b) {
            return Boolean.TRUE.equals(n.value(b));
        }

        String type() {
            return "boolean";
        }
    }

    private static boolean isKeyword(String w) {
        return List.of("end", "null", "and", "or", "not", "is", "then", "else", "when", "case", "as")
                .contains(w.toLowerCase());
    }

    private static boolean isOperatorWord(String w) {
        String l = w.toLowerCase();
        return isKeyword(l) && !l.equals("end") && !l.equals("null") || l.matches(".*[=<>+\\-*/,(]$");
    }

    /** Splits at the separator outside quotes and parentheses. */
    static List<String> splitTop(String s, char sep) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == sep) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** The whitespace-separated words outside quotes and parentheses. */
    private static List<String> splitWords(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            }
            if (!quote && depth == 0 && Character.isWhitespace(c)) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }

    /** Recursive-descent parser of one expression. */
    private final class Parser {
        private final List<String> toks = new ArrayList<>();
        private int pos;
        private final String text;

        Parser(String text) {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder("'");
                    while (j < text.length()) {
                        if (text.charAt(j) == '\'') {
                            if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(text.charAt(j++));
                    }
                    toks.add(sb.toString());
                    i = j + 1;
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
                    int j = i;
                    while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                            || text.charAt(j) == '.')) {
                        j++;
                    }
                    toks.add(text.substring(i, j));
                    i = j;
                } else if (i + 1 < text.length()
                        && List.of("==", "!=", "<>", ">=", "<=").contains(text.substring(i, i + 2))) {
                    toks.add(text.substring(i, i + 2));
                    i += 2;
                } else {
                    toks.add(String.valueOf(c));
                    i++;
                }
            }
        }

        Node parseAll() {
            Node n = or();
            if (pos != toks.size()) {
                throw new IllegalArgumentException("cannot read ORM expression: " + text);
            }
            return n;
        }

        private String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        private boolean accept(String t) {
            if (peek().equalsIgnoreCase(t) && !peek().startsWith("'")) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException("expected " + t + " in ORM expression: " + text);
            }
        }

        private Node or() {
            Node n = and();
            while (accept("or")) {
                n = new Cond("or", List.of(n, and()));
            }
            return n;
        }

        private Node and() {
            Node n = not();
            while (accept("and")) {
                n = new Cond("and", List.of(n, not()));
            }
            return n;
        }

        private Node not() {
            if (accept("not")) {
                return new Cond("not", List.of(not()));
            }
            Node n = primary();
            String op = peek();
            if (List.of("=", "==", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
                pos++;
                return new Cond(op, List.of(n, primary()));
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new Cond(neg ? "isnotnull" : "isnull", List.of(n));
            }
            return n;
        }

        private Node primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("unexpected end of ORM expression: " + text);
            }
            pos++;
            if (t.startsWith("'")) {
                return new Lit(t.substring(1), "text");
            }
            if (t.equals("(")) {
                Node n = or();
                expect(")");
                return n;
            }
            if (t.equals("-") && Character.isDigit(peek().isEmpty() ? ' ' : peek().charAt(0))) {
                Lit l = (Lit) primary();
                return new Lit(l.v instanceof BigDecimal ? ((BigDecimal) l.v).negate()
                        : l.v instanceof Long ? -(Long) l.v : -(Integer) l.v, l.t);
            }
            if (Character.isDigit(t.charAt(0))) {
                if (t.endsWith("L") || t.endsWith("l")) {
                    return new Lit(Long.valueOf(t.substring(0, t.length() - 1)), "long");
                }
                return t.contains(".") ? new Lit(new BigDecimal(t), "decimal") : new Lit(Integer.valueOf(t), "int");
            }
            if (t.equalsIgnoreCase("null")) {
                return new Lit(null, null);
            }
            if (t.equalsIgnoreCase("case")) {
                List<Node> args = new ArrayList<>();
                while (accept("when")) {
                    args.add(or());
                    expect("then");
                    args.add(or());
                }
                args.add(accept("else") ? or() : null);
                expect("end");
                return new Case(args);
            }
            if (peek().equals("(")) {
                pos++;
                List<Node> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(or());
                    } while (accept(","));
                    expect(")");
                }
                if (t.equalsIgnoreCase("concat")) {
                    return new Concat(args);
                }
                throw new IllegalArgumentException("unsupported ORM function " + t + ": " + text);
            }
            return new PathNode(path(t));
        }
    }

    /** Builds a result row object keyed by the items' keys. */
    DynamicObject toObject(List<Item> items, Object[] row) {
        DynamicObject o = new DynamicObject(entity);
        for (int i = 0; i < row.length; i++) {
            o.set(items.get(i).key, row[i]);
        }
        return o;
    }
}
