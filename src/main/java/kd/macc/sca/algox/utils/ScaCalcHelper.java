package kd.macc.sca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * Small DataSet helpers of the standard-cost calculation: reading id columns into sets.
 */
public class ScaCalcHelper {

    /**
     * The non-null Long values of the field. With {@code copyFirst} the rows are read from a copy,
     * so the given DataSet can still be read afterwards; without it the DataSet may be consumed.
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String field, boolean copyFirst) {
        Set<Long> ids = new HashSet<>(16);
        if (ds == null) {
            return ids;
        }
        DataSet rows = copyFirst ? ds.copy() : ds;
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong(field);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }
}
