/*
 * Produces one subtotal row per group of cost-report rows passed in by the grouping framework. The
 * row is labelled with its cost center name. reduce adds up nine amount columns across the group,
 * skipping nulls, through the helper getBigDecimal. It writes the sums into the group's first row,
 * which it reuses as the output. It then appends a subtotal label to the cost center name, blanks
 * or zeroes the per-item detail and quantity columns, and sets the two ordering columns. The
 * output row keeps the input schema, because getResultRowMeta hands back the source row meta
 * unchanged.
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
* @Description:按照成本中心核算的合计
*/
public class CalcAllItemCostCenterFunction extends GroupReduceFunction {

    /**
     * Localized subtotal suffix, loaded once per function instance by resource key. The Chinese
     * text is the default used when no translation is found.
     */
    private final String total = ResManager.loadKDString("小计","CalcAllItemCostCenterFunction_0",
            "macc-sca-report",new Object[0]);
    @Override
    public void reduce(
            Iterable<RowX> iterable,
            Collector collector) {
        // Field positions are looked up once per group rather than per row. Every later get and
        // set uses these indexes against the same source meta.
        int indexPdstartAmount = getSourceRowMeta().getFieldIndex("pdstartamount");
        int indexPdcurramount= getSourceRowMeta().getFieldIndex("pdcurramount");
        int indexPdcompanount=getSourceRowMeta().getFieldIndex("pdcompanount");
        int indexPdendAmount= getSourceRowMeta().getFieldIndex("pdendamount");
        int indexTotalamount= getSourceRowMeta().getFieldIndex("totalamount");
        int indexStdamount= getSourceRowMeta().getFieldIndex("stdamount");
        int indexDiff= getSourceRowMeta().getFieldIndex("diff");
        int indexDiffAmount= getSourceRowMeta().getFieldIndex("diffamount");
        int indexTotalupdatediff= getSourceRowMeta().getFieldIndex("totalupdatediff");
        // Each sum starts at zero, so if every row in the group has null in a column, the subtotal
        // for that column is 0 rather than null.
        BigDecimal pdstartamount = BigDecimal.ZERO;
        BigDecimal pdcurramount = BigDecimal.ZERO;
        BigDecimal pdcomanount = BigDecimal.ZERO;
        BigDecimal pdendamount = BigDecimal.ZERO;
        BigDecimal totalamount = BigDecimal.ZERO;
        BigDecimal stdamount = BigDecimal.ZERO;
        BigDecimal diff = BigDecimal.ZERO;
        BigDecimal diffamount = BigDecimal.ZERO;
        BigDecimal totalupdatediff = BigDecimal.ZERO;
        // Stays null until the first row is seen. That first row is then changed in place and
        // emitted, so no new row object is built.
        RowX targetRow = null;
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
            // Only the first row of the group is kept. Its non-blanked columns, such as the cost
            // center name and number and the period fields, carry into the subtotal row.
            if(targetRow ==null){
                targetRow = rowX;
            }

        }
        // An empty group leaves targetRow null, so nothing is collected and no subtotal row appears
        // for it.
        if (targetRow != null) {
            targetRow.set(indexPdstartAmount, pdstartamount);
            targetRow.set(indexPdcurramount, pdcurramount);
            targetRow.set(indexPdcompanount, pdcomanount);
            targetRow.set(indexPdendAmount, pdendamount);
            targetRow.set(indexTotalamount, totalamount);
            targetRow.set(indexStdamount, stdamount);
            targetRow.set(indexDiff, diff);
            targetRow.set(indexDiffAmount, diffamount);
            targetRow.set(indexTotalupdatediff, totalupdatediff);
            int indexCostcenterName = getSourceRowMeta().getFieldIndex("costcentername");
            // The label is built by plain string concatenation. A null cost center name becomes
            // the text "null" followed by the suffix, as Java string concatenation does.
            targetRow.set(indexCostcenterName, targetRow.getString(indexCostcenterName)  + this.total);
            // Item-level identifiers are reset to 0 or an empty string so the subtotal row does
            // not look tied to one cost object, material or element. Quantities are zeroed below
            // because only amounts are summed.
            targetRow.set(getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("manuorg"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("manuorgnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costobjectname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("costobjectnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("unit"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("subelementname"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("material"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("resource"), 0);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdstartqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcurrqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("stdqty"), BigDecimal.ZERO);
            targetRow.set(getSourceRowMeta().getFieldIndex("diffqty"), BigDecimal.ZERO);
            // Both ordering columns are stored as strings. This row gets periodord "0" and
            // costcenterord "1", while the period subtotal sets both to "1".
            targetRow.set(getSourceRowMeta().getFieldIndex("periodord"), "0");
            targetRow.set(getSourceRowMeta().getFieldIndex("costcenterord"), "1");
            targetRow.set(getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRow.set(getSourceRowMeta().getFieldIndex("product"),0);
            targetRow.set(getSourceRowMeta().getFieldIndex("producttype"), "");
            collector.collect(targetRow);
        }

    }

    /**
     * Adds the column's value at index to the running total and returns it. A null value leaves
     * the total unchanged. Example: values 100, null, 50 arrive in turn: 0+100=100, then 100 is
     * kept, then 100+50=150.
     */
    private static BigDecimal getBigDecimal(RowX rowX, int index, BigDecimal sumqty) {
        BigDecimal qty = rowX.getBigDecimal(index);

        if(rowX.getBigDecimal(index) != null){
            sumqty = sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * Returns the input schema because reduce emits rows of the source type, with values
     * overwritten rather than columns added.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
