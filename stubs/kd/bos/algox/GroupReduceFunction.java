package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's DataSetX engine: a per-group transform for
 * {@link Grouper#reduceGroup}. The engine sets {@link #sourceRowMeta} first, then calls
 * {@link #getResultRowMeta()} and {@link #reduce} once per group. Functions are not serialized by
 * the stand-in.
 */
public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    /** Emits the result rows of one group (the given rows are copies and may be changed). */
    public abstract void reduce(Iterable<RowX> rows, Collector out);

    public abstract RowMeta getResultRowMeta();
}
