package kd.bos.algo.input;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform's DataSet engine: a source of rows that a DataSetX job reads
 * ({@code kd.bos.algox.Job#fromInput}).
 */
public abstract class Input {

    /** The rows of this input, read when the job asks for them. */
    public abstract DataSet getDataSet();
}
