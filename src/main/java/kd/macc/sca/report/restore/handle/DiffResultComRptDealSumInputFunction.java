package kd.macc.sca.report.restore.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Prepares the current-period rows of the difference result comparison report for the year total:
 * the listed year-to-date columns (total*) are set to zero, so that after these rows are unioned
 * with the year rows and summed by key and period, the year-to-date values come from the year rows
 * alone. A listed column the rows lack is added as a decimal zero.
 */
public class DiffResultComRptDealSumInputFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final List<String> totalFields;

    private RowMeta resultRowMeta;

    public DiffResultComRptDealSumInputFunction(List<String> totalFields) {
        this.totalFields = totalFields;
    }

    @Override
    public RowX map(RowX row) {
        RowMeta meta = getResultRowMeta();
        RowX result = row;
        // 源数据缺少累计字段时，按结果结构重建行
        if (meta.getFieldCount() != sourceRowMeta.getFieldCount()) {
            result = new RowX(meta.getFieldCount());
            for (int i = 0; i < sourceRowMeta.getFieldCount(); i++) {
                result.set(i, row.get(i));
            }
        }
        for (String field : totalFields) {
            result.set(meta.getFieldIndex(field), BigDecimal.ZERO);
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta == null) {
            List<Field> fields = new ArrayList<>();
            for (Field field : sourceRowMeta.getFields()) {
                fields.add(field);
            }
            for (String field : totalFields) {
                if (sourceRowMeta.getFieldIndex(field, false) < 0) {
                    fields.add(new Field(field, DataType.BigDecimalType));
                }
            }
            resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        }
        return resultRowMeta;
    }
}
