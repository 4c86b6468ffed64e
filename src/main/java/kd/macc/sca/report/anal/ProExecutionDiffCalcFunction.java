/*
 * A row map that writes six differences into existing columns: plan minus actual, standard minus
 * actual and plan minus standard, each for quantity and for amount. The six inputs are read
 * through BigDecimalUtils.getBigDecimalOrZero before the subtraction. Quantity differences are
 * rounded half-up to a precision; amount differences keep the scale the subtraction produces.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.sca.algox.utils.BigDecimalUtils;

public class ProExecutionDiffCalcFunction extends MapFunction {
    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowX){
        BigDecimal actualqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("actualqty")));
        BigDecimal actualamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("actualamt")));
        BigDecimal planqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("planqty")));
        BigDecimal planamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("planamt")));
        BigDecimal standardqty = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardqty")));
        BigDecimal standardamt = BigDecimalUtils.getBigDecimalOrZero(rowX.getBigDecimal(this.sourceRowMeta.getFieldIndex("standardamt")));
        String tradetype = rowX.getString(this.sourceRowMeta.getFieldIndex("tradetype"));
        // The precision is 10 unless tradetype is "1" or "2", a precision column exists and its
        // value is not null. For example, with precision 2, planqty 5.125 and actualqty 2 give
        // 3.13; with the default precision they give 3.1250000000.
        int pricision = 10;
        int index = this.sourceRowMeta.getFieldIndex("precision",false);
        if(("1".equals(tradetype) || "2".equals(tradetype)) && index >= 0){
            Integer pcs = rowX.getInteger(index);
            if(pcs != null){
                pricision = pcs;
            }
        }

        rowX.set(this.sourceRowMeta.getFieldIndex("planqtydiff"),planqty.subtract(actualqty).setScale(pricision, RoundingMode.HALF_UP));
        // The amount differences are not rescaled, so each result has the larger scale of its two
        // operands.
        rowX.set(this.sourceRowMeta.getFieldIndex("planamtdiff"),planamt.subtract(actualamt));
        rowX.set(this.sourceRowMeta.getFieldIndex("standardqtydiff"),standardqty.subtract(actualqty).setScale(pricision, RoundingMode.HALF_UP));
        rowX.set(this.sourceRowMeta.getFieldIndex("standardamtdiff"),standardamt.subtract(actualamt));
        rowX.set(this.sourceRowMeta.getFieldIndex("planstandardqtydiff"),planqty.subtract(standardqty).setScale(pricision, RoundingMode.HALF_UP));
        rowX.set(this.sourceRowMeta.getFieldIndex("planstandardamtdiff"),planamt.subtract(standardamt));
        return rowX;
    }
}
