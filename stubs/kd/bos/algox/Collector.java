package kd.bos.algox;

/**
 * Stand-in for the host platform's DataSetX engine: receives the rows a
 * {@link GroupReduceFunction} emits.
 */
public interface Collector {

    void collect(RowX row);
}
