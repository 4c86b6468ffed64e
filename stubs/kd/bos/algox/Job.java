package kd.bos.algox;

import kd.bos.algo.engine.Table;
import kd.bos.algo.input.Input;

/**
 * Stand-in for the host platform's DataSetX engine: a job that reads inputs into DataSetX. Create
 * one with {@code new Job()}; all work runs at once in memory.
 */
public class Job {

    /** The rows of a DataSetInput or OrmInput as a DataSetX. */
    public DataSetX fromInput(Input in) {
        return new DataSetX(Table.of(in.getDataSet()));
    }
}
