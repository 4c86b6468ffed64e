package kd.macc.sca.report.calcall.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.calcall.handle.CalcAllItemRptHandleLevel;
import kd.macc.sca.report.calcall.handle.CalcAllItemRptHandleSumRow;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

/**
 * 成本计算单全部项目报表的取数：the data handle of the cost calculation item report. It reads
 * the CalcAllItemRptParam that CalcAllItemRptPlugin hands on, limits the report config's single
 * {@code sca_calcresult} block to the chosen org, book, currency, periods and the optional
 * production orgs, cost centers, cost objects, status, materials, material groups and profit
 * center, brings the rows to the level of the display mode (CalcAllItemRptHandleLevel), lets the
 * framework sum them by the key columns, then adds the cost-center subtotals, period subtotals and
 * the grand total (CalcAllItemRptHandleSumRow).
 */
public class CalcAllItemRptSourceCf implements IReportDataHandle {

    private CalcAllItemRptParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.reportParam = (CalcAllItemRptParam) ctx.getParam(CalcAllItemRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        ctx.logInfo(ResManager.loadKDString("查询参数：", "CalcAllItemRptSourceCf_0", "macc-sca-report",
                new Object[0]) + SerializationUtils.toJsonString(reportParam));
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    /**
     * The filters in report column names: org, book, currency and periods always; each optional
     * dimension only when something is chosen. Status "A" or "B" filters, any other value keeps
     * every status. Chosen material groups keep the materials classified under them in the chosen
     * standard.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", reportParam.getOrgId()));
        filters.add(new QFilter("costaccount", "=", reportParam.getCostAccountId()));
        filters.add(new QFilter("currency", "=", reportParam.getCurrencyId()));
        filters.add(new QFilter("period", "in", reportParam.getPeriodIds()));
        if (!CadEmptyUtils.isEmpty(reportParam.getManuOrgIds())) {
            filters.add(new QFilter("manuorg", "in", reportParam.getManuOrgIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostCenterIds())) {
            filters.add(new QFilter("costcenter", "in", reportParam.getCostCenterIds()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getCostObjectIds())) {
            filters.add(new QFilter("costobject", "in", reportParam.getCostObjectIds()));
        }
        if ("A".equals(reportParam.getBizStatus()) || "B".equals(reportParam.getBizStatus())) {
            filters.add(new QFilter("bizstatus", "=", reportParam.getBizStatus()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMulgroupmaterial())) {
            filters.add(new QFilter("material", "in", reportParam.getMulgroupmaterial()));
        }
        if (!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())) {
            filters.add(new QFilter("material", "in", getClassifiedMaterialIds()));
        }
        if (reportParam.getProfitCenterId() != null && reportParam.getProfitCenterId() != 0L) {
            filters.add(new QFilter("profitcenter", "=", reportParam.getProfitCenterId()));
        }
        return filters;
    }

    private Set<Long> getClassifiedMaterialIds() {
        Set<Long> ids = new LinkedHashSet<>();
        DataSet classified = MaterialGroupHelper.getClassifiedMaterialDataSet(reportParam.getMaterialgrpstd(),
                reportParam.getMatGroupIds());
        for (Row row : classified) {
            ids.add(row.getLong("material"));
        }
        return ids;
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CalcAllItemRptHandleLevel(reportParam));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CalcAllItemRptHandleSumRow());
    }
}
