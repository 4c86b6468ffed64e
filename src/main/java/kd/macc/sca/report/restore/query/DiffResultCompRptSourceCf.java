package kd.macc.sca.report.restore.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleFinalRow;
import kd.macc.sca.report.restore.handle.DiffResultCompRptHandleYearFinishRow;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;

/**
 * Row source of the difference result comparison reports (DiffResultCompRptPlugin and
 * DiffResultCompLevRptPlugin): reads the DiffResultCompParam that verifyQuery handed on, limits
 * every source block to the chosen orgs, books, periods, cost objects, cost centers, status,
 * products, materials and material groups (when the year total is shown, from the first period of
 * the start period's year, and it records which periods make up each query period's year), adds the
 * dimension columns, hands the rows to DiffResultCompRptHandleFinalRow after the union (material
 * groups of the chosen standard) and to DiffResultCompRptHandleYearFinishRow after the grouping
 * (year-to-date columns, unallocated-difference flag), orders the rows by the shown keys, and
 * drops the columns of the difference types not chosen.
 */
public class DiffResultCompRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(DiffResultCompRptSourceCf.class);

    // 数量字段关联
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element",
            "subelement", "material", "materialgroup");

    private DiffResultCompParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        reportParam = (DiffResultCompParam) ctx.getParam(DiffResultCompParam.class.getName());
        // 不显示数据块实体
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        dealDimension(ctx);
    }

    /**
     * Detail: a shown key column at or after the first configured column whose name contains
     * "element" (the columns that processRowData never merges). Then the dimension columns: currency,
     * "<f>num" of each shown ADD_NUM_FIELDS column, unit with material, the unallocated-difference
     * flag when asked for and both period and cost object are shown (it is a flag of a cost object
     * in a period), and material for the material-group lookup (recorded as added only for
     * grouping when the user did not choose it).
     */
    private void dealDimension(ReportDataCtx ctx) {
        boolean isDetailCol = false;
        for (BigTableColConf colConf : ctx.getReportConf().getBigTableColConf()) {
            if (colConf.getCol().contains("element")) {
                isDetailCol = true;
            }
            if (isDetailCol && ctx.getShowKeyCols().contains(colConf.getCol())) {
                reportParam.setShowDetail(true);
            }
        }
        // 增加币别
        ctx.getShowKeyCols().add("currency");
        for (String field : ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "num");
            }
        }
        if (ctx.getShowKeyCols().contains("material")) {
            ctx.getShowKeyCols().add("unit");
        }
        // 显示未分配差异：按期间、成本对象标记
        if (reportParam.isDisplayUnallocDiff() && ctx.getShowKeyCols().contains("period")
                && ctx.getShowKeyCols().contains("costobject")) {
            ctx.getShowKeyCols().add("isunallocdiff");
        }
        // 物料分组：按物料取分类，新加入的物料字段分组前移除
        if (ctx.getShowKeyCols().contains("materialgroup") && ctx.getShowKeyCols().add("material")) {
            reportParam.getNeedClearFields().add("material");
        }
    }

    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        // 组织
        commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
        // 成本账簿
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        // 期间：显示本年累计时从起始期间所在年度的第一期开始
        Long startPeriod = reportParam.getStartperiod();
        if (reportParam.isViewTotal()) {
            startPeriod = fillPeriodYearMap();
        }
        if (startPeriod.equals(reportParam.getEndperiod())) {
            commonFilters.add(new QFilter("period", "=", startPeriod));
        } else {
            commonFilters.add(new QFilter("period", ">=", startPeriod));
            commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
        }
        // 主成本对象
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            Set<Long> objectIds = getDiffCalcResultMainCostObjectId(commonFilters, reportParam.getCostobjectIds());
            commonFilters.add(new QFilter("maincostobject", "in", objectIds));
        }
        // 成本中心
        if (!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));
        }
        // 生产状态
        if ("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
        }
        // 产品
        if (!CadEmptyUtils.isEmpty(reportParam.getProductIds())) {
            commonFilters.add(new QFilter("product", "in", reportParam.getProductIds()));
        }
        // 物料
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterials())) {
            commonFilters.add(new QFilter("material", "in", reportParam.getMaterials()));
        }
        // 物料分组：分类标准下所选分组（含下级）的物料
        if (!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())) {
            commonFilters.add(new QFilter("material", "in", getGroupMaterialIds()));
        }
        return commonFilters;
    }

    /**
     * Fills periodYearMap: each query period gets the periods of its period type in its year (by
     * begin date) from the year's first period up to and including itself. Returns the first period
     * of the start period's year.
     */
    private Long fillPeriodYearMap() {
        DynamicObject start = QueryServiceHelper.queryOne("bd_period", "id,begindate,periodtype",
                new QFilter("id", "=", reportParam.getStartperiod()).toArray());
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,begindate",
                new QFilter[] {new QFilter("periodtype", "=", start.getLong("periodtype")),
                    new QFilter("id", "<=", reportParam.getEndperiod())}, "begindate");
        int startYear = yearOf(start.getDate("begindate"));
        Long yearFirstPeriod = reportParam.getStartperiod();
        for (DynamicObject period : periods) {
            if (yearOf(period.getDate("begindate")) == startYear) {
                yearFirstPeriod = period.getLong("id");
                break;
            }
        }
        for (DynamicObject queryPeriod : periods) {
            if (!reportParam.getPeriodIds().contains(queryPeriod.getLong("id"))) {
                continue;
            }
            Date end = queryPeriod.getDate("begindate");
            Set<Long> yearPeriods = new LinkedHashSet<>();
            for (DynamicObject period : periods) {
                Date begin = period.getDate("begindate");
                if (yearOf(begin) == yearOf(end) && begin.compareTo(end) <= 0) {
                    yearPeriods.add(period.getLong("id"));
                }
            }
            reportParam.getPeriodYearMap().put(queryPeriod.getLong("id"), yearPeriods);
        }
        return yearFirstPeriod;
    }

    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * The materials classified under the chosen standard in the chosen groups or their sub-groups;
     * {-1} when there are none, so that the filter matches nothing.
     */
    private Set<Long> getGroupMaterialIds() {
        DataSet ds = MaterialGroupHelper.getClassifiedMaterialDataSet(reportParam.getMaterialgrpstd(),
                reportParam.getMatGroupIds());
        Set<Long> materialIds = new HashSet<>(16);
        for (Row row : ds) {
            materialIds.add(row.getLong("material"));
        }
        if (materialIds.isEmpty()) {
            materialIds.add(-1L);
        }
        return materialIds;
    }

    /**
     * 根据成本对象查询差异计算结果中的主成本对象
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, List<Long> costobjectIds) {
        List<QFilter> csfilters = new ArrayList<>(filters);
        csfilters.add(new QFilter("entryentity2.relacostobject2", "in", costobjectIds));
        DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult", "costobject",
                csfilters.toArray(new QFilter[0]), null);
        ds = ds.groupBy(new String[] {"costobject"}).finish();
        Set<Long> objectIds = new HashSet<>(16);
        for (Row row : ds) {
            objectIds.add(row.getLong("costobject"));
        }
        return objectIds;
    }

    /**
     * 联合查询后：物料分类
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "DiffResultCompRptSourceCf_0", "macc-sca-report", new Object[0]));
        transCollector.add(new DiffResultCompRptHandleFinalRow(reportParam, ctx));
    }

    /**
     * The framework groups by the shown keys; the keys added only for the material-group lookup
     * leave the grouping here, after FinalRow has used them.
     */
    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        ctx.getShowKeyCols().removeAll(reportParam.getNeedClearFields());
    }

    /**
     * 分组后：本年累计与未分配差异
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        transCollector.add(new DiffResultCompRptHandleYearFinishRow(reportParam, ctx));
    }

    /**
     * 按汇总依据排序：rows ordered by the shown key columns in their configured order, so that equal
     * keys are next to each other (processRowData merges them).
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        List<String> orderCols = new ArrayList<>(10);
        for (BigTableColConf colConf : ctx.getReportConf().getBigTableColConf()) {
            if (ctx.getShowKeyCols().contains(colConf.getCol())) {
                orderCols.add(colConf.getCol());
            }
        }
        transCollector.add(srcDataDsx -> {
            List<String> sortCols = new ArrayList<>(orderCols.size());
            for (String col : orderCols) {
                if (srcDataDsx.getRowMeta().getFieldIndex(col, false) >= 0) {
                    sortCols.add(col);
                }
            }
            return sortCols.isEmpty() ? srcDataDsx : srcDataDsx.orderBy(sortCols.toArray(new String[0]));
        });
    }

    /**
     * Drops the columns of the difference types not chosen; hides currency, which amount columns
     * take their currency from; quantity columns take their unit from "unit" when it is shown.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        List<String> diffTypes = reportParam.getDiffTypes();
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            AbstractReportColumn col = iterator.next();
            if (!(col instanceof ReportColumn)) {
                continue;
            }
            ReportColumn repCol = (ReportColumn) col;
            String fieldKey = repCol.getFieldKey();
            if (isHiddenDiffType(diffTypes, fieldKey)) {
                iterator.remove();
                continue;
            }
            if ("currency".equals(fieldKey)) {
                repCol.setHide(true);
                continue;
            }
            if (PurDiffAllocRptConstant.qtyField.contains(fieldKey) && ctx.getShowKeyCols().contains("unit")) {
                repCol.setMeasureUnitField("unit");
            }
            if ("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")) {
                repCol.setCurrencyField("currency");
            }
        }
        return cols;
    }

    private static boolean isHiddenDiffType(List<String> diffTypes, String fieldKey) {
        return !diffTypes.contains("P") && PurDiffAllocRptConstant.diffTypes_P_Hide.contains(fieldKey)
                || !diffTypes.contains("Q") && PurDiffAllocRptConstant.diffTypes_Q_Hide.contains(fieldKey)
                || !diffTypes.contains("S") && PurDiffAllocRptConstant.diffTypes_S_Hide.contains(fieldKey)
                || !diffTypes.contains("R") && PurDiffAllocRptConstant.diffTypes_R_Hide.contains(fieldKey)
                || !diffTypes.contains("M") && PurDiffAllocRptConstant.diffTypes_M_Hide.contains(fieldKey)
                || !diffTypes.contains("G") && PurDiffAllocRptConstant.diffTypes_G_Hide.contains(fieldKey)
                || !diffTypes.contains("H") && PurDiffAllocRptConstant.diffTypes_H_Hide.contains(fieldKey)
                || !diffTypes.contains("K") && PurDiffAllocRptConstant.diffTypes_K_Hide.contains(fieldKey)
                || !diffTypes.contains("C") && PurDiffAllocRptConstant.diffTypes_C_Hide.contains(fieldKey)
                || !diffTypes.contains("T") && PurDiffAllocRptConstant.diffTypes_T_Hide.contains(fieldKey)
                || !diffTypes.contains("X") && PurDiffAllocRptConstant.diffTypes_X_Hide.contains(fieldKey)
                || !diffTypes.contains("W") && PurDiffAllocRptConstant.diffTypes_W_Hide.contains(fieldKey)
                || !diffTypes.contains("Y") && PurDiffAllocRptConstant.diffTypes_Y_Hide.contains(fieldKey);
    }
}
