package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: a grouping being built by
 * {@link DataSet#groupBy}. {@link #finish()} gives the keys in the given order then the aggregates
 * in call order; with no aggregate it is the distinct key rows.
 */
public interface GroupbyDataSet {

    /** Sum of the field (nulls skipped), output under the field's name. */
    GroupbyDataSet sum(String field);

    GroupbyDataSet max(String field);

    DataSet finish();
}
