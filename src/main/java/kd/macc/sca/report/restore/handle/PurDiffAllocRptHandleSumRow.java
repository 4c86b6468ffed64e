package kd.macc.sca.report.restore.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.PurDiffAllocSourceCf;

/**
 * 采购差异分摊流水 - 汇总行处理, run after grouping (PurDiffAllocRptHandleGroupRow), in the way the
 * process report's sum rows are made (ProcessCostCalRptHandleSumRow).
 * <p>
 * The grouped rows come in two kinds: datatype "6", the allocation lines of the materials, and
 * datatype "1", the cost object's product lines (datalinetype "5"), which only carry the product's
 * quantities. The product lines are not shown themselves: their quantities (and unit) go to the
 * cost object's sum row. Sum rows are added for each level among the shown keys, each level grouping
 * by the shown keys above it in the report config's column order: cost object (datatype "2",
 * differences of the material lines + product quantities), cost center ("4"), period ("5"), and one
 * grand total per currency ("7"). The levels above the cost object sum the rows of the level below,
 * quantities included; without cost object rows the quantities of different materials are not
 * added up. The rows are ordered so that each sum row follows the rows it sums and the total comes
 * last.
 */
public class PurDiffAllocRptHandleSumRow implements IDataXTransform {

    private static final long serialVersionUID = 1L;

    /** The ordering flags: set to 1 on the sum rows of their level. */
    private static final String[] NUMO_FIELDS = {"costobjectnumo", "costcenternumo", "periodnumo", "allo"};

    private PurDiffAllocParam reportParam;
    private ReportDataCtx ctx;

    public PurDiffAllocRptHandleSumRow(PurDiffAllocParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        // 汇总字段：展示的数量、金额字段
        Set<String> qtyCols = present(ctx.getShowQtyCols(), srcDataDsx);
        Set<String> diffCols = new LinkedHashSet<>(qtyCols);
        diffCols.removeAll(PurDiffAllocRptConstant.qtyField);
        Set<String> groupCols = present(ctx.getShowKeyCols(), srcDataDsx);
        groupCols.remove("datatype");

        // 产品行（datalinetype 5）只提供成本对象的数量
        DataSetX productDsx = srcDataDsx.filter("datatype='1'");
        DataSetX detailDsx = srcDataDsx.filter("datatype<>'1'");
        detailDsx = detailDsx.addFields(numoFields(), new Object[] {0, 0, 0, 0});
        DataSetX resultDsx = detailDsx;

        DataSetX lowerDsx = null;
        // 成本对象汇总
        if (groupCols.contains("costobject")) {
            groupCols.removeAll(getDownKeyCols("costobject"));
            DataSetX costObjectDsx = groupSumQtyField(detailDsx, groupCols, diffCols, "2", 1, 0, 0, 0);
            costObjectDsx = joinProductQty(costObjectDsx, productDsx, groupCols, qtyCols);
            resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, costObjectDsx);
            lowerDsx = costObjectDsx;
        }
        // 上层汇总：有成本对象汇总行时数量一并汇总
        Set<String> upperCols = lowerDsx == null ? diffCols : present(qtyCols, lowerDsx);
        // 成本中心汇总
        if (groupCols.contains("costcenter")) {
            groupCols.removeAll(getDownKeyCols("costcenter"));
            lowerDsx = groupSumQtyField(lowerDsx == null ? detailDsx : lowerDsx, groupCols, upperCols, "4", 0, 1, 0, 0);
            resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, lowerDsx);
        }
        // 期间汇总
        if (groupCols.contains("period")) {
            groupCols.removeAll(getDownKeyCols("period"));
            lowerDsx = groupSumQtyField(lowerDsx == null ? detailDsx : lowerDsx, groupCols, upperCols, "5", 0, 0, 1, 0);
            resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, lowerDsx);
        }
        // 总计：按币别
        Set<String> totalCols = new LinkedHashSet<>();
        totalCols.add("currency");
        DataSetX totalDsx = groupSumQtyField(lowerDsx == null ? detailDsx : lowerDsx, totalCols, upperCols, "7", 0, 0, 0, 1);
        resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, totalDsx);

        return resultDsx.orderBy(getSortField().toArray(new String[0]));
    }

    /**
     * The product quantities (and the product's unit when unit is shown) of the product lines of the
     * same cost object (same keys of the cost object level), left-joined onto the cost object rows.
     */
    private DataSetX joinProductQty(DataSetX costObjectDsx, DataSetX productDsx, Set<String> groupCols,
            Set<String> qtyCols) {
        List<String> qtyFields = new ArrayList<>();
        for (String qty : PurDiffAllocRptConstant.qtyField) {
            if (qtyCols.contains(qty)) {
                qtyFields.add(qty);
            }
        }
        boolean withUnit = ctx.getShowKeyCols().contains("unit") && !groupCols.contains("unit");
        if (qtyFields.isEmpty() && !withUnit) {
            return costObjectDsx;
        }
        Grouper grouper = productDsx.groupBy(groupCols.toArray(new String[0]));
        DataSetX productQtyDsx = null;
        for (String qty : qtyFields) {
            productQtyDsx = productQtyDsx == null ? grouper.sum(qty) : productQtyDsx.sum(qty);
        }
        if (withUnit) {
            productQtyDsx = productQtyDsx == null ? grouper.max("unit") : productQtyDsx.max("unit");
            qtyFields.add("unit");
        }
        JoinDataSetX join = costObjectDsx.leftJoin(productQtyDsx);
        for (String col : groupCols) {
            join = join.on(col, col);
        }
        return join.select(costObjectDsx.getRowMeta().getFieldNames(), qtyFields.toArray(new String[0]));
    }

    /**
     * Sort order: the grand total last (allo), then per shown key of the config's column order its
     * number (or the key itself) ascending, a level key followed by its flag so that its sum row comes
     * after the rows it sums.
     */
    private List<String> getSortField() {
        Set<String> shown = ctx.getShowKeyCols();
        List<String> levels = Arrays.asList("period", "costcenter", "costobject");
        List<String> orderFields = new ArrayList<>(10);
        orderFields.add("allo asc");
        for (String col : reportParam.getAllKeyCols()) {
            if (!shown.contains(col) || "unit".equals(col)
                    || col.endsWith("num") && PurDiffAllocSourceCf.ADD_NUM_FIELDS.contains(col.substring(0, col.length() - 3))) {
                continue;
            }
            boolean byNumber = PurDiffAllocSourceCf.ADD_NUM_FIELDS.contains(col) && shown.contains(col + "num");
            orderFields.add((byNumber ? col + "num" : col) + " asc");
            if (levels.contains(col)) {
                orderFields.add(col + "numo asc");
            }
        }
        return orderFields;
    }

    /**
     * The key columns after (below) a key in the report config's order, its number column excluded.
     */
    private List<String> getDownKeyCols(String inkey) {
        boolean isNeedJd = false;
        List<String> inKeys = new ArrayList<>(10);
        for (String col : reportParam.getAllKeyCols()) {
            if (inkey.equals(col) || (inkey + "num").equals(col)) {
                isNeedJd = true;
            } else if (isNeedJd) {
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * Sums the fields grouped by the group fields (keys and sums only) and marks the rows with the
     * datatype of the level and its ordering flag. No field to sum gives the group keys alone.
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx, Set<String> groupFields, Set<String> qtyFields, String datatype,
            int costobjectnumo, int costcenternumo, int periodnumo, int allo) {
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        DataSetX sumDsx = null;
        for (String qty : qtyFields) {
            sumDsx = sumDsx == null ? grouper.sum(qty) : sumDsx.sum(qty);
        }
        if (sumDsx == null) {
            sumDsx = srcDsx.distinct(groupFields.toArray(new String[0])).select(groupFields.toArray(new String[0]));
        }
        Field[] fields = new Field[NUMO_FIELDS.length + 1];
        fields[0] = new Field("datatype", DataType.StringType);
        System.arraycopy(numoFields(), 0, fields, 1, NUMO_FIELDS.length);
        return sumDsx.addFields(fields, new Object[] {datatype, costobjectnumo, costcenternumo, periodnumo, allo});
    }

    private static Field[] numoFields() {
        Field[] fields = new Field[NUMO_FIELDS.length];
        for (int i = 0; i < NUMO_FIELDS.length; i++) {
            fields[i] = new Field(NUMO_FIELDS[i], DataType.IntegerType);
        }
        return fields;
    }

    /** The columns of the set that the data has, in the set's order. */
    private static Set<String> present(Set<String> cols, DataSetX dsx) {
        Set<String> out = new LinkedHashSet<>();
        for (String col : cols) {
            if (dsx.getRowMeta().getFieldIndex(col, false) >= 0) {
                out.add(col);
            }
        }
        return out;
    }
}
