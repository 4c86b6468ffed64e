package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: a join being built by {@link DataSet#join} or
 * {@link DataSet#leftJoin}. Keys from chained {@link #on} calls are ANDed; null matches null.
 */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /**
     * Output = the left list then the right list. An item may use columns of both sides (left list:
     * left side first; right list: right side first); an unmatched side reads as nulls.
     */
    JoinDataSet select(String[] leftExprs, String[] rightExprs);

    /** One output list, names looked up on the left side first. */
    JoinDataSet select(String[] exprs);

    DataSet finish();
}
