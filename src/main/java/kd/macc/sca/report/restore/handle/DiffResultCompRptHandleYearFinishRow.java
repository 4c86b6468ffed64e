/*
 * When the report asks for totals, adds year-to-date accumulated values next to the rows of the
 * queried periods. Each shown comparison field is paired by position with a total field. For each
 * period in the period-year map, the rows of that map entry's periods are summed into the total
 * fields without splitting by period, and the result is tagged with that period. These year rows
 * are merged with the current-period rows and summed again by the shown keys. If both
 * isunallocdiff and costobject are shown, that flag is kept out of the grouping and rejoined per
 * period and cost object.
 */
package kd.macc.sca.report.restore.handle;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.sca.report.restore.function.DiffResultCompUnitDiffFunction;
import kd.macc.sca.report.restore.model.DiffResultCompParam;

import org.apache.commons.lang.StringUtils;

public class DiffResultCompRptHandleYearFinishRow implements IDataXTransform {
    private DiffResultCompParam reportParam;
    private ReportDataCtx ctx;
    public DiffResultCompRptHandleYearFinishRow(DiffResultCompParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        if (!reportParam.isViewTotal()) {
            return srcData;
        }
        // compFields and yearCompFields must keep the same length and order, because fields are
        // paired by index.
        List<String> compFields = Lists.newArrayList("compqty","compprice","compamt","compdiffqty","compmadediff",
                "compmadeupamt","compunjoindiffamt","compstdcostupamt","comporddiff","compinvoicediff","compfeediff",
                "compfalldiff","compotherdiff","compreservediffx","compreservediffw","compreservediffy",
                "compdiffsum","compactprice","compactcostupamt");
        List<String> yearCompFields = Lists.newArrayList("totalqty","totalprice","totalamt","totaldiffqty","totalmadediff",
                "totalmadeupamt","totalunjoindiffamt","totalstdcostupamt","totalorddiff","totalinvoicediff","totalfeediff",
                "totalfalldiff","totalotherdiff","totalreservediffx","totalreservediffw","totalreservediffy",
                "totaldiffsum","totalactprice","totalactcostupamt");
        Map<String, String> yearFinishMap = new HashMap<>(16);
        // count advances for every comp field, including skipped ones, so positions stay aligned.
        // If only compamt is shown, index 2 maps it to totalamt.
        int count = 0;
        for(String compField : compFields){
            if(ctx.getShowQtyCols().contains(compField)) {
                yearFinishMap.put(compField, yearCompFields.get(count));
            }
            count = count + 1;
        }
        //当前查询期间的数据
        DataSetX curSrcData = srcData.filter("period in ("+ StringUtils.join(reportParam.getPeriodIds().toArray(), ',') + ")");
        List<String> yearFinishFields = new ArrayList<>(10);
        yearFinishFields.addAll(yearFinishMap.values());
        curSrcData = curSrcData.map(new DiffResultComRptDealSumInputFunction(yearFinishFields));
        // 分组字段（去除期间）
        Set<String> groupCols = new HashSet<>(16);
        Set<String> showKeyCols = ctx.getShowKeyCols();
        groupCols.addAll(showKeyCols);
        groupCols.remove("period");
        // The unallocated-difference flag is handled separately only when cost objects are shown,
        // because the flag is looked up per period and cost object.
        boolean hasUnallocDiff = groupCols.contains("isunallocdiff") && groupCols.contains("costobject");
        DataSetX unallocDiffRef = null;
        // Year sums are grouped without the flag so one key is not split into flagged and
        // unflagged rows. The flag is instead computed per period and cost object from the current
        // rows.
        if(hasUnallocDiff){
            // 分组字段（去除期间、是否未分配差异）
            groupCols.remove("isunallocdiff");
            //未分配差异判断：按期间、成本对象汇总是否存在未分配差异
            unallocDiffRef = curSrcData.select(new String[]{"period","costobject","isunallocdiff"})
                    .partitionByHash("period", "costobject")
                    .reduceGroup(new DiffResultCompUnitDiffFunction());
        }
        //本年累计数据
        DataSetX periodX = null;
        // Each map key becomes the period value of its year row, and the value set gives the
        // periods summed into it. Entries with an empty set are skipped and produce no year row.
        for (Map.Entry<Long, Set<Long>> entry : this.reportParam.getPeriodYearMap().entrySet()) {
            if(CadEmptyUtils.isEmpty(entry.getValue())){
                continue;
            }
            // The full source, not only the current rows, is filtered here, because the year sum
            // needs periods outside the queried ones.
            DataSetX yearData = srcData.filter("period in ("+ StringUtils.join(entry.getValue().toArray(), ',') + ")");
            //汇总，然后不区分期间，按年汇总
            yearData = this.groupSumDeal(yearData, groupCols.toArray(new String[0]), yearFinishMap);
            yearData = yearData.addFields(new Field[]{new Field("period", DataType.LongType)}, new Object[]{entry.getKey()});
            if(periodX == null){
                periodX = yearData;
            } else {
                periodX = periodX.union(yearData);
            }
        }
        // periodX stays null when every set is empty, and then the current rows are returned
        // without year rows or regrouping.
        if (periodX != null) {
            // 合并拼接的数据集
            curSrcData = DataSetXHelper.unionIfRowDiff(curSrcData, periodX);
            if(hasUnallocDiff && unallocDiffRef != null){
                // 分组字段（去除是否未分配差异）
                groupCols = new HashSet<>(ctx.getShowKeyCols());
                groupCols.remove("isunallocdiff");
                //月与年累计数据汇总
                curSrcData = this.groupSumAndMaxDeal(curSrcData, groupCols.toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]), null);
                curSrcData = curSrcData.leftJoin(unallocDiffRef).on("period","period")
                        .on("costobject","costobject")
                        .select(curSrcData.getRowMeta().getFieldNames(),new String[]{"isunallocdiff"});
                curSrcData = curSrcData.map(new MapFunction() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public RowMeta getResultRowMeta() {
                        return sourceRowMeta;
                    }

                    @Override
                    public RowX map(RowX row) {
                        // Rows with no match in the left join have a null flag, which is written
                        // as "0".
                        int idx = sourceRowMeta.getFieldIndex("isunallocdiff", false);
                        if (idx >= 0 && row.getString(idx) == null) {
                            row.set(idx,"0");
                        }
                        return row;
                    }
                });
            }else{
                //月与年累计数据汇总
                curSrcData = this.groupSumAndMaxDeal(curSrcData, ctx.getShowKeyCols().toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]), null);
            }
        }
        return curSrcData;
    }

    /**
     * 分组汇总处理
     * @param srcDataSetX 源数据
     * @param groupArr 分组字段数组
     * @param yearFinishMap 汇总字段与累计字段的对应关系
     * @return 汇总后的数据集
     */
    private DataSetX groupSumDeal(DataSetX srcDataSetX, String[] groupArr, Map<String,String> yearFinishMap) {
        // At least one group field is required. With none, the data would not be grouped.
        if(groupArr.length == 0){
            throw  new KDBizException("group field is null");
        }
        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);
        if (yearFinishMap != null) {
            for (Map.Entry<String,String> yearFinish : yearFinishMap.entrySet()) {
                if (dataDsx == null) {
                    dataDsx = detailGrouper.sum(yearFinish.getKey(),yearFinish.getValue());
                } else {
                    dataDsx = dataDsx.sum(yearFinish.getKey(),yearFinish.getValue());
                }
            }
        }
        // With a null or empty map no aggregation is built, and the source is returned as it is.
        if (dataDsx == null) {
            return srcDataSetX;
        } else {
            return dataDsx;
        }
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
        // Sums and maxima are chained on one grouping, starting from the Grouper and continuing on
        // the previous result. Every caller here passes a null maxArr, so only sums are built.
        if(groupArr.length == 0){ throw  new KDBizException("group field is null");}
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
