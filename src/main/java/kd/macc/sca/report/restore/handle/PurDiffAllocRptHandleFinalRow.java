/*
 * When a material-group standard other than the system standard is chosen and material is a shown
 * key, this step replaces the materialgroup and materialgroupnum columns. The new values are
 * looked up by material in the classified material set for that standard and the selected group
 * ids. Otherwise the rows pass through unchanged.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;

public class PurDiffAllocRptHandleFinalRow implements IDataXTransform{

    private ReportDataCtx ctx;
    // 报表参数
    private PurDiffAllocParam reportParam;

    public PurDiffAllocRptHandleFinalRow(PurDiffAllocParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        if(this.reportParam.getMaterialgrpstd() != MaterialGroupHelper.SYS_STD
                && this.ctx.getShowKeyCols().contains("material")){
            // 处理物料分类
            // 通过物料分类标准获取物料、物料分类、物料分类编码
            DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(this.reportParam.getMaterialgrpstd(), this.reportParam.getMatGroupIds());
            materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
            DataSetX materialDsX = this.ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
            // 数据移除物料分类字段
            int index = srcDataDsx.getRowMeta().getFieldIndex("materialgroup", false);
            int indexnum = srcDataDsx.getRowMeta().getFieldIndex("materialgroupnum", false);
            if(index >= 0){
                srcDataDsx = srcDataDsx.removeFields("materialgroup");
            }
            if(indexnum >= 0){
                srcDataDsx = srcDataDsx.removeFields("materialgroupnum");
            }
            // The select keeps every remaining source field and appends the two group columns
            // taken from the lookup by material.
            srcDataDsx = srcDataDsx.join(materialDsX).on("material", "material")
                    .select(srcDataDsx.getRowMeta().getFieldNames(),
                            new String[]{"materialgroup", "materialgroupnum"});
        }

        return srcDataDsx;
    }
}
