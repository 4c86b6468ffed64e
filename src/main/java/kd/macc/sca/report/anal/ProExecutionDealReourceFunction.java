/*
 * A row map that clears material and resource detail from rows whose manufacturing sub element is
 * set but is not in the given set. It sets quantities to zero, the number and name to empty, and
 * the unit, material and resource ids to 0. Precision is set to 2, and
 * ProExecutionDiffCalcFunction rounds by it for trade types 1 and 2. Amounts are left as they are.
 * Rows with an empty sub element, or one in the set, pass through unchanged.
 */
package kd.macc.sca.report.anal;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProExecutionDealReourceFunction extends MapFunction {
    /**
     * Must not be null, because each row with a non-empty sub element calls contains on it.
     */
    private Set<Long> matSubElementIds;

    public ProExecutionDealReourceFunction(Set<Long> matSubElementIds){
        this.matSubElementIds = matSubElementIds;
    }


    @Override
    public RowX map(RowX rowX){
        Long mfgsubelement = rowX.getLong(this.sourceRowMeta.getFieldIndex("mfgsubelement"));
        if(CadEmptyUtils.isEmpty(mfgsubelement)){
            return rowX;
        }
        if(!this.matSubElementIds.contains(mfgsubelement)){
            // These lookups pass false, and each column is only written when its index is
            // non-negative, so a row meta without one of these columns is still processed for the
            // rest.
            int actualqtyIndex = this.sourceRowMeta.getFieldIndex("actualqty", false);
            int planqtyIndex = this.sourceRowMeta.getFieldIndex("planqty", false);
            int standardqtyIndex = this.sourceRowMeta.getFieldIndex("standardqty", false);
            int baseunitIndex = this.sourceRowMeta.getFieldIndex("baseunit", false);
            int matresourcenumIndex = this.sourceRowMeta.getFieldIndex("matresourcenum", false);
            int matresourceIndex = this.sourceRowMeta.getFieldIndex("matresource", false);
            int matIndex = this.sourceRowMeta.getFieldIndex("mat", false);
            int resourceIndex = this.sourceRowMeta.getFieldIndex("resource", false);
            int precisionIndex = this.sourceRowMeta.getFieldIndex("precision", false);

            if(matresourcenumIndex >= 0){
                rowX.set(matresourcenumIndex,"");
            }
            if(matresourceIndex >= 0){
                rowX.set(matresourceIndex,"");
            }
            if(actualqtyIndex >= 0){
                rowX.set(actualqtyIndex, BigDecimal.ZERO);
            }
            if(planqtyIndex>=0){
                rowX.set(planqtyIndex, BigDecimal.ZERO);
            }
            if(standardqtyIndex>=0){
                rowX.set(standardqtyIndex, BigDecimal.ZERO);
            }
            if(baseunitIndex>=0){
                rowX.set(baseunitIndex,0L);
            }
            if(matIndex>=0){
                rowX.set(matIndex,0L);
            }
            if(resourceIndex>=0){
                rowX.set(resourceIndex,0L);
            }
            if(precisionIndex>=0){
                rowX.set(precisionIndex,2);
            }

        }

        return rowX;
    }


    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
