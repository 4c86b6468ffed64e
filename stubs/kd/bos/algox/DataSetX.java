package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.engine.Table;

/**
 * Stand-in for the host platform's DataSetX engine: an in-memory set of rows, read as often as
 * wanted. Every operation returns a new DataSetX. Filter and select take the same expressions as
 * DataSet; {@link #toDataSet()} turns it back into a DataSet.
 */
public class DataSetX {

    private final Table table;
    private final Grouper grouper;
    private final List<Table.Agg> aggs;

    DataSetX(Table table) {
        this(table, null, Collections.emptyList());
    }

    DataSetX(Table table, Grouper grouper, List<Table.Agg> aggs) {
        this.table = table;
        this.grouper = grouper;
        this.aggs = aggs;
    }

    public RowMeta getRowMeta() {
        return table.meta;
    }

    /** The rows as a DataSet (for the host's report output). */
    public DataSet toDataSet() {
        return table.toDataSet();
    }

    /** Runs fn on a copy of each row; fn.sourceRowMeta is this meta; a null result drops the row. */
    public DataSetX map(MapFunction fn) {
        fn.sourceRowMeta = table.meta;
        RowMeta meta = fn.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(table.rows.size());
        for (Object[] r : table.rows) {
            RowX row = fn.map(new RowX(r.clone()));
            if (row != null) {
                out.add(row.values().clone());
            }
        }
        return new DataSetX(new Table(meta, out));
    }

    public DataSetX filter(String expr) {
        return new DataSetX(table.filter(expr));
    }

    public DataSetX select(String[] fields) {
        return new DataSetX(table.select(fields));
    }

    /** Drops the named columns; names not present are ignored. */
    public DataSetX removeFields(String... fields) {
        return new DataSetX(table.removeFields(fields));
    }

    /** Adds constant columns; a column of the same name is replaced in place. */
    public DataSetX addFields(Field[] fields, Object[] constValues) {
        return new DataSetX(table.addFields(fields, constValues));
    }

    /** Items "f", "f asc" or "f desc". */
    public DataSetX orderBy(String[] items) {
        return new DataSetX(table.orderBy(items));
    }

    /** Drops rows repeating the listed fields; keeps all columns. */
    public DataSetX distinct(String[] fields) {
        return new DataSetX(table.distinct(fields));
    }

    /** UNION ALL by position; keeps this meta. */
    public DataSetX union(DataSetX other) {
        return new DataSetX(table.union(Arrays.asList(other.table)));
    }

    public Grouper groupBy(String[] keys) {
        return new Grouper(table, keys);
    }

    /** Rows of each key together; reduceGroup calls the function once per key. */
    public Grouper partitionByHash(String... fields) {
        return new Grouper(table, fields);
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(table, right.table, JoinType.INNER);
    }

    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(table, right.table, JoinType.LEFT);
    }

    /** On the result of a Grouper aggregate: one more sum in the same grouping. */
    public DataSetX sum(String field) {
        return grouped().aggregate(aggs, new Table.Agg(true, field, null));
    }

    public DataSetX sum(String field, String alias) {
        return grouped().aggregate(aggs, new Table.Agg(true, field, alias));
    }

    /** On the result of a Grouper aggregate: one more max in the same grouping. */
    public DataSetX max(String field) {
        return grouped().aggregate(aggs, new Table.Agg(false, field, null));
    }

    private Grouper grouped() {
        if (grouper == null) {
            throw new IllegalStateException("sum/max on a DataSetX needs the result of a Grouper aggregate");
        }
        return grouper;
    }

    @Override
    public String toString() {
        return "DataSetX[" + table.meta + "] " + table.rows.size() + " rows";
    }
}
