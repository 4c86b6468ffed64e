/*
 * Produces one subtotal row per group of cost-report rows, labelled by period name. reduce walks
 * the group once, summing nine amount columns through getBigDecimal, which ignores nulls. It
 * remembers the first row, writes the sums into that row, and appends a subtotal label to its
 * period name. It clears every column below period level, including both cost center name and
 * number, and zeroes all quantities. It then sets periodord and costcenterord to "1". The output
 * reuses the source row meta, so the emitted row has the same columns as the input.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
* @Description:计算汇总行的期间汇总行
*/
public class CalcAllItemPeriodFunction extends GroupReduceFunction {

    /**
     * Localized subtotal suffix appended to the period name. It is resolved once per function
     * instance with its own resource key.
     */
    private final String total = ResManager.loadKDString("小计","CalcAllItemPeriodFunction_0",
            "macc-sca-report",new Object[0]);

    @Override
    public void reduce(
            Iterable<RowX> iterable,
            Collector collector) {
        // Indexes are resolved against getSourceRowMeta for each group and shared by the summing
        // loop and the writes that follow it.
        int indexPdstartAmount = getSourceRowMeta().getFieldIndex("pdstartamount");
        int indexPdcurramount= getSourceRowMeta().getFieldIndex("pdcurramount");
        int indexPdcompanount=getSourceRowMeta().getFieldIndex("pdcompanount");
        int indexPdendAmount= getSourceRowMeta().getFieldIndex("pdendamount");
        int indexTotalamount= getSourceRowMeta().getFieldIndex("totalamount");
        int indexStdamount= getSourceRowMeta().getFieldIndex("stdamount");
        int indexDiff= getSourceRowMeta().getFieldIndex("diff");
        int indexDiffAmount= getSourceRowMeta().getFieldIndex("diffamount");
        int indexTotalupdatediff= getSourceRowMeta().getFieldIndex("totalupdatediff");
        // Cached index of the period name, used to read the existing name before the suffix is
        // added.
        int indexPeriodName = getSourceRowMeta().getFieldIndex("periodname");
        // Zero starting values mean a column that is null in every row still produces 0 in the
        // subtotal.
        BigDecimal pdstartamount = BigDecimal.ZERO;
        BigDecimal pdcurramount = BigDecimal.ZERO;
        BigDecimal pdcomanount = BigDecimal.ZERO;
        BigDecimal pdendamount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal stdamount = BigDecimal.ZERO;
        BigDecimal diff = BigDecimal.ZERO;
        BigDecimal diffamount = BigDecimal.ZERO;
        BigDecimal totalupdatediff = BigDecimal.ZERO;
        // Holds the first row of the group. That row object is reused as the output, so its
        // non-reset columns, such as the period name and other period fields, survive into the
        // subtotal.
        RowX row = null;
        for (RowX rowX : iterable) {
            pdstartamount = getBigDecimal(rowX, indexPdstartAmount, pdstartamount);
            pdcurramount = getBigDecimal(rowX, indexPdcurramount, pdcurramount);
            pdcomanount = getBigDecimal(rowX, indexPdcompanount, pdcomanount);
            pdendamount = getBigDecimal(rowX, indexPdendAmount, pdendamount);
            totalamount = getBigDecimal(rowX, indexTotalamount, totalamount);
            stdamount = getBigDecimal(rowX, indexStdamount, stdamount);
            diff = getBigDecimal(rowX, indexDiff, diff);
            diffamount = getBigDecimal(rowX, indexDiffAmount, diffamount);
            totalupdatediff = getBigDecimal(rowX, indexTotalupdatediff, totalupdatediff);
            if(row ==null){
                row = rowX;
            }

        }

        // If the group yields no rows, row stays null and nothing is collected.
        if (row != null) {
            row.set(indexPdstartAmount, pdstartamount);
            row.set(indexPdcurramount, pdcurramount);
            row.set(indexPdcompanount, pdcomanount);
            row.set(indexPdendAmount, pdendamount);
            row.set(indexTotalamount, totalamount);
            row.set(indexStdamount, stdamount);
            row.set(indexDiff, diff);
            row.set(indexDiffAmount, diffamount);
            row.set(indexTotalupdatediff, totalupdatediff);
            // Concatenates the original period name with the suffix. A null name turns into the
            // text "null" followed by the suffix, as Java concatenation does.
            row.set(getSourceRowMeta().getFieldIndex("periodname"), row.getString(indexPeriodName)+ this.total);
            row.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            row.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            row.set(getSourceRowMeta().getFieldIndex("manuorgnum"), "");
            row.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            row.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
            row.set(getSourceRowMeta().getFieldIndex("costobjectnum"), "");
            // Unlike the cost-center subtotal, this one also clears the cost center name and
            // number, because it totals across cost centers within the period.
            row.set(getSourceRowMeta().getFieldIndex("costcentername"), "");
            row.set(getSourceRowMeta().getFieldIndex("costcenternum"), "");
            row.set(getSourceRowMeta().getFieldIndex("unit"), 0);
            row.set(getSourceRowMeta().getFieldIndex("elementnum"), "");
            row.set(getSourceRowMeta().getFieldIndex("subelementnum"), "");
            row.set(getSourceRowMeta().getFieldIndex("subelementname"), "");
            row.set(getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            row.set(getSourceRowMeta().getFieldIndex("material"), 0);
            row.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            row.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            row.set(getSourceRowMeta().getFieldIndex("resource"), 0);
            //行数量都设置为0
            row.set(getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            row.set(getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // periodord "1" distinguishes this row from the cost-center subtotal, which writes "0"
            // here. Both subtotal kinds write costcenterord "1".
            row.set(getSourceRowMeta().getFieldIndex("periodord"), "1");
            row.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            row.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            row.set(getSourceRowMeta().getFieldIndex("product"),0);
            row.set(getSourceRowMeta().getFieldIndex("producttype"), "");
            collector.collect(row);
        }

    }

    /**
     * Adds the value at index to the running sum when it is not null, otherwise returns the sum as
     * it was. Example: 20, 30 and null give 0+20=20, then 20+30=50, then 50.
     */
    private static BigDecimal getBigDecimal(RowX rowX, int index, BigDecimal sumqty) {
        BigDecimal qty = rowX.getBigDecimal(index);

        if(rowX.getBigDecimal(index) != null){
            sumqty = sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * Returns the source schema, matching reduce, which emits a modified input row rather than a
     * row with new columns.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

}
