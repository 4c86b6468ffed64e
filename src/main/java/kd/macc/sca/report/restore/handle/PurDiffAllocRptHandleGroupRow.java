/*
 * Sums the detail rows of the purchase-difference allocation report into group rows. Each row is
 * tagged with a datatype: "1" where datalinetype is "5" and "6" otherwise. The fields listed in
 * getNeedClearFields are then removed from the shown key columns. The rows are grouped by the
 * remaining keys plus datatype, and every shown quantity column is summed.
 */
package kd.macc.sca.report.restore.handle;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;

public class PurDiffAllocRptHandleGroupRow implements IDataXTransform {
    private PurDiffAllocParam reportParam;
	private ReportDataCtx ctx;
	public PurDiffAllocRptHandleGroupRow(PurDiffAllocParam reportParam, ReportDataCtx ctx) {
	    this.ctx = ctx;
		this.reportParam = reportParam;
	}

	@Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
		// 明细字段
	    Set<String> detailShowCols = this.ctx.getShowKeyCols();
	    // 汇总数据标识
        srcDataDsx = srcDataDsx.addFields(new Field[]{new Field("datatype", DataType.StringType)}, new Object[]{"6"});
		srcDataDsx = srcDataDsx.map(new MapFunction() {
            private static final long serialVersionUID = 1L;
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
            @Override
            public RowX map(RowX row) {
                String datalinetype = row.getString(sourceRowMeta.getFieldIndex("datalinetype"));
                if("5".equals(datalinetype)){
                    row.set(sourceRowMeta.getFieldIndex("datatype"), "1");
                }
                return row;
            }
        });
        // The removal is applied to the set returned by getShowKeyCols before it is copied, so
        // cleared fields are not grouping keys.
        detailShowCols.removeAll(this.reportParam.getNeedClearFields());
        Set<String> groupCols = new HashSet<>(detailShowCols);
        // datatype is a grouping key, so rows tagged "1" and "6" with equal keys are summed into
        // separate rows.
        groupCols.add("datatype");
        // 按分组字段汇总数据
        srcDataDsx = this.groupSumAndMaxDeal(srcDataDsx, groupCols.toArray(new String[0]), this.ctx.getShowQtyCols().toArray(new String[0]), null);
        groupCols.remove("datatype");
        Set<String> needDelGroupCols = new HashSet<>(10);
        for (String col : groupCols) {
            if (col.startsWith("element") || col.startsWith("subelement")) {
                needDelGroupCols.add(col);
            }
        }
        groupCols.removeAll(needDelGroupCols);
		return srcDataDsx;
	}

	/**
     * 分组汇总和求最大值处理
     * @param srcDataSetX 源数据
     * @param groupArr 分组字段数组
     * @param sumArr 求和字段数组
     * @param maxArr 求最大值字段数组
     * @return 汇总后的数据集
     */
    private DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX, String[] groupArr, String[] sumArr, String[] maxArr) {
        // The grouping keys always include datatype, so this guard applies only to a direct call
        // with an empty array.
        if(groupArr.length == 0){throw  new KDBizException("group field is null");}
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        if (sumArr != null) {
            for (String showQtyCol : sumArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(showQtyCol);
                } else {
                    dataDsx = dataDsx.sum(showQtyCol);
                }
            }
        }
        if (maxArr != null) {
            for (String showQtyCol : maxArr) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.max(showQtyCol);
                } else {
                    dataDsx = dataDsx.max(showQtyCol);
                }
            }
        }
        if (dataDsx == null) {
            return srcDataSetX;
        } else {
            return dataDsx;
        }
	}
}
