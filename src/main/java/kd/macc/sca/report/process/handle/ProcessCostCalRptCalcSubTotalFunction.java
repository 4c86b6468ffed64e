/*
 * Builds one subtotal row per group of report rows. The subtotal is the row whose datatype is "1",
 * or else a copy of the first row with the caller's columns zeroed. Each other row's values are
 * added into it for those columns, except the four fixed quantity columns. Then the other rows are
 * emitted, followed by the subtotal.
 */
package kd.macc.sca.report.process.handle;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class ProcessCostCalRptCalcSubTotalFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private Set<String> qtyCols = new HashSet<>();

    /**
     * These quantity columns are never summed, so a subtotal keeps their existing values, or zero
     * when it was created here.
     */
    private final static String[] qtyArray = {"pcendstdqty", "pccurrqty", "pccarryqty", "pcendqty"};

    public ProcessCostCalRptCalcSubTotalFunction(Set<String> qtyCols) {
        this.qtyCols = qtyCols;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output keeps the input layout, because reduce only emits input rows or copies of
        // them.
        return this.sourceRowMeta;
    }

    // 计算小计

    @Override
    public void reduce(Iterable<RowX> it, Collector out) {
        // The group is buffered because its rows are iterated three times.
        List<RowX> listRows = Lists.newArrayList();
        for (RowX row : it) {
            listRows.add(row);
        }
        RowX compRow = null;
        for (RowX row : listRows) {
            if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                // When several rows have datatype "1", the last one becomes the subtotal.
                compRow = row;
            }
        }
        if (compRow == null) {
            // The row is copied so that the first detail row, which is still emitted, is not
            // changed.
            compRow = listRows.get(0).copy();
            for (String col : qtyCols) {
                compRow.set(sourceRowMeta.getFieldIndex(col), BigDecimal.ZERO);
            }
        }
        Set<String> amtQtys = new HashSet<>(qtyCols);
        amtQtys.removeAll(Arrays.asList(ProcessCostCalRptCalcSubTotalFunction.qtyArray));

        for (RowX row : listRows) {
            if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                continue;
            }
            //计算数量
            for (String col : amtQtys) {
                int index = sourceRowMeta.getFieldIndex(col);
                // Nulls count as zero, so a subtotal of 5 plus rows of 2 and null gives 7.
                BigDecimal amt = BigDecimalUtils.getBigDecimalOrZero(compRow.getBigDecimal(index));
                compRow.set(index, amt.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(index))));
            }
        }

        for (RowX row : listRows) {
            if ("1".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
                continue;
            }
            out.collect(row);
        }
        // The subtotal is emitted after all detail rows.
        out.collect(compRow);
    }

}
