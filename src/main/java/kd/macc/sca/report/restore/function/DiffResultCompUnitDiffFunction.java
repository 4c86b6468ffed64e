package kd.macc.sca.report.restore.function;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Unallocated-difference flag of the difference result comparison report: reads rows of period,
 * cost object and isunallocdiff ("1" on a row that holds an unallocated difference) and emits one
 * row per period and cost object whose isunallocdiff is "1" when any of its rows has "1", else
 * "0". A partition may hold several period and cost object pairs, so the rows are keyed here.
 */
public class DiffResultCompUnitDiffFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private static final String PERIOD = "period";
    private static final String COSTOBJECT = "costobject";
    private static final String ISUNALLOCDIFF = "isunallocdiff";

    @Override
    public void reduce(Iterable<RowX> rows, Collector out) {
        int periodIndex = sourceRowMeta.getFieldIndex(PERIOD);
        int costobjectIndex = sourceRowMeta.getFieldIndex(COSTOBJECT);
        int flagIndex = sourceRowMeta.getFieldIndex(ISUNALLOCDIFF);
        // 按期间+成本对象汇总：任一行为未分配差异即标记为"1"
        Map<List<Object>, RowX> results = new LinkedHashMap<>();
        for (RowX row : rows) {
            List<Object> key = new ArrayList<>(2);
            key.add(row.get(periodIndex));
            key.add(row.get(costobjectIndex));
            RowX result = results.get(key);
            if (result == null) {
                result = new RowX(3);
                result.set(0, row.get(periodIndex));
                result.set(1, row.get(costobjectIndex));
                result.set(2, "0");
                results.put(key, result);
            }
            if ("1".equals(row.getString(flagIndex))) {
                result.set(2, "1");
            }
        }
        for (RowX result : results.values()) {
            out.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return new RowMeta(new Field[] {sourceRowMeta.getField(sourceRowMeta.getFieldIndex(PERIOD)),
            sourceRowMeta.getField(sourceRowMeta.getFieldIndex(COSTOBJECT)), new Field(ISUNALLOCDIFF, DataType.StringType)});
    }
}
