package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.engine.Table;

/**
 * Stand-in for the host platform's DataSet engine: an input reading a DataSet (without consuming
 * it), optionally under another RowMeta that renames and retypes the columns by position.
 */
public class DataSetInput extends Input {

    private final DataSet dataSet;
    private final RowMeta rowMeta;

    public DataSetInput(DataSet ds) {
        this(ds, null);
    }

    public DataSetInput(DataSet ds, RowMeta meta) {
        this.dataSet = ds;
        this.rowMeta = meta;
    }

    @Override
    public DataSet getDataSet() {
        return rowMeta == null ? dataSet.copy() : Table.of(dataSet).rename(rowMeta).toDataSet();
    }
}
