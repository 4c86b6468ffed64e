package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Unions of DataSetX matched by column name rather than by position.
 */
public class DataSetXHelper {

    /**
     * UNION ALL of b under a's columns, matched by name: the result has a's columns in a's order;
     * columns only b has are dropped; a column b lacks is zero when decimal, else null.
     */
    public static DataSetX union(DataSetX a, DataSetX b) {
        return a.union(align(b, a.getRowMeta()));
    }

    /**
     * UNION ALL of two DataSetX whose columns differ: a's columns in a's order, then the columns only
     * b has; a value that a row's side lacks is zero for a decimal column and null otherwise.
     */
    public static DataSetX unionIfRowDiff(DataSetX a, DataSetX b) {
        RowMeta aMeta = a.getRowMeta();
        List<Field> fields = new ArrayList<>();
        for (Field f : aMeta.getFields()) {
            fields.add(f);
        }
        for (Field f : b.getRowMeta().getFields()) {
            if (aMeta.getFieldIndex(f.getName(), false) < 0) {
                fields.add(f);
            }
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        DataSetX left = fields.size() == aMeta.getFieldCount() ? a : align(a, meta);
        return left.union(align(b, meta));
    }

    private static DataSetX align(DataSetX ds, RowMeta target) {
        return ds.map(new AlignFunction(target));
    }

    /** Rewrites each row into the target layout, taking every target column by name. */
    private static class AlignFunction extends MapFunction {
        private static final long serialVersionUID = 1L;
        private final RowMeta target;
        private int[] sourceIndex;

        AlignFunction(RowMeta target) {
            this.target = target;
        }

        @Override
        public RowX map(RowX row) {
            if (sourceIndex == null) {
                sourceIndex = new int[target.getFieldCount()];
                for (int i = 0; i < sourceIndex.length; i++) {
                    sourceIndex[i] = sourceRowMeta.getFieldIndex(target.getField(i).getName(), false);
                }
            }
            RowX out = new RowX(sourceIndex.length);
            for (int i = 0; i < sourceIndex.length; i++) {
                if (sourceIndex[i] >= 0) {
                    out.set(i, row.get(sourceIndex[i]));
                } else if (target.getField(i).getDataType() == DataType.BigDecimalType) {
                    out.set(i, BigDecimal.ZERO);
                }
            }
            return out;
        }

        @Override
        public RowMeta getResultRowMeta() {
            return target;
        }
    }
}
