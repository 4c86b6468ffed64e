package kd.bos.algo.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's DataSet engines: the in-memory rows (Object[] in column order)
 * and their RowMeta that both DataSet (algo) and DataSetX (algox) wrap. Every operation returns a
 * new table and leaves this one as it is; the row arrays are never changed once stored.
 */
public final class Table {

    /** One aggregate of a grouping: sum or max of a field, output under a name. */
    public static final class Agg {
        final boolean sum;
        final String field;
        final String alias;

        public Agg(boolean sum, String field, String alias) {
            this.sum = sum;
            this.field = field;
            this.alias = alias;
        }
    }

    public final RowMeta meta;
    public final List<Object[]> rows;

    public Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows a DataSet still holds, read from a copy so the DataSet stays as it is. */
    public static Table of(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        DataSet copy = ds.copy();
        int n = meta.getFieldCount();
        while (copy.hasNext()) {
            Row r = copy.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        return new Table(meta, rows);
    }

    public DataSet toDataSet() {
        return Algo.create("table").createDataSet(rows.iterator(), meta);
    }

    /** Resolves names against one meta. */
    public static Expr.Scope scope(RowMeta meta) {
        return new Expr.Scope() {
            @Override
            public int indexOf(String name) {
                return meta.getFieldIndex(name, false);
            }

            @Override
            public String nameAt(int index) {
                return meta.getField(index).getName();
            }

            @Override
            public DataType typeAt(int index) {
                return meta.getField(index).getDataType();
            }
        };
    }

    /** Resolves names against two metas laid side by side; the first one given is searched first. */
    private static Expr.Scope joinScope(RowMeta left, RowMeta right, boolean rightFirst) {
        int offset = left.getFieldCount();
        return new Expr.Scope() {
            @Override
            public int indexOf(String name) {
                int l = left.getFieldIndex(name, false);
                int r = right.getFieldIndex(name, false);
                if (rightFirst) {
                    return r >= 0 ? r + offset : l;
                }
                return l >= 0 ? l : (r >= 0 ? r + offset : -1);
            }

            @Override
            public String nameAt(int index) {
                return field(index).getName();
            }

            @Override
            public DataType typeAt(int index) {
                return field(index).getDataType();
            }

            private Field field(int index) {
                return index < offset ? left.getField(index) : right.getField(index - offset);
            }
        };
    }

    private int index(String name) {
        return meta.getFieldIndex(name.trim());
    }

    private Table with(List<Field> fields, List<Object[]> newRows) {
        return new Table(new RowMeta(fields.toArray(new Field[0])), newRows);
    }

    // ------------------------------------------------------------------ operations

    public Table select(String[] items) {
        return project(Expr.parseItems(items, scope(meta)), rows);
    }

    /** Evaluates items on each row; a computed column without a static type takes its first value's. */
    private static Table project(List<Expr.Item> items, List<Object[]> source) {
        List<Object[]> out = new ArrayList<>(source.size());
        for (Object[] r : source) {
            Object[] v = new Object[items.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = items.get(i).expr.eval(r);
            }
            out.add(v);
        }
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Expr.Item it = items.get(i);
            DataType t = it.expr.type();
            if (t == null) {
                t = DataType.StringType;
                for (Object[] v : out) {
                    if (v[i] != null) {
                        t = Values.typeOf(v[i]);
                        break;
                    }
                }
            }
            fields.add(new Field(it.name, t));
        }
        return new Table(new RowMeta(fields.toArray(new Field[0])), out);
    }

    public Table filter(String expr) {
        Expr e = Expr.parse(expr, scope(meta));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (Expr.truth(e.eval(r))) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    /** Items "f", "f asc" or "f desc"; numbers numerically, nulls first (last when desc); stable. */
    public Table orderBy(String[] items) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int i = index(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[i], b[i]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return new Table(meta, out);
    }

    private static List<Object> key(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(Values.key(r[i]));
        }
        return k;
    }

    private int[] indexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = index(names[i]);
        }
        return idx;
    }

    /** The rows of each distinct key of the named fields, in order of first appearance. */
    public Map<List<Object>, List<Object[]>> groups(String[] keys) {
        int[] idx = indexes(keys);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            groups.computeIfAbsent(key(r, idx), k -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    /**
     * Groups by the keys (null equals null; numbers by value): columns = the keys in the given order,
     * then the aggregates in order. Sum skips nulls (none → 0): Long when every value is a whole-number
     * class, else BigDecimal. Max keeps the largest value. No aggregate = distinct on the keys.
     */
    public Table group(String[] keys, List<Agg> aggs) {
        int[] idx = indexes(keys);
        int[] aggIdx = new int[aggs.size()];
        boolean[] integral = new boolean[aggs.size()];
        for (int a = 0; a < aggs.size(); a++) {
            aggIdx[a] = index(aggs.get(a).field);
            DataType t = meta.getField(aggIdx[a]).getDataType();
            integral[a] = t == DataType.LongType || t == DataType.IntegerType;
        }
        for (Object[] r : rows) {
            for (int a = 0; a < aggs.size(); a++) {
                Object v = r[aggIdx[a]];
                if (v != null && !(v instanceof Long || v instanceof Integer || v instanceof Short)) {
                    integral[a] = false;
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups(keys).values()) {
            Object[] first = group.get(0);
            Object[] v = new Object[idx.length + aggs.size()];
            for (int i = 0; i < idx.length; i++) {
                v[i] = first[idx[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                int col = aggIdx[a];
                if (aggs.get(a).sum) {
                    BigDecimal s = BigDecimal.ZERO;
                    for (Object[] r : group) {
                        if (r[col] != null) {
                            s = s.add(Values.toDecimal(r[col]));
                        }
                    }
                    v[idx.length + a] = integral[a] && aggs.get(a).sum ? (Object) s.longValue() : s;
                } else {
                    Object m = null;
                    for (Object[] r : group) {
                        if (r[col] != null && (m == null || Values.compare(r[col], m) > 0)) {
                            m = r[col];
                        }
                    }
                    v[idx.length + a] = m;
                }
            }
            out.add(v);
        }
        List<Field> fields = new ArrayList<>();
        for (int i : idx) {
            fields.add(meta.getField(i));
        }
        for (int a = 0; a < aggs.size(); a++) {
            Agg agg = aggs.get(a);
            String name = agg.alias != null ? agg.alias : meta.getField(aggIdx[a]).getName();
            DataType t = agg.sum ? (integral[a] ? DataType.LongType : DataType.BigDecimalType)
                    : meta.getField(aggIdx[a]).getDataType();
            fields.add(new Field(name, t));
        }
        return with(fields, out);
    }

    /**
     * Joins on pairs of (left field, right field), null matching null and numbers by value. The output
     * items are evaluated on the left row followed by the right row; names in the left list are looked
     * up on the left first, in the right list on the right first. A missing side is all nulls.
     * With rightItems null, leftItems is one list looked up left first.
     */
    public Table join(Table right, JoinType type, List<String[]> on, String[] leftItems, String[] rightItems) {
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int k = 0; k < on.size(); k++) {
            li[k] = index(on.get(k)[0]);
            ri[k] = right.index(on.get(k)[1]);
        }
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int j = 0; j < right.rows.size(); j++) {
            index.computeIfAbsent(key(right.rows.get(j), ri), k -> new ArrayList<>()).add(j);
        }
        int nl = meta.getFieldCount();
        int nr = right.meta.getFieldCount();
        List<Object[]> combined = new ArrayList<>();
        boolean[] matched = new boolean[right.rows.size()];
        for (Object[] l : rows) {
            List<Integer> hits = index.get(key(l, li));
            if (hits != null) {
                for (int j : hits) {
                    matched[j] = true;
                    combined.add(concat(l, right.rows.get(j), nl, nr));
                }
            } else if (type == JoinType.LEFT) {
                combined.add(concat(l, null, nl, nr));
            }
        }
        if (type == JoinType.RIGHT) {
            for (int j = 0; j < matched.length; j++) {
                if (!matched[j]) {
                    combined.add(concat(null, right.rows.get(j), nl, nr));
                }
            }
        }
        List<Expr.Item> items = new ArrayList<>(Expr.parseItems(leftItems, joinScope(meta, right.meta, false)));
        if (rightItems != null) {
            items.addAll(Expr.parseItems(rightItems, joinScope(meta, right.meta, true)));
        }
        return project(items, combined);
    }

    private static Object[] concat(Object[] l, Object[] r, int nl, int nr) {
        Object[] v = new Object[nl + nr];
        if (l != null) {
            System.arraycopy(l, 0, v, 0, nl);
        }
        if (r != null) {
            System.arraycopy(r, 0, v, nl, nr);
        }
        return v;
    }

    /** UNION ALL by position; keeps this meta (other rows cut or padded to its width). */
    public Table union(List<Table> others) {
        List<Object[]> out = new ArrayList<>(rows);
        int n = meta.getFieldCount();
        for (Table t : others) {
            for (Object[] r : t.rows) {
                out.add(r.length == n ? r : Arrays.copyOf(r, n));
            }
        }
        return new Table(meta, out);
    }

    /** Drops rows repeating the named fields (all fields when null); keeps every column. */
    public Table distinct(String[] fields) {
        int[] idx = fields == null ? null : indexes(fields);
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            List<Object> k = idx == null ? key(r, allIndexes()) : key(r, idx);
            if (seen.add(k)) {
                out.add(r);
            }
        }
        return new Table(meta, out);
    }

    private int[] allIndexes() {
        int[] idx = new int[meta.getFieldCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        return idx;
    }

    /** Adds a computed column; a column of the same name is replaced in place. */
    public Table addField(String expr, String alias) {
        Expr e = Expr.parse(expr, scope(meta));
        Object[] values = new Object[rows.size()];
        DataType t = e.type();
        for (int i = 0; i < values.length; i++) {
            values[i] = e.eval(rows.get(i));
            if (t == null && values[i] != null) {
                t = Values.typeOf(values[i]);
            }
        }
        return addColumns(new Field[] {new Field(alias, t == null ? DataType.StringType : t)},
                (row, c) -> values[row]);
    }

    /** Adds constant columns; a column of the same name is replaced in place. */
    public Table addFields(Field[] fields, Object[] constants) {
        return addColumns(fields, (row, c) -> constants[c]);
    }

    private interface Cell {
        Object value(int row, int column);
    }

    private Table addColumns(Field[] added, Cell cell) {
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        int[] pos = new int[added.length];
        for (int c = 0; c < added.length; c++) {
            int at = -1;
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).getName().equalsIgnoreCase(added[c].getName())) {
                    at = i;
                }
            }
            if (at < 0) {
                at = fields.size();
                fields.add(added[c]);
            } else {
                fields.set(at, added[c]);
            }
            pos[c] = at;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] v = Arrays.copyOf(rows.get(r), fields.size());
            for (int c = 0; c < added.length; c++) {
                v[pos[c]] = cell.value(r, c);
            }
            out.add(v);
        }
        return with(fields, out);
    }

    /** Drops the named columns; names not present are ignored. */
    public Table removeFields(String... names) {
        Set<String> drop = new HashSet<>();
        for (String n : names) {
            drop.add(n.trim().toLowerCase(Locale.ROOT));
        }
        List<Integer> keep = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!drop.contains(meta.getField(i).getName().toLowerCase(Locale.ROOT))) {
                keep.add(i);
                fields.add(meta.getField(i));
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = new Object[keep.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r[keep.get(i)];
            }
            out.add(v);
        }
        return with(fields, out);
    }

    /** The same rows under another meta, column by column; numbers converted to the new types. */
    public Table rename(RowMeta newMeta) {
        int n = newMeta.getFieldCount();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] v = Arrays.copyOf(r, n);
            for (int i = 0; i < n; i++) {
                v[i] = Values.coerce(v[i], newMeta.getField(i).getDataType());
            }
            out.add(v);
        }
        return new Table(newMeta, out);
    }
}
