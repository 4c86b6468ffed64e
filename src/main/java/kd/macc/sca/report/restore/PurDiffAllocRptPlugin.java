/*
 * Drives the filter panel of a purchase-difference allocation report and turns it into the
 * parameter object the query uses. Each lookup (F7) is narrowed by what is already chosen,
 * following the chain organization → cost account → period, currency, material group standard,
 * material group and material, cost center and cost object. A lookup is cancelled with a tip while
 * the field it depends on is still empty. When a field changes, propertyChanged clears the fields
 * that depend on it and refills defaults through setCostAccount, setCurrency and setPeriod, in
 * that order. Before a query, verifyQuery checks the required fields, builds a PurDiffAllocParam
 * and stores it in the query's custom parameters. processRowData, beforeDoOperation and afterQuery
 * then handle merging, export permission and logging.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.restore.model.PurDiffAllocParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.PurDiffAllocSourceCf;

/**
 * 描述: 采购差异分摊流水 表单插件
 */
public class PurDiffAllocRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Shared log service. afterQuery passes it to WriteLogUtils so that each finished query writes
     * one log entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Registers this plugin as the before-F7 listener on every lookup field, so beforeF7Select can
     * add list filters or cancel a lookup based on the property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgs = this.getControl("org");
        orgs.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);

        BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        BasedataEdit beginPeriod = this.getControl("startperiod");
        beginPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        BasedataEdit materials = this.getControl("materials");
        materials.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);

        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        costCenterInput.addBeforeF7SelectListener(this);
    }

    /**
     * Switches on the name of the lookup being opened. Each branch either appends QFilters to the
     * list's filter parameter or shows a tip and cancels. The chosen organization ids are read
     * first because nearly every branch depends on them.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        // Multi-value base-data rows keep the referenced record under fbasedataid, so the id is
        // read from that object. Every multi-select field in this class is read the same way.
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            case "org":
                // 组织：过滤有权限项且启用标准成本的核算组织
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId(),
                        "47150e89000000ac");
                // Keeps only permitted organizations that have a standard-cost start record with
                // app number sca. If there are none, the set holds only -1, so the in filter below
                // is never built from an empty set.
                Set<Long> orgs = this.getStandCostOrgs(hasPermAccountOrgIds);
                // 有权限的核算组织
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // Subordinate organizations are included only when there are 50 candidates or
                // fewer. With 51 or more, the custom parameter is left unset.
                if (orgs.size() <= 50) {
                    // 选中核算组织控制下级
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;

            case "costaccount":
                // 成本账簿：过滤分项结转的成本账簿
                if (org.isEmpty()) {
                    // The cost account lookup needs the organization ids, because
                    // getCostAccountIds selects accounts per organization.
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Only accounts whose cad_sysparam row has itemized reduction on the cost account
                // tab are offered. getCostAccountIds returns {-1} when no such row exists.
                listShowParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("id", "in",
                                getCostAccountIds(orgIds)));
                break;
            case "startperiod":
                // 开始期间：按期间类型和成本账簿起始期间过滤
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Both period lookups need organizations and cost accounts, because the period
                // type and the lower bound both come from the chosen accounts.
                DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PurDiffAllocRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet = new HashSet<>();
                costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));

                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();

                // getPeriodTypeFilter returns null when the chosen accounts use more than one
                // period type. In that case the lookup is cancelled with a tip asking for accounts
                // of a single period type.
                QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet);
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                qFilters.add(filter);
                // Appends a lower bound of id >= smallest start period among the chosen accounts.
                // If no control record exists, it appends id = -1 instead.
                getStartPeriodFilter(qFilters, accountIdSet);

                // Adjustment periods are never offered, whether for the start or the end period.
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                break;
            case "endperiod":
                // 结束期间：按期间类型和成本账簿起始期间过滤
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costAccount2 = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount2)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PurDiffAllocRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet2 = new HashSet<>();
                costAccount2.forEach(c -> accountIdSet2.add(c.getDynamicObject("fbasedataid").getLong("id")));

                ListFilterParameter filterParameter2 = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters2 = filterParameter2.getQFilters();

                QFilter filter2 = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet2);
                if (filter2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                qFilters2.add(filter2);
                getStartPeriodFilter(qFilters2, accountIdSet2);

                qFilters2.add(new QFilter("isadjustperiod", "=", false));
                break;
            case "materials":
                // 存货：过滤核算组织范围内的存货
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Materials are classified under a standard, so the material lookup is blocked
                // until a material group standard is chosen.
                DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialGrpStdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "PurDiffAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> matQFilters = listFilterParameter.getQFilters();
                // The base filter limits materials to those available to the chosen organizations
                // and is added before any group filter.
                matQFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));
                DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
                // When no material group is chosen and the standard has this exact id, only the
                // organization base filter applies. Otherwise materials are further limited to
                // those that getClassifiedMaterialId places under the chosen groups of the chosen
                // standard.
                if (CollectionUtils.isEmpty(mulmaterialGroup) && materialGroupStandard.getLong("id") == MaterialGroupHelper.SYS_STD) {
                    break;
                }
                QFilter classifiedMaterialIdFilter = new QFilter("id", "in", MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard));
                matQFilters.add(classifiedMaterialIdFilter);
                break;
            case "materialgrpstd":
                // 物料分类标准：过滤核算组织可用的物料分类标准
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PurDiffAllocRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Asks the bd service which group standards are usable for bd_material by the
                // chosen organizations. The result is cast to Set<Long>, so the service must
                // return that type.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[] {"bd_material", new ArrayList<>(orgIds), true});
                QFilter grpStdIdFilter = new QFilter("id", "in", ids);
                ListFilterParameter grpStdFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> grpStdQFilters = grpStdFilterParameter.getQFilters();
                grpStdQFilters.add(grpStdIdFilter);
                break;
            case "mulmaterialgroup":
                // 物料分类：按物料分类标准和核算组织过滤
                DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "PurDiffAllocRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "PurDiffAllocRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The bd service builds the group filter itself from the organizations and the
                // chosen standard, and the returned QFilter is added unchanged.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupByOrgs", new Object[] {"bd_material", new ArrayList<>(orgIds), materialgrpstdObj.getPkValue(), false});

                List<QFilter> groupQFilters = listShowParameter.getListFilterParameter().getQFilters();
                groupQFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                // The organization ids and the chosen standard are also handed to the lookup form
                // as custom parameters, next to the filter.
                params.put("useOrgs", orgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "fcostcenter":
                // 成本中心：过滤核算组织下属成本中心
                if (org.isEmpty()) {
                    // Cost centers are chosen per organization, so the lookup is blocked until an
                    // organization is chosen.
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PurDiffAllocRptPlugin_5", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 使用核算组织ID作为过滤条件
                QFilter qfId = null;
                // 核算组织返回成本中心
                for (Long orgId : orgIds) {
                    QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null,
                            this.getView().getFormShowParameter().getAppId(),
                            this.getBillEntityId());
                    if (qfId != null) {
                        qfId = qfId.or(costCenterFilter);
                    } else {
                        qfId = costCenterFilter;
                    }
                }

                // getEliminPriceOrgs maps some of the chosen organizations to lists of cost
                // account ids. The nested loop builds a cost center filter for each organization
                // and account pair.
                Map<Long, List<Long>> grpOrgs = GroupCostHelper.getEliminPriceOrgs(orgIds);
                if (!CadEmptyUtils.isEmpty(grpOrgs)) {
                    // 集团成本组织按成本账簿返回成本中心
                    for (Map.Entry<Long, List<Long>> orgAndCostAccount : grpOrgs.entrySet()) {
                        for (Long costAccountId : orgAndCostAccount.getValue()) {
                            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgAndCostAccount.getKey(), costAccountId,
                                    this.getView().getFormShowParameter().getAppId(),
                                    this.getBillEntityId());
                            if (qfId != null) {
                                qfId.or(grpFilter);
                            }
                        }
                    }
                }
                ListFilterParameter costCenterFilterParameter = listShowParameter.getListFilterParameter();
                // This org-duty condition is added to the list separately, so it applies together
                // with qfId.
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                List<QFilter> costCenterQFilters = costCenterFilterParameter.getQFilters();
                if (qfId != null) {
                    costCenterQFilters.add(qfId);
                }
                costCenterQFilters.add(qfNumber);
                break;
            case "fcostobject":
                // The cost object filter depends on several fields at once, so it is built in its
                // own method.
                this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Runs once the form is bound. If the form was opened with a query param already present, only
     * the summary-key column rules are reapplied. If organizations are already filled, nothing is
     * done. Otherwise the login organization is defaulted, and the column and quantity-column
     * settings are initialized from the current values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
        if (reportQueryParam != null) {
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            return;
        }

        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        if (!org.isEmpty()) {
            return;
        }

        this.initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
        this.showQty(this.getModel().getDataEntity().getString("difftypes"));
    }

    /**
     * Keeps dependent fields consistent. For example, changing org clears account, currency,
     * periods, cost center and cost object. setCostAccount then picks new accounts, which in turn
     * fill currency and periods through setCurrencyAndPeriod.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read. For showkeycols and difftypes its new value is
        // a comma-separated key string.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                //自动带出成本账簿，默认主成本账簿
                this.getModel().setValue("costaccount", null);
                // Currency, periods, cost center and cost object all depend on the organization,
                // so they are cleared before setCostAccount refills the account and what derives
                // from it.
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();
                break;
            case "costaccount":
                // 自动带出币别，当前期间，默认成本账簿主成本核算方案币别、当前期间
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                //汇总依据
                this.showColSet(newValue);
                break;
            case "difftypes":
                //差异类型
                this.showQty(newValue);
                break;
            case "startperiod":
                //校验期间，开始大于结束时自动调整
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                //校验期间，开始大于结束时自动调整
                this.setPeriodRange("end");
                break;
            case "materialgrpstd":
                // 物料分类标准：变化后，物料分类、存货自动清空
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                //物料分类：选择变化后，自动清空存货
                this.getModel().setValue("materials", null);
                break;
            case "fbizstatus":
                // 组装状态：选择变化后，自动清空成本对象
                this.getModel().setValue("fcostobject", null);
                break;
            default:
                break;
        }
    }

    /**
     * Syncs the quantity columns with the chosen difference types. For each of the thirteen type
     * codes, it adds or removes that type's five columns in the showqtycols set, then writes the
     * set back. For example, difftypes "G,H" adds startorddiff, currorddiff, endorddiff,
     * comporddiff and totalorddiff, plus the same five for invoicediff. It removes the five
     * columns of every other code and leaves columns unrelated to any code untouched.
     */
    private void showQty(Object newValue) {
        // 需要用差异类型处理数量列是否展示
        String selectKey = (String) newValue;
        Set<String> diffCol = this.getSelectKeyHashSet(selectKey);
        // 获取现选择列
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
        // 更新
        this.dealDiffQtyFieldSelect("P", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("Q", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("S", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("R", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("M", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("G", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("H", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("K", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("C", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("T", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("X", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("W", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("Y", diffCol, showQtyCol);

        // The joined string ends with a trailing comma, and its order follows HashSet iteration.
        // Readers split the string and discard empty pieces, so neither affects the result.
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    /**
     * Unknown codes map to a null field and leave the set unchanged. Known codes touch exactly the
     * start, curr, end, comp and total columns for their stem.
     */
    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        String field = getDiffField(difftype);
        if (field == null) {
            return;
        }

        if (diffCol.contains(difftype)) {
            showQtyCol.add("start" + field);
            showQtyCol.add("curr" + field);
            showQtyCol.add("end" + field);
            showQtyCol.add("comp" + field);
            showQtyCol.add("total" + field);
        } else {
            showQtyCol.remove("start" + field);
            showQtyCol.remove("curr" + field);
            showQtyCol.remove("end" + field);
            showQtyCol.remove("comp" + field);
            showQtyCol.remove("total" + field);
        }
    }

    /**
     * Maps a one-letter difference type code to its column stem, for example "P" to diffqty. Any
     * code not listed returns null.
     */
    private String getDiffField(String difftype) {
        String field = null;
        switch (difftype) {
            case "G":
                field = "orddiff";
                break;
            case "H":
                field = "invoicediff";
                break;
            case "K":
                field = "feediff";
                break;
            case "M":
                field = "stdcostupamt";
                break;
            case "P":
                field = "diffqty";
                break;
            case "Q":
                field = "madediff";
                break;
            case "R":
                field = "unjoindiffamt";
                break;
            case "S":
                field = "madeupamt";
                break;
            case "T":
                field = "otherdiff";
                break;
            case "C":
                field = "falldiff";
                break;
            case "X":
                field = "reservediffx";
                break;
            case "W":
                field = "reservediffw";
                break;
            case "Y":
                field = "reservediffy";
                break;
            default:
                break;
        }

        return field;
    }

    /**
     * 控制字段是否显示
     * 需要控制字段：成本对象、产品、物料、物料分类、物料分类标准（按照成本对象、产品、物料、物料分类隐藏物料、物料分类标准）
     *
     * @param newValue
     */
    private void showColSet(Object newValue) {
        // The summary-key string is parsed with the same rules as everywhere else, so an empty or
        // null value gives an empty set and all material filters are disabled.
        String selectKey = (String) newValue;
        Set<String> selectSet = this.getSelectKeyHashSet(selectKey);
        //获取物料
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        //设置物料是否可录入
        this.getView().setEnable(isdetail, "materialgrpstd");
        this.getView().setEnable(isdetail, "mulmaterialgroup");
        this.getView().setEnable(isdetail, "materials");
        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }
        //成本对象是否显示判断
        boolean iscostobject = selectSet.contains("costobject");
        //成本对象可见性
        if (iscostobject) {

            this.getView().setVisible(true, "fcostobject", "fbizstatus");
            this.getView().setVisible(false, "fproduct");
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(false, "fcostobject", "fbizstatus");
            this.getView().setVisible(true, "fproduct");
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);

        }
        // 选了物料相关的汇总依据但未选物料时，自动加上物料
        boolean isneedSelMaterial = false;
        // Any key from PurDiffAllocRptConstant.materialField chosen without material causes
        // material to be added and showkeycols to be rewritten. If that write fires
        // propertyChanged again, the second pass finds material already present and writes
        // nothing.
        if (!selectSet.contains("material")) {
            for (String field : PurDiffAllocRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }

        if (isneedSelMaterial) {
            selectSet.add("material");
            this.setShowCol(selectSet);
        }
    }

    /**
     * Joins the keys with a trailing comma, in the same format showQty uses for showqtycols.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
    }

    /**
     * Turns a comma-separated key string into a mutable set. Null or empty input gives an empty
     * set. Empty pieces from leading or doubled commas are removed, so ",a,,b," gives {a, b}.
     * Callers can modify the returned set freely.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet(Arrays.asList(selectKey.split(",")));
            //避免,后面是空串的情况,有可能有空串,所以remove
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }
        return selectSet;
    }

    /**
     * Checks the required fields first, then requires at least one summary key. Only when both
     * pass is the parameter object built and stored under the PurDiffAllocParam class name, and
     * the method returns true.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod", "materialgrpstd");
        // The listed fields must all be filled in the query param. Material group and material are
        // optional, but their standard is required.
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "PurDiffAllocRptPlugin_6", "macc-sca-report", new Object[0]));
            return false;
        }

        // 汇总依据校验
        Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "PurDiffAllocRptPlugin_7", "macc-sca-report", new Object[0]));
            return false;
        }
        PurDiffAllocParam param = buildPurDiffAllocParam(this.getModel().getDataEntity());
        // The parameter object is stored in the custom parameters of this plugin's query param,
        // keyed by the full class name.
        this.getQueryParam().getCustomParam().put(PurDiffAllocParam.class.getName(), param);
        return true;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        if (CadEmptyUtils.isEmpty(rowData)) {
            return;
        }
        //相同数据合并
        if (this.getModel().getDataEntity().getBoolean("mergesame")) {

            //汇总依据
            Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            // Without summary keys there is nothing to group by, so rows are left as they came.
            if (selectSet.isEmpty()) {
                return;
            }
            for (String field : PurDiffAllocSourceCf.ADD_NUM_FIELDS) {
                if (selectSet.contains(field)) {
                    selectSet.add(field + "num");
                }
            }
            Set<String> needDelGroupCols = new HashSet<>(10);
            // 成本要素和子要素列不参与合并
            for (String col : selectSet) {
                // Cost element and sub-element columns are removed from the set, so their values
                // are not merged.
                if (col.startsWith("element") || col.startsWith("subelement")) {
                    needDelGroupCols.add(col);
                }
            }
            selectSet.removeAll(needDelGroupCols);
            ReportUtils.clearFileNameValue(selectSet.toArray(new String[0]), rowData, selectSet.toArray(new String[0]));

        }
    }

    /**
     * Trims the commonfs filter grid after a new data record is created. A column stays only when
     * filterGrid returns true for its field name.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    /**
     * 方法描述:判断是否要过滤掉后面明细字段；
     *
     * @param fieldName
     * @return: boolean
     */
    private boolean filterGrid(String fieldName) {
        // Only the first path segment is checked, and true keeps the column. For example,
        // "costcenter.number" starts with costcenter, which is in the set, so the column is
        // dropped; "material.name" is kept.
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(16);
        removedPros.add("org");
        removedPros.add("costaccount");
        removedPros.add("period");
        removedPros.add("currency");
        removedPros.add("costcenter");
        removedPros.add("costcenternum");
        removedPros.add("unit");
        removedPros.add("materialgroup");
        removedPros.add("productunit");
        removedPros.add("auxpty");
        removedPros.add("version");
        removedPros.add("element");
        removedPros.add("subelement");
        return !removedPros.contains(split[0]);
    }

    /**
     * Copies the panel selections into the query parameter. Multi-select fields become id lists
     * through getDynValues, and single fields become ids through getDynId. The currency also
     * supplies amount and price precision; without a currency, these three stay unset. difftypes
     * becomes a list that is empty rather than null. Unlike getSelectKeyHashSet, empty pieces
     * inside the string are kept.
     */
    private PurDiffAllocParam buildPurDiffAllocParam(DynamicObject dataEntity) {
        PurDiffAllocParam param = new PurDiffAllocParam();
        param.setOrgIds(this.getDynValues(dataEntity, "org"));
        param.setCostaccountIds(getDynValues(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            param.setCurrency(currency.getLong("id"));
            param.setAmtprecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }
        param.setStartperiod(getDynId(dataEntity, "startperiod"));
        param.setEndperiod(getDynId(dataEntity, "endperiod"));
        param.setCostcenterIds(this.getDynValues(dataEntity, "fcostcenter"));
        param.setCostobjectIds(this.getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(this.getDynValues(dataEntity, "fproduct"));
        param.setMaterialgrpstd(this.getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(this.getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(this.getDynValues(dataEntity, "materials"));
        param.setBizstatus(dataEntity.getString("fbizstatus"));
        String diffTypes = dataEntity.getString("difftypes");
        List<String> diffTypeList = null;
        if (StringUtils.isNotEmpty(diffTypes)) {
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        } else {
            diffTypeList = Lists.newArrayList();
        }
        param.setDiffTypes(diffTypeList);
        return param;
    }

    /**
     * Returns the id of a single base-data field, or null when the field is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Returns the referenced ids of a multi-select field in row order, or null when the collection
     * itself is absent.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Compares the begin dates of the two periods and acts only when start is strictly later than
     * end; equal dates are accepted. The end that was just edited wins. For example, with end
     * January and start changed to March, flag begin sets end to March; with start March and end
     * changed to January, flag end sets start to January.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod == null || endperiod == null) {
            return;
        }
        // If either period is missing, the method has already returned, so both begin dates are
        // read from non-null periods.
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }
        if ("begin".equals(flag)) {
            //开始期间大于结束期间，自动把结束期间更改为开始期间
            this.getModel().setValue("endperiod", beginperiod);
            return;
        }

        if ("end".equals(flag)) {
            this.getModel().setValue("startperiod", endperiod);
        }
    }

    /**
     * 默认登录组织
     */
    private void initQueryInfo() {
        // 当前组织为核算组织且有权限时带出组织和成本账簿
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The login organization is defaulted only when it passes both this org-function check and
        // the same permission item used by the organization lookup. Otherwise org stays empty.
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac",
                this.getView().getFormShowParameter().getAppId(), currentOrgId)) {
            // org is multi-valued, so the id is wrapped in an array. The account and its dependent
            // fields are then filled explicitly, and the whole view is refreshed.
            this.getModel().setValue("org", new Object[] {currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }
    }

    /**
     * 方法描述:核算组织变化时，成本账簿字段自动带出。
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();

        // With no organization there is nothing to derive, so only costaccount is cleared.
        DynamicObjectCollection org = (DynamicObjectCollection) model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));

        DynamicObjectCollection costAccounts = this.getCostAccount(orgIds);
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();

        // Groups the enabled standard-cost account rows by organization, so each organization's
        // candidate accounts can be examined together.
        for (DynamicObject costAccount : costAccounts) {
            //拿到组织的所有成本账簿
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
        }

        List<Long> accountIds = new ArrayList<>();
        // Each organization contributes at most one account. If it has one, that account is used.
        // If it has several, the first marked ismainaccount is used; with none marked, the
        // organization contributes nothing. For example, org A with only account 11 gives 11, and
        // org B with 21 and main 22 gives 22.
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            // 当核算组织仅有一个成本账簿，则直接返回
            if (values.size() == 1) {
                accountIds.add(values.get(0).getLong("accountid"));
                continue;
            }
            for (DynamicObject value : values) {
                // 当核算组织 有多个成本账簿，返回主成本账簿
                if (value.getBoolean("ismainaccount")) {
                    accountIds.add(value.getLong("accountid"));
                    break;
                }
            }
        }

        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        // Reads the current period of each picked account from the system control entity. The
        // result only decides whether the accounts agree.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[] {orgQF, costAccountQF});

        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }

        // 当前期间一致时才带出成本账簿
        if (accountIds.isEmpty() || periods.size() > 1) {
            this.getModel().setValue("costaccount", null);
            return;
        } else {
            // Keeps only picked accounts that also use itemized reduction, the same rule the cost
            // account lookup applies. A default is therefore always an account the lookup would
            // offer.
            Set<Long> costAccountIds = this.getCostAccountIds(orgIds);
            Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
            if (collectIds.isEmpty()) {
                this.getModel().setValue("costaccount", null);
                return;
            }

            // The filtered ids are written as an array, because costaccount is multi-valued.
            // Currency and periods are then derived from them.
            model.setValue("costaccount", collectIds.toArray());
            this.getView().updateView("costaccount");
            this.setCurrencyAndPeriod();
        }
    }

    /**
     * Order matters. setCurrency can clear costaccount when the currencies differ, and setPeriod
     * reads costaccount after it, then clears or fills the periods.
     */
    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * 方法描述:成本账簿改变时，币别公共字段自动带出。
     */
    public void setCurrency() {
        // Collects the costing policy of each chosen account and looks up the policies'
        // currencies. Accounts without a policy are skipped. No currency clears the field. Two or
        // more distinct currencies show a tip and clear the accounts. Exactly one currency is set:
        // two accounts whose policies share currency id 7 give 7.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> calpolicys = new HashSet<>();
        for (DynamicObject row : dynamicObjects) {
            DynamicObject dynamicObject = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
            if (dynamicObject != null) {
                calpolicys.add(dynamicObject.getLong("id"));
            }
        }

        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
                new QFilter[] {new QFilter("id", "in", calpolicys)});
        for (DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }

        if (currencyIds.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }

        if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "PurDiffAllocRptPlugin_8", "macc-sca-report", new Object[0]));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
            return;
        }
        // Exactly one id is in the set here, so element 0 is the shared currency.
        this.getModel().setValue("currency", currencyIds.toArray()[0]);
        this.getView().updateView("currency");
    }

    /**
     * 方法描述:成本账簿改变时，开始期间和结束期间自动带出成本账簿的当前期间。
     */
    public void setPeriod() {
        // Loads control rows for the chosen organizations and accounts, sorted by current period
        // descending. Distinct periods keep that order, so periods.get(0) is the largest current
        // period value, and both start and end are set to it. For example, current periods 105 and
        // 103 set both fields to 105. Mixed period types show a tip and clear both fields.
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection) this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));
        // If either set is empty, the query filters cannot be built, so both period fields are
        // cleared instead.
        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }

        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, "
                        + "entry.currentperiod AS currentperiod",
                new QFilter[] {orgQF, costAccountQF}, "entry.currentperiod desc");

        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            List<Long> periods = new ArrayList<>(10);
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long currentPeriod = dynamicObject.getLong("currentperiod");
                if (!periods.contains(currentPeriod)) {
                    periods.add(currentPeriod);
                }
                periodTypes.add(dynamicObject.getLong("periodtype"));
            }
            // 期间类型不一致，提示用户并清空期间
            if (periodTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "PurDiffAllocRptPlugin_2", "macc-sca-report", new Object[0]));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else if (!CadEmptyUtils.isEmpty(periods)) {
                this.getModel().setValue("startperiod", periods.get(0));
                this.getModel().setValue("endperiod", periods.get(0));
            } else {
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            }
        }
        // Both fields are refreshed on every path except the early return, including after they
        // are cleared.
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * 获取启用标准成本的成本账簿
     *
     * @param orgIds
     * @return 返回组织和成本账簿
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        // Returns one row per enabled account entry of the given organizations, with orgid,
        // accountid and ismainaccount. setCostAccount relies on these three aliases.
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", true);
        return QueryServiceHelper.query("sca_startstdcost",
                "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount",
                new QFilter[] {accountorgQF, enablestdtQF});
    }

    /**
     * 获取期间类型的筛选
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        // Has three outcomes. No standard-cost rows for the app, organizations and accounts give
        // periodtype > 0, which accepts any positive type. One type gives periodtype in that type.
        // Several types give null, and callers cancel the lookup.
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype",
                new QFilter[] {qfAppNum, qfOrg, qfCostAccount});

        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result) {
            periodTypeIds.add(row.getLong("periodtype"));
        }

        if (periodTypeIds.size() > 1) {
            return null;
        }
        return new QFilter("periodtype", "in", periodTypeIds);
    }

    /**
     * 获取期间的filter
     *
     * @param qFilters
     * @param costAccountId
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId) {
        // 获取成本账簿的起始期间
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        // Only the cost accounts are filtered, not the organizations. The smallest startperiod id
        // over all rows becomes the bound id >= it, so start ids 120 and 100 give id >= 100. With
        // no row, the list is limited to id = -1.
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod"
                , filter.toArray());

        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }

        long startPeriod = result.get(0).getLong("startperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }

        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result) {
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod) {
                lastPeriod = period;
            }
        }

        qFilters.add(new QFilter("id", ">=", startPeriod));
    }

    /**
     * 获取启用标准成本核算方案的核算组织
     *
     * @param hasPermAccountOrgIds 有权限项的核算组织
     * @return
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // Looks only at sca start records of the permitted organizations. Duplicate organizations
        // collapse in the set, and -1 stands in when no organization qualifies.
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);

        // 查询启用标准成本的核算组织
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[] {filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }

    /**
     * 获取分项结转的核算方案对应的成本账簿ID
     *
     * @param orgIds
     * @return
     */
    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        Set<Long> costIds = new HashSet<>();
        // Shared by the cost account lookup and setCostAccount, so both apply the same
        // itemized-reduction rule. The -1 entry appears only when no row matches.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("reductstrategy", "=", "ITEMIZED_REDUCT");
        filter.and("tab", "=", "costaccounttabpage");
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId",
                new QFilter[] {filter});

        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }

        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));
        return costIds;
    }

    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Requires organizations and cost accounts before the lookup opens. GroupCostHelper
        // supplies the cad_costobject filter for the chosen accounts. It is then ANDed with the
        // chosen cost centers, if any, and with bizstatus only when it is "A" or "B"; any other
        // value, including empty, does not narrow the list.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();

        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");
        DynamicObjectCollection costAccounts = dataModel.getDynamicObjectCollection("costaccount");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataModel.getString("fbizstatus");

        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "PurDiffAllocRptPlugin_5", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        if (costAccounts.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PurDiffAllocRptPlugin_1", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }

        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();

        costAccounts.forEach(ca -> costAccountIds.add(ca.getDynamicObject("fbasedataid").getLong("id")));
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));

        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(costAccountIds, "cad_costobject");
        // 过滤成本中心
        if (!CollectionUtils.isEmpty(costCenter)) {
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", centerId));
        }

        // 过滤组装状态
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }

        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Uses the model's entity type name as the bill id for permission checks, cost center filters
     * and the query log.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)) {
            return;
        }

        if ("exportexcel".equals(operateKey)) {
            for (DynamicObject orgRow : org) {
                if (!PermItemCheckHelper.isPerm(this.getBillEntityId(), "4730fc9f000004ae",
                        this.getView().getFormShowParameter().getAppId(), orgRow.getDynamicObject("fbasedataid").getLong("id"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“导出”权限，请联系管理员。", "PurDiffAllocRptPlugin_13", "macc-sca-report", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "PurDiffAllocRptPlugin_10", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "PurDiffAllocRptPlugin_12", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getModel());
    }
}
