package kd.macc.sca.algox.utils;

import kd.bos.algox.DataSetX;

/**
 * Unions of DataSetX matched by column name, for the standard-cost reports (the same rules as the
 * cost-accounting module's {@link kd.macc.cad.common.utils.DataSetXHelper}, which does the work).
 */
public class DataSetXHelper {

    /** UNION ALL of b under a's columns, matched by name; the result has a's columns in a's order. */
    public static DataSetX union(DataSetX a, DataSetX b) {
        return kd.macc.cad.common.utils.DataSetXHelper.union(a, b);
    }

    /**
     * UNION ALL of two DataSetX whose columns differ: a's columns in a's order, then b's own; a value
     * a side lacks is zero for a decimal column and null otherwise.
     */
    public static DataSetX unionIfRowDiff(DataSetX a, DataSetX b) {
        return kd.macc.cad.common.utils.DataSetXHelper.unionIfRowDiff(a, b);
    }
}
