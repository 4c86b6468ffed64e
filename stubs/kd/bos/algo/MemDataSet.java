/*
 * Keeps a Table and a read cursor. Each transform builds a new MemDataSet from the unread rows.
 * groupBy and join take their snapshot when called, gather aggregates, keys and select lists in
 * builder objects, and compute the result only in finish().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.engine.Table;

/**
 * Stand-in for the host platform's DataSet engine: the in-memory {@link DataSet}. It holds a
 * {@link Table} and a read position moved by {@code next()}; every other operation works on the rows
 * from that position on without moving it.
 */
class MemDataSet implements DataSet {

    private final Table table;
    private int pos;

    MemDataSet(Table table) {
        this.table = table;
    }

    /** The rows not consumed yet. */
    private Table rest() {
        return pos == 0 ? table : new Table(table.meta, table.rows.subList(pos, table.rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return pos >= table.rows.size();
    }

    @Override
    public RowMeta getRowMeta() {
        return table.meta;
    }

    @Override
    public DataSet select(String exprList) {
        return select(new String[] {exprList});
    }

    @Override
    public DataSet select(String[] exprs) {
        return new MemDataSet(rest().select(exprs));
    }

    @Override
    public DataSet filter(String expr) {
        return new MemDataSet(rest().filter(expr));
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return new MemDataSet(rest().orderBy(fields));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<Table.Agg> aggs = new ArrayList<>();
        Table source = rest();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                aggs.add(new Table.Agg(true, field, null));
                return this;
            }

            @Override
            public GroupbyDataSet max(String field) {
                aggs.add(new Table.Agg(false, field, null));
                return this;
            }

            @Override
            public DataSet finish() {
                return new MemDataSet(source.group(fields, aggs));
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        Table left = rest();
        Table other = Table.of(right);
        List<String[]> on = new ArrayList<>();
        return new JoinDataSet() {
            private String[] leftItems;
            private String[] rightItems;

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[] {leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftExprs, String[] rightExprs) {
                leftItems = leftExprs;
                rightItems = rightExprs;
                return this;
            }

            @Override
            public JoinDataSet select(String[] exprs) {
                return select(exprs, null);
            }

            @Override
            public DataSet finish() {
                return new MemDataSet(left.join(other, type, on, leftItems, rightItems));
            }
        };
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Table> list = new ArrayList<>();
        for (DataSet o : others) {
            list.add(Table.of(o));
        }
        return new MemDataSet(rest().union(list));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(rest());
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return new MemDataSet(rest().addField(expr, alias));
    }

    @Override
    public DataSet distinct() {
        return new MemDataSet(rest().distinct(null));
    }

    @Override
    public void close() {
        pos = table.rows.size();
    }

    @Override
    public boolean hasNext() {
        return pos < table.rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(table.meta, table.rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rest().rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(table.meta, it.next());
            }
        };
    }

    @Override
    public String toString() {
        return "DataSet[" + table.meta + "] " + (table.rows.size() - pos) + " rows";
    }
}
