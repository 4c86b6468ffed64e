/*
 * Drives the filter form of a report that compares costs between a cost account and a comparison
 * cost account, each tied to an accounting org. When the form binds, it fills defaults in order:
 * org, then cost account, then currency, then the period range, because each step reads what the
 * one before it set. Every lookup field routes through one beforeF7Select that narrows the list
 * from values already chosen, and propertyChanged clears or recomputes the fields that depend on
 * the one that changed. Before a query it checks the required filters and flags accounts outside
 * the permitted set; afterwards it hides columns and writes an operation log.
 */
package kd.macc.sca.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 *
 * 按核算组织成本分析表(报表)插件
 */
public class CostAnalyzeByOrgRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Fetched once per plugin instance; afterQuery is its only user, where it writes the query
     * log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * All ten lookup fields register this same listener, so beforeF7Select must tell them apart by
     * property name. A new lookup field needs both a registration here and a case there, or it
     * opens without any filtering.
     */
    @Override
    public void registerListener(EventObject e) {
        // 为各基础资料字段注册F7选择监听
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit compareCostAccount = this.getControl("comparecostaccount");
        compareCostAccount.addBeforeF7SelectListener(this);

        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);

        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        MulBasedataEdit mulproduct = this.getControl("mulproduct");
        mulproduct.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");
        mulmaterialtype.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmaterial = this.getControl("mulmaterial");
        mulmaterial.addBeforeF7SelectListener(this);

        MulBasedataEdit mulprofitcenter = this.getControl("mulprofitcenter");
        mulprofitcenter.addBeforeF7SelectListener(this);

        MulBasedataEdit comparemulprofitcenter = this.getControl("comparemulprofitcenter");
        comparemulprofitcenter.addBeforeF7SelectListener(this);

    }

    /**
     * The base binding runs first so init sees the bound data. init returns early when org already
     * has a value, so only a form with no org receives the computed defaults.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        init();
    }

    /**
     * Adds the app number to the filter and marks the query with notQuery when the chosen cost
     * account is not among those the user may pick. costaccount must be non-null here, since
     * getLong is called on it directly.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        // 应用编码
        String appId = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        filterInfo.addFilterItem("appnum", appId, "=");
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        // Set difference as a membership test: with chosen id 5 and allowed {3,4}, accSet stays
        // {5}, so the flag is added. With allowed {5,7}, accSet becomes empty and nothing is
        // added.
        Set<Long> accSet = Sets.newHashSet();
        accSet.add(costaccount.getLong("id"));
        Set<Long> allCostaccountSet = getCostAccountF7Id(appId);
        accSet.removeAll(allCostaccountSet);
        if (!accSet.isEmpty()) {
            filterInfo.addFilterItem("notQuery", true, "=");
        }
        queryParam.setFilter(filterInfo);
    }

    /**
     * Collects cost account ids from standard cost start entries whose org the user has permission
     * on, whose entry is enabled and initialized, and whose app number matches. Returning a Set
     * drops an account that appears on several entries, and no match gives an empty set, which
     * makes beforeQuery flag any chosen account.
     */
    private Set<Long> getCostAccountF7Id(String appNum) {
        List<Long> permAccountOrgIds =
                OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), getView().getFormShowParameter().getAppId());
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
        // The enabled and initialized conditions are on entry rows, so they match per entry, not
        // per header.
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);

        QFilter[] filters = new QFilter[] { orgFilter, isEnabledFilter, isInitFilter, appnumFilter };
        DynamicObjectCollection costAccountIds =
                QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        if (!costAccountIds.isEmpty()) {
            return costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid"))
                    .collect(Collectors.toSet());
        }
        return Sets.newHashSet();
    }

    /**
     * 按字段设置F7选择的过滤条件，前置字段未选择时提示并取消选择
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name chooses the switch case below; names without a case leave the lookup
        // unfiltered.
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // This is the lookup's own filter list, so anything added to it narrows the rows the user
        // sees. The cases that call getListFilterParameter().getQFilters() again are adding to
        // this same list.
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject compareorg = this.getModel().getDataEntity().getDynamicObject("compareorg");

        // Holds the org and then the compare org, so it has zero, one or two entries. When both
        // point to the same org the id appears twice. The material group standard, material type,
        // material and product cases all pass this list on.
        List<Long> createOrgIds = new ArrayList(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
        }
        if (compareorg != null) {
            createOrgIds.add(compareorg.getLong("id"));
        }

        switch (name) {
            // 查询条件成本账簿
            case "costaccount":
            // With no account given, getCostAccountF7By returns every permitted, enabled and
            // initialized account.
            List<Long> costAccountIds = getCostAccountF7By(null);
            qFilters.add(
                new QFilter("id", "in", costAccountIds)
            );

            break;

            // 查询条件 比较成本账簿
            case "comparecostaccount":
                // The compare account list depends on the main account's calculation policy, so
                // the main account must be chosen first. Without it, the tip is shown and the
                // lookup is cancelled.
                DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costaccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                costAccountIds = getCostAccountF7By(costaccount);
                qFilters.add(
                    new QFilter("id", "in", costAccountIds)
                );
            break;

            // 查询条件 开始期间
            case "startperiod":
            case "endperiod":
                // Start and end periods share this branch. Both accounts and both orgs must be
                // present. setOrg fills each org from its account's calorg, so a missing org here
                // means that account has no accounting org.
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿对应的核算组织未维护。", "CostAnalyzeByOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject compareCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
                if (compareCostAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (compareorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("比较成本账簿对应的比较核算组织未维护。", "CostAnalyzeByOrgRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // 使用期间过滤，比较账簿的过滤有值时合并
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
                QFilter usePeriodForCompFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(compareorg.getPkValue())), Long.valueOf(String.valueOf(compareCostAccount.getPkValue())));
                
                // The compare filter's value is read as a long. Only when that value is not empty
                // is it merged; otherwise the main book's filter is used alone.
                if (!CadEmptyUtils.isEmpty(Long.valueOf(Long.parseLong((usePeriodForCompFilter.getValue().toString())))) ) {
                    usePeriodFilter = usePeriodFilter.or(usePeriodForCompFilter);
                }

                listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
            break;

            // 查询条件 物料分类标准
            case "materialgrpstd":
                // Asks the bd service for the group standard ids available to the selected orgs
                // and limits the lookup to those ids.
                Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs",
                new Object[] { "bd_material", createOrgIds, Boolean.TRUE });

                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;

            // 查询条件 物料分类
            case "mulmaterialtype":
                // Material types belong to a standard, so the standard must be chosen first. The
                // service returns the filter for that standard and those orgs. The orgs and the
                // standard also go to the list form as custom params.
                DynamicObject materialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "CostAnalyzeByOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                    new Object[] { "bd_material", createOrgIds, materialgrpstd.getPkValue(), false });

                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", createOrgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
            break;

            // 查询条件 物料
            case "mulmaterial":
            // 物料分类标准
            DynamicObject newMaterialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
            // Materials need the standard and both orgs. The tips mention cost accounts because
            // the orgs are derived from them.
            if (newMaterialgrpstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "CostAnalyzeByOrgRptPlugin_4", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 成本账簿
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (compareorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // Limits materials to those available to the selected orgs before any classification
            // filter is added.
            qFilters.add(MatBaseDataFilterHelper.getBaseFilter(createOrgIds));

            DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection)this.getModel().getValue("mulmaterialtype");
            // A classification filter is added when material types are chosen, or when the
            // standard id differs from the literal shown. With no types and that standard, only
            // the org filter applies.
            if (!CollectionUtils.isEmpty(mulmaterialtype) || newMaterialgrpstd.getLong("id") != MaterialGroupHelper.SYS_STD) {
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialtype, false, newMaterialgrpstd));
            }

            listShowParameter.setF7ClickByFilter(false);

            break;

            // 查询条件 产品
            case "mulproduct":
            //成本账簿
            if (org == null) {
                // Products need only the two orgs, not the material standard, and are filtered by
                // the same org base filter as materials.
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (compareorg== null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByOrgRptPlugin_2", "macc-sca-report", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(createOrgIds);
            qFilters.add(matOrgFilter);
            listShowParameter.setF7ClickByFilter(false);
            break;

            // 查询条件 利润中心
            case "mulprofitcenter":
                // 成本账簿
                DynamicObject profitCostAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                // Cancels and breaks out; nothing follows the switch, so this ends the method the
                // same way return does in other cases.
                if (profitCostAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }

                DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("mulprofitcentergroup"); // 利润中心组
                // Org becomes a one-element set or null. The selected profit center groups become
                // a set of their fbasedataid ids, or null when none are chosen. The resulting ids
                // limit the lookup.
                List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(org == null ? null : Collections.singleton(org.getLong("id")), (profitCenterGroup == null || profitCenterGroup.isEmpty()) ? null : profitCenterGroup
                    .stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));

                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
            break;

            // 查询条件 比较利润中心
            case "comparemulprofitcenter":
                // 比较成本账簿
                DynamicObject compareProfitCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
                // Mirrors the profit center case but reads the compare account, compare org and
                // compare group.
                if (compareProfitCostAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }

                DynamicObjectCollection compareProfitCenterGroup = (DynamicObjectCollection)this.getModel().getValue("compareprofitcentergroup"); // 利润中心组
                List<Long> compareProfitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(compareorg == null ? null : Collections.singleton(compareorg.getLong("id")), (compareProfitCenterGroup == null || compareProfitCenterGroup.isEmpty()) ? null : compareProfitCenterGroup
                    .stream().map(r -> ((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));

                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", compareProfitCenterIds));
            break;
            
            default:
            break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so newValue is the value of the first
        // changed row.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            // The org and currency follow the main account, and the compare account is set to the
            // same value. Periods are recomputed only in the comparecostaccount case.
            case "costaccount": // 成本账簿
                // 带出核算组织和币种，并同步比较成本账簿
                setOrg(newValue, "org");
                setCurrency();
                getModel().setValue("comparecostaccount", newValue);

            break;
            case "comparecostaccount": // 比较成本账簿
            // Fills compareorg from the new compare account, then resets the periods if the
            // current ones fall outside the usable range.
            setOrg(newValue, "compareorg");
            setStartAndEndPeriod();
            break;
            case "startperiod": // 开始期间
            // Start and end are kept ordered: the end period moves to the start period, never the
            // other way round.
            adjustEndPeriodByStartPeriod(newValue);
            break;
            case "endperiod": // 结束期间
            adjustEndPeriodByEndPeriod(newValue);
            break;
            case "materialgrpstd": // 物料分类标准
            // 物料分类标准改变时，清空物料分类和物料
            getModel().setValue("mulmaterialtype", null);
            getModel().setValue("mulmaterial", null);
            break;
            case "mulmaterialtype": // 物料分类
            // 物料分类改变时，清空物料
            getModel().setValue("mulmaterial", null);
            break;

            case "onlysumrow":
            // onlysumrow and sumbyperiod exclude each other: checking one unchecks the other,
            // while unchecking one leaves the other alone.
            if ((Boolean)newValue) {
                // 勾选仅显示汇总行时，自动取消按期间汇总的勾选
                getModel().setValue("sumbyperiod", false);
            }
            break;
            case "sumbyperiod":
            if ((Boolean)newValue) {
                // 按期间汇总时，自动取消仅显示汇总行的勾选
                getModel().setValue("onlysumrow", false);
            }
            break;
            case "mulprofitcentergroup": // 利润中心组
            // 改变 查询条件 利润中心组，清空查询条件 利润中心
            getModel().setValue("mulprofitcenter", null);
            break;

            case "compareprofitcentergroup": // 比较利润中心组
            // 改变 查询条件 利润中心组，清空查询条件 比较利润中心
            getModel().setValue("comparemulprofitcenter", null);
            break;
            default:
            break;
        }
    }

    /**
     * Reads the main org and cost account, not the compare pair, and does nothing if either is
     * missing. Existing periods are kept when both are set and do not exceed the upper bound;
     * otherwise both are set to the current period. Example: bound 120, start 100, end 110 keeps
     * both. A missing end (taken as 0) replaces both.
     */
    private void setStartAndEndPeriod() {
        Object org = this.getModel().getValue("org");
        Object costAccount = this.getModel().getValue("costaccount");
        if (org == null || costAccount == null) {
            return;
        }
        long orgId = ((DynamicObject)org).getLong("id");
        long costAccountId = ((DynamicObject)costAccount).getLong("id");
        QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(orgId, costAccountId);
        // Relies on the usable-period filter having at least two nests, the second holding a Long
        // upper bound; otherwise the cast or get throws.
        Long endPeriod = (Long)((QFilter.QFilterNest)usePeriodFilter.getNests(true).get(1)).getFilter().getValue();

        Object temp_startPeriod = this.getModel().getValue("startperiod");
        Object temp_endPeriod = this.getModel().getValue("endperiod");

        Long temp_startPeriodId = temp_startPeriod==null?0L:((DynamicObject)temp_startPeriod).getLong("id");
        Long temp_endPeriodId = temp_endPeriod==null?0L:((DynamicObject)temp_endPeriod).getLong("id");

        // Period ids are compared as ordered numbers against the bound.
        if (temp_startPeriodId > 0L && temp_startPeriodId <= endPeriod && temp_endPeriodId > 0L && temp_endPeriodId <= endPeriod) {
            return;
        }

        Long curPeriod = getCalCurPeriod(orgId, costAccountId);
        // When no current period is found, the fields keep their values, but the view is still
        // refreshed.
        if (!CadEmptyUtils.isEmpty(curPeriod)) {
            this.getModel().setValue("startperiod", curPeriod);
            this.getModel().setValue("endperiod", curPeriod);
        }
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * Reads the current period of the given org and cost account from the calculation control
     * entries, and returns 0L when no row matches.
     */
    private Long getCalCurPeriod(Long org, Long costAccount) {
        QFilter periodfilter = new QFilter("org", "=", org);
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccount));

        DynamicObject calSysctrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod.id currentperiod", periodfilter.toArray());
        return calSysctrlEntity == null ? 0L : calSysctrlEntity.getLong("currentperiod");
    }

    /**
     * 查询条件校验 校验成本账簿、比较成本账簿、开始会计期间、结束会计期间、产品、币种和物料分类标准不能为空
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each missing filter throws a KDBizException, which stops the query with a message. The
        // checks run in order, so the first gap found is the only one reported. Currency is filled
        // automatically from the account, which is why its message points at the account.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costAccount = filter.getDynamicObject("costaccount");
        if (costAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeByOrgRptPlugin_5", "macc-sca-report", new Object[0]));
        }
        DynamicObject compareCostAccount = filter.getDynamicObject("comparecostaccount");
        if (compareCostAccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择要比较的成本账簿。", "CostAnalyzeByOrgRptPlugin_6", "macc-sca-report", new Object[0]));
        }
        DynamicObject startPeriod = filter.getDynamicObject("startperiod");
        if (startPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请选择开始期间。", "CostAnalyzeByOrgRptPlugin_7", "macc-sca-report", new Object[0]));
        }
        DynamicObject endPeriod = filter.getDynamicObject("endperiod");
        if (endPeriod == null) {
            throw new KDBizException(ResManager.loadKDString("请选择结束期间。", "CostAnalyzeByOrgRptPlugin_8", "macc-sca-report", new Object[0]));
        }
        DynamicObjectCollection mulProduct = filter.getDynamicObjectCollection("mulproduct");
        if (CadEmptyUtils.isEmpty(mulProduct)) {
            throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostAnalyzeByOrgRptPlugin_9", "macc-sca-report", new Object[0]));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "CostAnalyzeByOrgRptPlugin_10", "macc-sca-report", new Object[0]));
        }
        // The material group standard is read from the form model, not from the query filter like
        // the fields above.
        DynamicObject materialGrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
        if (materialGrpstd == null) {
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准。", "CostAnalyzeByOrgRptPlugin_4", "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        // Column visibility follows the current model flags: onlymaterialtype hides the material
        // detail columns, and sumbyperiod hides entryperiod. Unchecking a flag shows those columns
        // again.
        List<AbstractReportColumn> columns = event.getColumns();
        boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
        boolean sumbyperiod = this.getModel().getDataEntity().getBoolean("sumbyperiod");
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)col;
                String key = reportColumn.getFieldKey();
                if ("material".equals(key) || "materialbaseunit".equals(key) || 
                    "materialnumber".equals(key) || "materialname".equals(key) || 
                    "materialmodelnum".equals(key)) {
                    reportColumn.setHide(onlymaterialtype);
                }
                if ("entryperiod".equals(key)) {
                    reportColumn.setHide(sumbyperiod);
                }
            }
        }
        super.afterCreateColumn(event);
    }

    //设置成本账簿和比较成本账簿，带入核算组织成本账簿下，核算组织下仅一个符合条件成本账簿，则带出，否则不带出
    private void setCostAccount(Object org, String appnum) {
        // No org clears the accounts and the currency. Otherwise an account is filled only when
        // exactly one qualifies, and it is copied to the compare account. With none or several,
        // both accounts and both orgs are cleared. Example: an org with two started accounts ends
        // with empty org, compareorg and accounts.
        if (org == null) {
            getModel().setValue("costaccount", null);
            getModel().setValue("currency", null);
            getModel().setValue("comparecostaccount", null);
            return;
        }

        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"), appnum);
        if (mainBookId != 0L) {
            getModel().setValue("costaccount", mainBookId);
            getModel().setValue("comparecostaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
            getModel().setValue("comparecostaccount", null);

            getModel().setValue("org", null);
            getModel().setValue("compareorg", null);
            getView().updateView("org");
            getView().updateView("compareorg");
        }
        getView().updateView("costaccount");
        getView().updateView("comparecostaccount");
    }

    /**
     * Loads the account's calorg from the cache and writes its id into setField, either org or
     * compareorg. A null account, an account not found or one with no calorg clears the field.
     */
    private void setOrg(Object costAccount, String setField) {
        if (costAccount == null) {
            getModel().setValue(setField, null);
        } else {
            QFilter orgFilter = new QFilter("id", "=", ((DynamicObject)costAccount).getLong("id"));
            DynamicObject costAccountInfo = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "calorg", new QFilter[] { orgFilter });
            if (costAccountInfo == null || costAccountInfo.getDynamicObject("calorg") == null) {
                getModel().setValue(setField, null);
            } else {
                getModel().setValue(setField, costAccountInfo.getDynamicObject("calorg").getLong("id"));
            }
        }
        getView().updateView(setField);
    }

    /**
     * The form's entity name, used as the key for permission lookups and in the operation log.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * 标准成本启动表
     * ‌【启用状态】=启动已初始化；
     * ‌【使用范围】=有权限的核算组织；
     */
    private List<Long> getCostAccountF7By(DynamicObject costAccount) {
        // 有权限的核算组织
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
            getView().getFormShowParameter().getAppId());

        // 范围包含该核算组织
        QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);

        // =启动已初始化
        orgFilter.and(new QFilter("entryentity.isenabled", "=", true));
        orgFilter.and(new QFilter("entryentity.isinit", "=", true));
        orgFilter.and(new QFilter("appnum", "=",  AppIdHelper.getCurAppNumAndDefaultSca(getView())));

        // 标准成本启动单据
        List<Long> useStdCostAccountIds = getUseStdCostAccount(orgFilter);

        // Without an account this returns all permitted, enabled, initialized accounts for the
        // current app. With an account, it keeps only accounts whose calculation policy has the
        // same currency and period type.
        if (costAccount == null) {
            return useStdCostAccountIds;
        }

        /**
        * 取报表查询参数中【成本账簿】在标准成本启动表上的【成本核算方案】，
        * 按其币种和期间类型过滤可比较的成本账簿；
        */
        QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccount.getPkValue());
        // Reads the given account's policy currency and period type from its start entry, which is
        // limited by the same permission and status conditions.
        DynamicObject startStdCost = QueryServiceHelper.queryOne("sca_startstdcost", "entryentity.calpolicy.currency currency,entryentity.calpolicy.periodtype periodtype",
                new QFilter[]{orgFilter, costAccountFilter});

        if (startStdCost == null) {
            // The account has no qualifying start entry, so the compare lookup is given an empty
            // id list.
            useStdCostAccountIds.clear();
            return useStdCostAccountIds;
        }

        orgFilter.and(new QFilter("entryentity.calpolicy.currency", "=", startStdCost.getLong("currency")));
        orgFilter.and(new QFilter("entryentity.calpolicy.periodtype", "=", startStdCost.getLong("periodtype")));

        return getUseStdCostAccount(orgFilter);
    }

    // 核算组织下仅有一个可用成本账簿时返回其id，否则返回0
    private Long getCostAccountByAccoutOrg(Long accountOrgId, String appnum) {

        // Returns the id only when exactly one entry row matches; no match or several matches give
        // 0L. Rows are not deduplicated, so the same account on two entries also counts as several
        // and gives 0L.
        QFilter orgFilter = new QFilter("org", "in", accountOrgId);
        orgFilter.and(new QFilter("entryentity.isenabled", "=", true));
        orgFilter.and(new QFilter("entryentity.isinit", "=", true));
        orgFilter.and(new QFilter("appnum", "=", appnum));

        List<Long> useStdCostAccountIds = getUseStdCostAccount(orgFilter);
        if (useStdCostAccountIds.size() == 0) {
            return 0L;
        }
        if (useStdCostAccountIds.size() == 1) {
            return useStdCostAccountIds.get(0);
        }
        return 0L;
    }

    // 查询标准成本启动表中符合条件的成本账簿id
    private List<Long> getUseStdCostAccount(QFilter filter) {
        // Each matching entry row adds one id, in query order; duplicates are kept.
        DynamicObjectCollection results = QueryServiceHelper.query("sca_startstdcost","entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", new QFilter[] { filter });

        List<Long> useStdCostAccountIds = new ArrayList(100);

        results.forEach(p -> {
            useStdCostAccountIds.add(p.getLong("id"));
        });

        return useStdCostAccountIds;
    }

    /**币种 */
    public void setCurrency() {
        // Currency comes from the account's calculation policy row. Each missing step (no account,
        // no policy, no policy row) clears the currency instead of leaving an old value.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
            new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id"))});

        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**如果开始期间>结束期间，则将结束期间设为开始期间 */
    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // Either period being empty leaves things as they are. Example: start 105 with end 100
        // sets end to 105. Ids are compared as ordered numbers.
        if (startPeriod == null) {
            return;
        }

        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        if (endPeriod == null) {
            return;
        }

        // 如果开始期间>结束期间，则将结束期间设为开始期间
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject)startPeriod).getLong("id");
        if (startPeriodId > endPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**如果结束期间<开始期间，则将结束期间设为开始期间 */
    private void adjustEndPeriodByEndPeriod(Object endPeriod) {
        // Example: end 98 with start 100 sets end back to 100. The end period is the one adjusted,
        // so the start the user chose stays.
        if (endPeriod == null) {
            return;
        }

        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
        if (startPeriod == null) {
            return;
        }

        // 如果结束期间<开始期间，则将结束期间设为开始期间
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject)endPeriod).getLong("id");
        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    private void init() {
        // An org already present means defaults were applied or bound, so nothing is recomputed.
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }

        // The request's current org becomes the default only when this org function check passes
        // and the org is in the user's permitted account orgs.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");

        // 核算组织
        List<Long> permAccountOrgIds =
            OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), getView().getFormShowParameter().getAppId());

        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
            this.getModel().setValue("compareorg", currentOrgId);
            this.getView().updateView("org");
            this.getView().updateView("compareorg");
        }

        // 成本账簿，币种，比较成本账簿
        org = getModel().getDataEntity().getDynamicObject("org");
        String appnum = AppIdHelper.getCurAppNumAndDefaultSca(getView());
        setCostAccount(org, appnum);
        setCurrency();

        // 开始期间
        setStartAndEndPeriod();
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Runs after the base query handling. It writes the localized operation and result labels,
        // the entity name and the app number through the shared log service.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostAnalyzeByOrgRptPlugin_12", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "CostAnalyzeByOrgRptPlugin_14", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(),opType, checkType, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }
}
