package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.engine.Table;

/**
 * Stand-in for the host platform's DataSetX engine: a grouping of a DataSetX by key fields (also
 * what {@link DataSetX#partitionByHash} returns: one partition per key). An aggregate gives keys +
 * aggregates only; the DataSetX it returns remembers this grouping so that its own
 * sum/max add another aggregate to the same grouping.
 */
public class Grouper {

    private final Table source;
    private final String[] keys;

    Grouper(Table source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public DataSetX sum(String field) {
        return aggregate(new ArrayList<>(), new Table.Agg(true, field, null));
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(new ArrayList<>(), new Table.Agg(true, field, alias));
    }

    public DataSetX max(String field) {
        return aggregate(new ArrayList<>(), new Table.Agg(false, field, null));
    }

    DataSetX aggregate(List<Table.Agg> before, Table.Agg next) {
        List<Table.Agg> aggs = new ArrayList<>(before);
        aggs.add(next);
        return new DataSetX(source.group(keys, aggs), this, aggs);
    }

    /** One reduce call per key group; the result has the function's result RowMeta. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        fn.sourceRowMeta = source.meta;
        List<Object[]> out = new ArrayList<>();
        kd.bos.algo.RowMeta meta = fn.getResultRowMeta();
        for (List<Object[]> group : source.groups(keys).values()) {
            List<RowX> rows = new ArrayList<>(group.size());
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            fn.reduce(rows, row -> out.add(row.values().clone()));
        }
        return new DataSetX(new Table(meta, out));
    }
}
