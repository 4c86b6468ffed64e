/*
 * Replaces the material-group columns of detail rows with the group and group number from the
 * classified material set for the report's chosen standard and group ids. Rows are split by
 * material id. Rows with material 0 are flagged as resource rows and can borrow the product id so
 * they still find a group. After the join, the flagged rows get their material cleared again. The
 * temporary flag column is dropped before the data set is returned.
 */
package kd.macc.sca.report.restore.handle;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

public class DiffResultCompRptHandleFinalRow implements IDataXTransform {

    private ReportDataCtx ctx;
    // 报表参数
    private DiffResultCompParam reportParam;

    public DiffResultCompRptHandleFinalRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = reportParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        // The regrouping only runs for detail views that show the materialgroup column; otherwise
        // only the flag removal below applies.
        if(this.reportParam.isShowDetail() && this.ctx.getShowKeyCols().contains("materialgroup")){
            // 处理物料分类
            DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(this.reportParam.getMaterialgrpstd(), this.reportParam.getMatGroupIds());
            materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
            DataSetX materialDsX = this.ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));

            // The incoming group columns are dropped so the join below is the only source of
            // materialgroup and materialgroupnum.
            srcDataDsx = srcDataDsx.removeFields("materialgroup","materialgroupnum");
            // Rows with material 0 get isresource "1" and rows with material above 0 get "0". The
            // flag marks which rows must have their material restored after the join.
            DataSetX materialNullDsx = srcDataDsx.filter("material=0").addFields(new Field[]{new Field("isresource", DataType.StringType)},new Object[]{"1"});
            DataSetX materialNotNullDsx = srcDataDsx.filter("material>0").addFields(new Field[]{new Field("isresource", DataType.StringType)},new Object[]{"0"});
            // When product is a shown key, a rows with an empty material takes the product id as
            // its material, and productnum as materialnum when both columns exist. For example,
            // material 0 with product 88 joins as material 88.
            if(this.ctx.getShowKeyCols().contains("product")){
                materialNullDsx = materialNullDsx.map(new MapFunction() {
                    private static final long serialVersionUID = 1L;
                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }

                    @Override
                    public RowX map(RowX row) {
                        int materialNumIndex = sourceRowMeta.getFieldIndex("materialnum", false);
                        int productNumIndex = sourceRowMeta.getFieldIndex("productnum", false);
                        Long materialId = row.getLong(getSourceRowMeta().getFieldIndex("material"));
                        if (CadEmptyUtils.isEmpty(materialId)) {
                            row.set(getSourceRowMeta().getFieldIndex("material"), row.get(getSourceRowMeta().getFieldIndex("product")));
                            if (materialNumIndex >= 0 && productNumIndex >= 0) {
                                row.set(getSourceRowMeta().getFieldIndex("materialnum"), row.get(getSourceRowMeta().getFieldIndex("productnum")));
                            }
                        }
                        return row;
                    }
                });
            }
            srcDataDsx = materialNullDsx.union(materialNotNullDsx);
            // The join on material attaches materialgroup and materialgroupnum from the lookup and
            // keeps every field of the unioned rows.
            srcDataDsx = srcDataDsx.join(materialDsX).on("material", "material")
                    .select(srcDataDsx.getRowMeta().getFieldNames(),
                            new String[]{"materialgroup", "materialgroupnum"});
            // For flagged rows, material is put back to 0 and materialnum to a single space, so a
            // borrowed product id only served to find the group. Rows pass through untouched
            // unless isresource, material and materialnum all exist.
            srcDataDsx = srcDataDsx.map(new MapFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public RowX map(RowX row) {
                    int isresourceIndex = getSourceRowMeta().getFieldIndex("isresource", false);
                    int materialIndex = getSourceRowMeta().getFieldIndex("material", false);
                    int materialNumIndex = getSourceRowMeta().getFieldIndex("materialnum", false);
                    if(isresourceIndex >= 0 && materialIndex >=0 && materialNumIndex >= 0) {
                        Boolean isResource = row.getBoolean(isresourceIndex);
                        if(isResource){
                            row.set(getSourceRowMeta().getFieldIndex("material"), 0L);
                            row.set(getSourceRowMeta().getFieldIndex("materialnum"), " ");
                        }
                        return row;
                    }
                    return row;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }
            });
        }
        // The helper flag is removed on both paths so it never reaches the report output.
        srcDataDsx = srcDataDsx.removeFields("isresource");

        return srcDataDsx;
    }
}
