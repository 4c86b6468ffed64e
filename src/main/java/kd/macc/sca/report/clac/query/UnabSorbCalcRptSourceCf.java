package kd.macc.sca.report.clac.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;
import kd.macc.sca.report.clac.handle.UnabSorbCalcRptHandleMatGroup;

/**
 * 未吸收费用计算单-取数. The data handle of sca_unabsorbrptnew: reads the UnabSorbCalcParam that the
 * form plug-in's verifyQuery put into the query under its class name and turns it into the fixed
 * filters of the report config's source block (the absorption adjustments, sca_absorbadjust). Rows
 * are grouped by the key columns with the amount summed: one row per cost sub-element of each period,
 * cost center, cost object and product (or material type), ordered by the key columns so that the
 * form merges the repeated cells of a product's sub-element rows.
 */
public class UnabSorbCalcRptSourceCf implements IReportDataHandle {

    /**
     * The key columns kept when only material types are shown: the form's merge columns of that view,
     * in their order, then the sub-element that the amounts are detailed by. The product material
     * stays a key until UnabSorbCalcRptHandleMatGroup has classified it.
     */
    public static final List<String> ONLY_TYPE_COLS = Arrays.asList("period", "costcenter", "bizstatus",
            "materialgroup", "materialgroupnumber", "productgroup", "productgroupnum", "producttype", "subelement");

    private UnabSorbCalcParam reportParam;

    /**
     * 设置上下文
     *
     * @param ctx 主要包括了报表模板和字段配置
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        this.reportParam = (UnabSorbCalcParam) ctx.getParam(UnabSorbCalcParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        // 仅展示物料类别: the product columns are no keys; the keys take the merge order of that view.
        if (Boolean.TRUE.equals(reportParam.getOnlyMaterialType())) {
            Set<String> keys = new LinkedHashSet<>(ONLY_TYPE_COLS);
            keys.retainAll(ctx.getShowKeyCols());
            ctx.getShowKeyCols().clear();
            ctx.getShowKeyCols().addAll(keys);
            ctx.getShowKeyCols().add("mfgmaterial");
        }
    }

    /**
     * 多个数据块union完成后执行: classifies the product material under the chosen standard.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new UnabSorbCalcRptHandleMatGroup(reportParam, ctx));
    }

    /**
     * The rows ordered by the key columns, so that the form's processRowData finds repeated cells
     * next to each other.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        String[] keys = ctx.getShowKeyCols().toArray(new String[0]);
        transCollector.add(ds -> ds.orderBy(keys));
    }

    /**
     * 设置数据查询条件 (report column names; the source block maps them to its fields)
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> commonFilters = new ArrayList<>(10);
        commonFilters.add(new QFilter("org", "=", reportParam.getOrgId()));
        commonFilters.add(new QFilter("costaccount", "=", reportParam.getCostAccountId()));
        commonFilters.add(new QFilter("currency", "=", reportParam.getCurrencyId()));
        commonFilters.add(new QFilter("period", "in", reportParam.getPeriodIds()));
        if (!CadEmptyUtils.isEmpty(reportParam.getManuOrgIds())) {
            commonFilters.add(new QFilter("manuorg", "in", reportParam.getManuOrgIds()));
        }
        // Chosen cost centers win; a cost center group alone limits the rows to its cost centers.
        if (!CadEmptyUtils.isEmpty(reportParam.getCostCenterIds())) {
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostCenterIds()));
        } else if (reportParam.getCostCenterGroupId() != null) {
            Set<Long> costCenterIds = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter coscenterid",
                    new QFilter("id", "=", reportParam.getCostCenterGroupId()).toArray())) {
                costCenterIds.add(row.getLong("coscenterid"));
            }
            commonFilters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostObjectIds())) {
            commonFilters.add(new QFilter("costobject", "in", reportParam.getCostObjectIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMaterialIds())) {
            commonFilters.add(new QFilter("mfgmaterial", "in", reportParam.getMaterialIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getBizStatus())) {
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizStatus()));
        }
        return commonFilters;
    }
}
