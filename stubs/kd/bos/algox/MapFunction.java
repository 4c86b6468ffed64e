package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform's DataSetX engine: a row-by-row transform for
 * {@link DataSetX#map}. The engine sets {@link #sourceRowMeta} before it calls
 * {@link #getResultRowMeta()} and {@link #map}. Functions are not serialized by the stand-in.
 */
public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected RowMeta sourceRowMeta;

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    /** The row in the result's layout (the given row may be changed and returned). */
    public abstract RowX map(RowX row);

    public abstract RowMeta getResultRowMeta();
}
