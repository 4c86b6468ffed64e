/*
 * Builds the query setup and column layout for a report of lower-level differences over start,
 * current, transfer-out, end and cumulative stages. setupCtx runs first: it stores the
 * PurDiffAllocParam in a field, turns it into fixed query filters and widens the shown key columns
 * with currency, line type, quantity and unit companions. Every later hook reads that field. The
 * three transFormAfter* hooks each queue one row handler built from the same parameter and
 * context. buildShowColumn drops columns for unselected difference types and plain amount fields,
 * then moves columns named by stage prefix into five header groups placed at the end.
 */
package kd.macc.sca.report.restore.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleFinalRow;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleGroupRow;
import kd.macc.sca.report.restore.handle.PurDiffAllocRptHandleSumRow;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;

public class PurDiffAllocSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(PurDiffAllocSourceCf.class);

    // 数量字段关联
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject", "product", "element",
            "subelement", "material","materialgroup");

    /**
     * Assigned only in setupCtx; the filter, transform and column hooks all dereference it, so
     * they throw NullPointerException if setupCtx has not run on this instance.
     */
    private PurDiffAllocParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The parameter object is looked up in the context under its own class name, and the cast
        // assumes that entry has this type.
        reportParam = (PurDiffAllocParam) ctx.getParam(PurDiffAllocParam.class.getName());
        // 不显示数据块实体
        ctx.setShowBlockEntity(false);
        // When the context has no filter list yet, a new list is set; otherwise the parameter
        // filters are appended, so filters already in the context stay in force.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        // 处理事后维度关联数量字段
        dealDimension(ctx, reportParam);
    }

    /**
     * Records every big-table key column, adds currency and line type to the shown keys, and marks
     * line type for clearing. It also adds a quantity column for each shown dimension, e.g.
     * costcenter shown → costcenternum added. Unit is added when material is shown.
     */
    private void dealDimension(ReportDataCtx ctx, PurDiffAllocParam reportParam) {
        // 主键字段（包含bigtablecol）
        List<String> allkeyCols = filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);
        // 增加币别
        ctx.getShowKeyCols().add("currency");
        // 行类型
        ctx.getShowKeyCols().add("datalinetype");
        reportParam.getNeedClearFields().add("datalinetype");
        // 合计行多维度数量关联
        for (String field : ADD_NUM_FIELDS) {
            if (ctx.getShowKeyCols().contains(field)) {
                ctx.getShowKeyCols().add(field + "num");
            }

        }
        // 合计行多维度单位关联
        if (ctx.getShowKeyCols().contains("material")) {
            ctx.getShowKeyCols().add("unit");
        }
        // 物料分组：新加入物料字段时，需在合计行清除物料
        if(ctx.getShowKeyCols().contains("materialgroup") && ctx.getShowKeyCols().add("material")){
            // 合计行需要清除的字段
            reportParam.getNeedClearFields().add("material");
        }
    }

    /**
     * Returns the configured big-table column names in configuration order, keeping only those the
     * filter accepts; with a null filter every name is kept.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> fsCol = new ArrayList<>(10);
        for (BigTableColConf colConf : bigTableColConf) {
            if (filter == null) {
                fsCol.add(colConf.getCol());
                continue;
            }
            if (filter.filter(colConf)) {
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Reads reportParam, so it is only called after setupCtx has assigned it; org and cost account
     * filters are always added, the rest only when their parameter is set.
     */
    private List<QFilter> getFixedFilter() {
        // 根据报表参数设置过滤查询条件
        List<QFilter> commonFilters = new ArrayList<>(10);
        // 组织
        commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
        // 核算体系
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        // Equal start and end periods give one equality filter, e.g. both P → period = P;
        // otherwise two inclusive bounds period >= start and period <= end.
        if (reportParam.getStartperiod().equals(reportParam.getEndperiod())) {
            commonFilters.add(new QFilter("period", "=", reportParam.getStartperiod()));
        } else {
            // 开始期间
            commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
            // 结束期间
            commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));

        }
        // 主成本对象
        if (!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            // Selected cost objects are not used directly; they are turned into main cost object
            // ids through a query that reuses the org, cost account and period filters built so
            // far.
            Set<Long> objectIds = getDiffCalcResultMainCostObjectId(commonFilters,reportParam.getCostobjectIds());
            commonFilters.add(new QFilter("maincostobject", "in", objectIds));
        }
        // 成本中心
        if (!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));
        }
        // 批次/单据状态
        if ("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
        }
        // 产品
        if(!CadEmptyUtils.isEmpty(reportParam.getProductIds())){
            commonFilters.add(new QFilter("product", "in", reportParam.getProductIds()));
        }
        // 物料
        if(!CadEmptyUtils.isEmpty(reportParam.getMaterials())){
            commonFilters.add(new QFilter("material", "in", reportParam.getMaterials()));
        }
        // 物料分组
        if(reportParam.getMaterialgrpstd().longValue() == MaterialGroupHelper.SYS_STD){
            if(!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())){
                commonFilters.add(new QFilter("materialgroup","in",reportParam.getMatGroupIds()));
            }else{
                // 否则只查询物料字段大于0的数据
                commonFilters.add(new QFilter("material",">",0L));
            }
        }
        return commonFilters;
    }

    /**
     * 根据成本对象查询差异计算结果中的主成本对象
     */
    private static Set<Long> getDiffCalcResultMainCostObjectId(List<QFilter> filters, Object costobjectVal) {
        // The filter list is copied so the related-cost-object condition does not leak into the
        // caller's fixed filters.
        List<QFilter> csfilters = new ArrayList<>(filters);
        csfilters.add(new QFilter("entryentity2.relacostobject2", "in", costobjectVal));
        DataSet ds = QueryServiceHelper.queryDataSet("diffcalcresult", "sca_diffcalcresult",
                "costobject", csfilters.toArray(new QFilter[]{}), null);
        // Grouping by costobject yields one row per distinct main cost object; the set would also
        // remove duplicates.
        DataSet groupDs = ds.groupBy(new String[]{"costobject"}).finish();
        Set<Long> objectIds = new HashSet<>(16);
        for (Row row : groupDs) {
            objectIds.add(row.getLong("costobject"));
        }
        // Both datasets are closed once the ids are copied into the set, grouped one first.
        groupDs.close();
        ds.close();
        return objectIds;
    }

    /**
     * 联合查询后最后的转换
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The interface default runs first, so the final-row handler is queued after any
        // transforms it adds.
        IReportDataHandle.super.transFormAfterUnion(transCollector, ctx);
        ctx.logInfo(ResManager.loadKDString("处理数据块数据", "PurDiffAllocSourceCf_0", "macc-sca-report", new Object[0]));
        transCollector.add(new PurDiffAllocRptHandleFinalRow(reportParam, ctx));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Group plans are cleared after the default hook runs, so none is left when grouping
        // proceeds.
        IReportDataHandle.super.beforeGroupData(ctx);
        /**
         * 禁止分组
         */
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The group-row handler is queued after the interface default's transforms.
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        // 分组后处理
        transCollector.add(new PurDiffAllocRptHandleGroupRow(reportParam, ctx));
    }

    /**
     * 添加合计行后的数据处理
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Only the sum-row handler is queued; unlike the other hooks, the interface default is not
        // called here.
        transCollector.add(new PurDiffAllocRptHandleSumRow(reportParam,ctx));
    }

    /**
     * Builds the five stage groups first, then makes a single pass that removes, flags or
     * re-parents each column, and finally appends the groups.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        // 期初分组
        ReportColumnGroup startdiff = new ReportColumnGroup();
        startdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-期初在产品", "PurDiffAllocSourceCf_6", "macc-sca-report", new Object[0])));
        startdiff.setFieldKey("startdiff");
        // 本期投入
        ReportColumnGroup currdiff = new ReportColumnGroup();
        currdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-本期投入", "PurDiffAllocSourceCf_7", "macc-sca-report", new Object[0])));
        currdiff.setFieldKey("currdiff");
        // 本期差异转出
        ReportColumnGroup compdiff = new ReportColumnGroup();
        compdiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-本期差异转出", "PurDiffAllocSourceCf_8", "macc-sca-report", new Object[0])));
        compdiff.setFieldKey("compdiff");
        // 期末在产品
        ReportColumnGroup enddiff = new ReportColumnGroup();
        enddiff.setCaption(new LocaleString(ResManager.loadKDString("下阶差异-期末在产品", "PurDiffAllocSourceCf_9", "macc-sca-report", new Object[0])));
        enddiff.setFieldKey("enddiff");
        // 累计差异转出
        ReportColumnGroup totaldiff = new ReportColumnGroup();
        totaldiff.setCaption(
                new LocaleString(ResManager.loadKDString("下阶差异-累计差异转出", "PurDiffAllocSourceCf_10", "macc-sca-report", new Object[0])));
        totaldiff.setFieldKey("totaldiff");
        // 是否差异类型
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Each entry is cast to ReportColumn, so the incoming list must not already hold
            // column groups, or the cast throws ClassCastException.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();

            // Each difference-type letter is checked the same way: when it is absent from the
            // chosen types, any column on that letter's hide list is removed and the loop moves
            // on.
            if (!reportParam.getDiffTypes().contains("P") && PurDiffAllocRptConstant.diffTypes_P_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("Q") && PurDiffAllocRptConstant.diffTypes_Q_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("S") && PurDiffAllocRptConstant.diffTypes_S_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("R") && PurDiffAllocRptConstant.diffTypes_R_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("M") && PurDiffAllocRptConstant.diffTypes_M_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("G") && PurDiffAllocRptConstant.diffTypes_G_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("H") && PurDiffAllocRptConstant.diffTypes_H_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("K") && PurDiffAllocRptConstant.diffTypes_K_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("C") && PurDiffAllocRptConstant.diffTypes_C_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("T") && PurDiffAllocRptConstant.diffTypes_T_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("X") && PurDiffAllocRptConstant.diffTypes_X_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("W") && PurDiffAllocRptConstant.diffTypes_W_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            if (!reportParam.getDiffTypes().contains("Y") && PurDiffAllocRptConstant.diffTypes_Y_Hide.contains(fieldKey)) {
                iterator.remove();
                continue;
            }
            // 币别列隐藏
            if("currency".equals(fieldKey)){
                // Currency stays in the list but hidden, and continue keeps it away from the
                // "curr" prefix check below, so it is not moved into the current-period group.
                repCol.setHide(true);
                continue;
            }
            // 数量显示单位,替换单位字段
            if (PurDiffAllocRptConstant.qtyField.contains(fieldKey) && ctx.getShowKeyCols().contains("unit")) {
                repCol.setMeasureUnitField("unit");
            }

            // 设置金额域字段币别
            if("amount".equals(repCol.getFieldType()) &&  ctx.getShowKeyCols().contains("currency")){
                repCol.setCurrencyField("currency");
            }
            // 几个金额字段需隐藏
            if (fieldKey.equals("startamt") || fieldKey.equals("startactcostupamt")) {
                iterator.remove();
                continue;
            }
            if (fieldKey.equals("curramt") || fieldKey.equals("curractcostupamt")) {
                iterator.remove();
                continue;
            }
            if (fieldKey.equals("compamt") || fieldKey.equals("compactcostupamt")) {
                iterator.remove();
                continue;
            }
            if (fieldKey.equals("endamt") || fieldKey.equals("endactcostupamt")) {
                iterator.remove();
                continue;
            }
            if (fieldKey.equals("totalamt") || fieldKey.equals("totalactcostupamt")) {
                iterator.remove();
                continue;
            }
            // The five prefixes cannot both match one key, so each remaining column joins at most
            // one group. For example, startqty has its zero-display flags cleared, joins startdiff
            // and leaves the top level.
            if (fieldKey.startsWith("start")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                startdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("curr")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                currdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("comp")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                compdiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("end")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                enddiff.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("total")) {
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                totaldiff.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // 表头最后添加字段分组
        cols.add(startdiff);
        cols.add(currdiff);
        cols.add(compdiff);
        cols.add(enddiff);
        cols.add(totaldiff);
        return cols;
    }

}
