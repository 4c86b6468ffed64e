/*
 * Collapses each group of cost-calculation report rows into a single total row. Nine amount
 * columns are summed across the group, and null values are skipped. The first row is reused as the
 * output: its amounts are replaced by the sums and its period name by a localized total label.
 * Dimension, quantity and text columns are blanked or zeroed, and both sort keys are set to "1".
 */
package kd.macc.sca.report.calcall.handle;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 汇总生成合计行
 */
public class CalcAllItemAllSumFunction extends GroupReduceFunction {
    /**
     * The total label is loaded through ResManager once per function instance and reused for every
     * group.
     */
    private final String sum=ResManager.loadKDString("合计", "CalcAllItemAllSumFunction_1", "macc-sca-report", new Object[0]);

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Field indexes are resolved from the source meta once per group rather than once per row.
        int pdstartAmountIndex=this.getSourceRowMeta().getFieldIndex("pdstartamount");
        int pdcurrAmountIndex=this.getSourceRowMeta().getFieldIndex("pdcurramount");
        int pdcompanountIndex=this.getSourceRowMeta().getFieldIndex("pdcompanount");
        int pdendAmountIndex=this.getSourceRowMeta().getFieldIndex("pdendamount");
        int totalAmountIndex=this.getSourceRowMeta().getFieldIndex("totalamount");
        int stdAmountIndex=this.getSourceRowMeta().getFieldIndex("stdamount");
        int diffIndex=this.getSourceRowMeta().getFieldIndex("diff");
        int diffAmountIndex=this.getSourceRowMeta().getFieldIndex("diffamount");
        int totalupdatediffIndex=this.getSourceRowMeta().getFieldIndex("totalupdatediff");

        BigDecimal sumPdstartAmount=BigDecimal.ZERO;
        BigDecimal sumPdcurrAmount=BigDecimal.ZERO;
        BigDecimal sumPdcompanount=BigDecimal.ZERO;
        BigDecimal sumPdendAmount=BigDecimal.ZERO;
        BigDecimal sumTotalAmount=BigDecimal.ZERO;
        BigDecimal sumStdAmount=BigDecimal.ZERO;
        BigDecimal sumDiff=BigDecimal.ZERO;
        BigDecimal sumDiffAmount=BigDecimal.ZERO;
        BigDecimal sumTotalUpdateDiff=BigDecimal.ZERO;
        RowX targetRow=null;
        for(RowX rowX:iterable){
            sumPdstartAmount=getBigDecimal(rowX, pdstartAmountIndex, sumPdstartAmount);
            sumPdcurrAmount=getBigDecimal(rowX, pdcurrAmountIndex, sumPdcurrAmount);
            sumPdcompanount=getBigDecimal(rowX, pdcompanountIndex, sumPdcompanount);
            sumPdendAmount=getBigDecimal(rowX, pdendAmountIndex, sumPdendAmount);
            sumTotalAmount=getBigDecimal(rowX, totalAmountIndex, sumTotalAmount);
            sumStdAmount=getBigDecimal(rowX, stdAmountIndex, sumStdAmount);
            sumDiff=getBigDecimal(rowX, diffIndex, sumDiff);
            sumDiffAmount=getBigDecimal(rowX, diffAmountIndex, sumDiffAmount);
            sumTotalUpdateDiff=getBigDecimal(rowX, totalupdatediffIndex, sumTotalUpdateDiff);
            // The first row of the group becomes the output row and is mutated in place rather
            // than copied.
            if(targetRow==null){
                targetRow=rowX;
            }
        }
        // An empty group leaves targetRow null and produces no total row.
        if(targetRow!=null){
            targetRow.set(pdstartAmountIndex, sumPdstartAmount);
            targetRow.set(pdcurrAmountIndex, sumPdcurrAmount);
            targetRow.set(pdcompanountIndex, sumPdcompanount);
            targetRow.set(pdendAmountIndex, sumPdendAmount);
            targetRow.set(totalAmountIndex, sumTotalAmount);
            targetRow.set(stdAmountIndex, sumStdAmount);
            targetRow.set(diffIndex, sumDiff);
            targetRow.set(diffAmountIndex, sumDiffAmount);
            targetRow.set(totalupdatediffIndex, sumTotalUpdateDiff);

            // Dimension ids are set to 0 and descriptive texts to empty strings, so the total row
            // does not carry the first row's cost object, org or material.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("periodname"),sum);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobject"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("manuorg"),0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("manuorgnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("bizstatus"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobjectname"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costobjectnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costcenternum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costcentername"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("unit"),0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("elementnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("subelementnum"),"");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("subelementname"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("materialgroup"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("material"),0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("matversion"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("auxpty"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("resource"), 0);
            
            // Quantities are zeroed rather than summed, so the total row reports amounts only.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdstartqty"),BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdcurrqty"),BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdcompqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("pdendqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("totalqty"), BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("stdqty"),BigDecimal.ZERO);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("diffqty"),BigDecimal.ZERO);

            // Both ordering keys get "1" on every total row, whatever the group.
            targetRow.set(this.getSourceRowMeta().getFieldIndex("periodord"), "1");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("costcenterord"), "1");

            targetRow.set(this.getSourceRowMeta().getFieldIndex("productnum"), "");
            targetRow.set(this.getSourceRowMeta().getFieldIndex("product"), 0);
            targetRow.set(this.getSourceRowMeta().getFieldIndex("producttype"), "");


            collector.collect(targetRow);
        }
    }
    /**
     * Adds the cell to the running sum only when it is non-null, e.g. 10, null and 5 give 15; the
     * sum starts at zero, so an all-null column totals zero.
     */
    private static BigDecimal getBigDecimal(RowX rowX, int index ,BigDecimal sumqty){
        BigDecimal qty=rowX.getBigDecimal(index);
        if(rowX.getBigDecimal(index)!=null){
            sumqty=sumqty.add(qty);
        }
        return sumqty;
    }

    /**
     * The total row keeps the input schema, since it is one of the input rows reused.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
