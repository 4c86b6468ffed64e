package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the host platform's DataSet engine: the factory of in-memory DataSets. The key is a
 * label only.
 */
public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /** A DataSet of the rows (each an Object[] in the meta's column order; values kept as given). */
    public DataSet createDataSet(Iterator<?> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        int n = meta.getFieldCount();
        while (rows.hasNext()) {
            Object[] r = (Object[]) rows.next();
            list.add(Arrays.copyOf(r, n));
        }
        return new MemDataSet(new kd.bos.algo.engine.Table(meta, list));
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
