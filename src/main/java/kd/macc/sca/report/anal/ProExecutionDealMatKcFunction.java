/*
 * A row map that fills calckeycol, for each row with a non-empty mat, with the id of a calc key
 * built from that material alone and an empty list; the row layout stays the same.
 */
package kd.macc.sca.report.anal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProExecutionDealMatKcFunction extends MapFunction {
    private static final long serialVersionUID = 1L;


    @Override
    public RowMeta getResultRowMeta(){
        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowX){
        int matkeycolidIndex = this.getSourceRowMeta().getFieldIndex("calckeycol");
        int matIndex = this.getSourceRowMeta().getFieldIndex("mat");
        // Rows with an empty mat keep whatever calckeycol they already had.
        if (!CadEmptyUtils.isEmpty(rowX.getLong(matIndex))){
            Map<String,Object> map = new HashMap<>(2);
            map.put("material",rowX.getLong(matIndex));
            Keycol calcKey = CalcKeyHelper.getCalcKey(map, new ArrayList<>( ), false);
            rowX.set(matkeycolidIndex,calcKey.getId());
        }
        return rowX;
    }

}
