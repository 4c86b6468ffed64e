package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform's DataSet engine: a set of rows with a {@link RowMeta}. Transforms
 * (select, filter, orderBy, groupBy, joins, union, addField, distinct, copy) return a new DataSet and
 * do not consume this one; only {@code hasNext/next} consume. {@code iterator()} (and for-each)
 * reads the rows not yet consumed without consuming them.
 */
public interface DataSet extends Iterator<Row>, Iterable<Row> {

    boolean isEmpty();

    RowMeta getRowMeta();

    /** Comma-separated items: expression with optional alias ("expr as a" or "expr a"). */
    DataSet select(String exprList);

    DataSet select(String[] exprs);

    DataSet filter(String expr);

    /** Ascending by each field ("f desc" descending); numbers compare numerically. */
    DataSet orderBy(String[] fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    /** UNION ALL by position; the result keeps this DataSet's RowMeta. */
    DataSet union(DataSet... others);

    DataSet copy();

    /** Adds a computed column (replaces a column of that name). */
    DataSet addField(String expr, String alias);

    DataSet distinct();

    /** Releases the rows: the set reads as empty afterwards. */
    void close();

    @Override
    Iterator<Row> iterator();
}
