/*
 * Drives the filter panel and result grid of a report that breaks down cost differences level by
 * level. Lookup (F7) fields are narrowed by the chosen organizations, cost accounts and material
 * group standard. Property changes reset or re-derive the fields that depend on them: an org
 * change picks default cost accounts, then currency, then current period. Comma-separated
 * selection strings for summary columns and quantity columns are kept in step with the difference
 * types and the "viewtotal" flag. Before a query, required fields are checked and a
 * DiffResultCompParam is built into the query's custom params. After a query, same values in
 * summary columns can be merged, export needs a permission, and each query is logged.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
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
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.restore.model.DiffResultCompParam;
import kd.macc.sca.report.restore.model.PurDiffAllocRptConstant;
import kd.macc.sca.report.restore.query.DiffResultCompRptSourceCf;

/**
 * Acts as its own BeforeF7SelectListener, so a single beforeF7Select method handles every
 * registered lookup and switches on the property name to add the right filters.
 */
public class DiffResultCompLevRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery to write a log entry after each successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Key of the boolean filter field for totals. While it is true, the summary selection in
     * showkeycols must contain "period": propertyChanged adds it when the flag is turned on, and
     * showColSet turns the flag off when "period" is deselected. Both need the report config to
     * load.
     */
    private static final String VIEWTOTAL = "viewtotal";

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
        BasedataEdit materialgrpstd =  this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);
        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(this);
        //绑定成本中心
        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        costCenterInput.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The chosen orgs are read once into orgIds, the id of each row's fbasedataid. Every case
        // below reuses them, and most cases first cancel the lookup with a tip when no org is
        // chosen.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o1-> orgIds.add(o1.getDynamicObject("fbasedataid").getLong("id")));
        switch (name) {
            case "org": {
                // Orgs offered are those the user may access under the fixed item code that
                // initQueryInfo and beforeDoOperation also use, narrowed by getStandCostOrgs to
                // orgs that have an "sca" standard cost start record. That helper returns {-1}
                // when none match, so the id filter then lists nothing.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(getBillEntityId(), this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
                Set<Long> orgs = this.getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // With 50 or fewer candidate orgs the list is opened with the custom param
                // isIncludeAllSub set to true. With more than 50 the param is left unset.
                if (orgs.size() <= 50) {
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;
            }
            case "costaccount": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompLevRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Limits cost accounts to those whose cad_sysparam row for the chosen orgs has the
                // ITEMIZED_REDUCT strategy on the costaccounttabpage tab. With no such row the set
                // is {-1}, and the list is empty.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", this.getCostAccountIds(orgIds)));
                break;
            }
            case "fcostobject":
                this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            // The startperiod and endperiod cases run the same steps. They need an org and at
            // least one cost account, and they require one period type across those accounts. The
            // list starts at the earliest start period of the accounts and leaves out adjustment
            // periods.
            case "startperiod": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompLevRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompLevRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet = new HashSet<>();
                costAccount.forEach((c) -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // getPeriodTypeFilter returns null when the standard cost start rows of the chosen
                // accounts carry more than one period type. Such accounts can't share a period, so
                // the lookup is cancelled with a tip.
                QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet);
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompLevRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    qFilters.add(filter);
                    // Adds id >= the smallest start period id found in cal_sysctrlentity for these
                    // accounts. When no row exists it adds id = -1 instead, so no period can be
                    // picked.
                    this.getStartPeriodFilter(qFilters, accountIdSet);
                    qFilters.add(new QFilter("isadjustperiod", "=", false));
                    break;
                }
            }
            // Same checks and filters as the startperiod case, so both ends of the range come from
            // the same set of periods.
            case "endperiod": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompLevRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costAccount = (DynamicObjectCollection)this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompLevRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet = new HashSet<>();
                costAccount.forEach((c) -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet);
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompLevRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    qFilters.add(filter);
                    this.getStartPeriodFilter(qFilters, accountIdSet);
                    qFilters.add(new QFilter("isadjustperiod", "=", false));
                    break;
                }
            }
            // Materials need an org and a material group standard. The standard is checked
            // separately here because the lookup filter below depends on its id.
            case "materials": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompLevRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject materialGrpStdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialGrpStdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompLevRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    // The base material filter for the chosen orgs always applies. The list is
                    // built from the org id set because the helper takes a List.
                    qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgIds)));
                    DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                    DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                    // The classification filter is added only when groups are chosen or the
                    // standard is not MaterialGroupHelper.SYS_STD. With the system standard and no
                    // groups, only the org base filter applies. With any other standard and no
                    // groups, the helper still receives the empty group collection together with
                    // that standard.
                    if (!CollectionUtils.isEmpty(mulmaterialGroup) || materialGroupStandard.getLong("id") != MaterialGroupHelper.SYS_STD) {
                        qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
                    }
                    break;
                }
            }
            case "materialgrpstd": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompLevRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Asks the "bd" business service for the material group standards usable by the
                // chosen orgs. The result is cast to Set<Long> and becomes an id-in filter on the
                // standard lookup.
                Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", new ArrayList<>(orgIds), true});
                QFilter idFilter = new QFilter("id", "in", ids);
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
                break;
            }
            // The standard is checked before the org here, the reverse of the other cases. With
            // both empty, the tip asks for the standard.
            case "mulmaterialgroup": {
                DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompLevRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiffResultCompLevRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The group filter comes from the "bd" service for the chosen orgs and standard.
                // The orgs and the standard id are also passed to the list as the custom params
                // useOrgs and groupStandard.
                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", new ArrayList<>(orgIds), materialgrpstdObj.getPkValue(), false});
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", orgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            }
            // Builds one cost center filter per chosen org and joins them with OR, using the first
            // as the seed. For orgs {1, 2} the result is filter(1).or(filter(2)).
            case "fcostcenter": {
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。","DiffResultCompLevRptPlugin_5",  "macc-sca-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> orgIdSet = new HashSet<>();
                org.forEach(o1-> orgIdSet.add(o1.getDynamicObject("fbasedataid").getLong("id")));
                QFilter qfId = null;
                for (Long orgId : orgIdSet) {
                    QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    if (qfId != null) {
                        qfId = qfId.or(costCenterFilter);
                    } else {
                        qfId = costCenterFilter;
                    }
                }
                // For each org-to-cost-account pair returned by GroupCostHelper.getEliminPriceOrgs
                // for these orgs, a group cost center filter is built with the same app id and
                // entity name.
                Map<Long, List<Long>> grpOrgs = GroupCostHelper.getEliminPriceOrgs(orgIdSet);
                if (!CadEmptyUtils.isEmpty(grpOrgs)) {
                    for (Map.Entry<Long, List<Long>> orgAndCostAccount : grpOrgs.entrySet()) {
                        for (Long costAccountId : orgAndCostAccount.getValue()) {
                            QFilter grpFilter = GroupCostHelper.getCostCenterFilter(orgAndCostAccount.getKey(), costAccountId, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                            if (qfId != null) {
                                qfId.or(grpFilter);
                            }
                        }
                    }
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                if (qfId != null) {
                    qFilters.add(qfId);
                }
                // Every cost center lookup also requires orgduty.number to equal "4", joined with
                // AND to the org filter above.
                QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                qFilters.add(qfNumber);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and newValue is used only by the
        // showkeycols and difftypes cases. The other cases read the model directly.
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            // Every field that depends on the org is cleared before setCostAccount runs. If no
            // default cost account is found, no stale currency, period, cost center or cost object
            // from the old org is left behind.
            case "org":
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();
                break;
            case "costaccount":
                //设置币别和期间
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                this.showColSet(newValue);
                break;
            case "difftypes":
                //按差异类型设置显示数量列
                this.showQty(newValue);
                break;
            case "startperiod":
                // The flag names the side the user just edited, so setPeriodRange moves the other
                // side when the range is reversed.
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            // A new standard makes the chosen groups and materials invalid, and a new group set
            // makes the chosen materials invalid. Only values lower down the chain are cleared.
            case "materialgrpstd":
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            case "fbizstatus":
                // Cost objects are filtered by business status in setCostObjectBeforeF7Select, so
                // a status change clears the chosen cost objects.
                this.getModel().setValue("fcostobject", null);
                break;
            case VIEWTOTAL:
                // Turning totals on needs a report config for this entity. Without one the flag is
                // switched back to false, and nothing else changes.
                boolean viewTotal = (Boolean)this.getModel().getValue(VIEWTOTAL);
                if (viewTotal) {
                    ReportConf reportConf = ReportDataHandle.loadReportConf(getBillEntityId());
                    if (reportConf == null) {
                        this.getModel().setValue(VIEWTOTAL, false);
                        break;
                    }

                    Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                    boolean isUpdateViewItem = false;
                    // Set.add returns true only when "period" was missing. Example: showkeycols
                    // "material,costcenter," gives {material, costcenter}, adding "period" returns
                    // true, and the field is rewritten as the three names joined with commas.
                    if (selectSet.add("period")) {
                        isUpdateViewItem = true;
                    }

                    if (isUpdateViewItem) {
                        // The showkeycols write happens between beginInit and endInit. This path
                        // does not run showColSet, so material enabling and cost object visibility
                        // stay as they were.
                        this.getModel().beginInit();
                        this.setShowCol(selectSet);
                        this.getModel().endInit();
                    }
                }

                break;
        }
    }

    /**
     * Turns a difftypes string into the set of quantity columns to show and keeps any other
     * columns already listed in showqtycols. Example: "P,Q" adds startdiffqty, currdiffqty,
     * enddiffqty, compdiffqty, totaldiffqty and the same five for madediff. The five columns of
     * each of the other eleven codes are removed.
     */
    private void showQty(Object newValue) {
        String selectKey = (String)newValue;
        Set<String> diffCol = this.getSelectKeyHashSet(selectKey);
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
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
        // Each name is written with a trailing comma, such as "a,b,". getSelectKeyHashSet splits
        // this back and drops empty pieces. Order follows the HashSet, not the order of selection.
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        getModel().setValue("showqtycols", sb.toString());
        getView().updateView("showqtycols");
    }

    /**
     * Adds or removes, together, the start, curr, end, comp and total columns of the field that
     * getDiffField maps the code to. Codes with no mapping are ignored.
     */
    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol) {
        String field = getDiffField(difftype);
        if (field == null) {
            return;
        }

        // The set is changed in place, so showQty sees every code's change before it writes
        // showqtycols once.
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
     * Maps each of the thirteen difference type codes used by showQty to the base name of its
     * quantity column. Any other code returns null.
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
     * Applies a new summary column selection to the rest of the form. It may turn totals off,
     * enable or clear the material filters, swap cost object fields for the product field, and add
     * "material" when a material-dependent column needs it.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String)newValue;
        Set<String> selectSet = this.getSelectKeyHashSet(selectKey);
        boolean viewTotal = (Boolean)this.getModel().getValue(VIEWTOTAL);
        if (viewTotal) {
            ReportConf reportConf = ReportDataHandle.loadReportConf(getBillEntityId());
            if (reportConf != null) {
                boolean isUpdateViewItem = false;
                // With totals on and a report config present, removing "period" from the selection
                // turns totals off. This is written in init mode and then pushed to the view.
                if (!selectSet.contains("period")) {
                    isUpdateViewItem = true;
                }

                if (isUpdateViewItem) {
                    this.getModel().beginInit();
                    this.getModel().setValue(VIEWTOTAL, false);
                    this.getView().updateView(VIEWTOTAL);
                    this.getModel().endInit();
                }
            }
        }

        // The material standard, group and material filters are enabled only when "material" or
        // "materialgroup" is a summary column. When disabled, groups and materials are cleared,
        // but the standard keeps its value, because verifyQuery requires it.
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, new String[]{"materialgrpstd"});
        this.getView().setEnable(isdetail, new String[]{"mulmaterialgroup"});
        this.getView().setEnable(isdetail, new String[]{"materials"});
        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // Cost object and business status filters are shown only when summarizing by cost object,
        // and the product filter only otherwise. Whichever side is hidden has its values cleared,
        // so buildDiffResultCompParam does not send them.
        boolean iscostobject = selectSet.contains("costobject");
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(false, new String[]{"fproduct"});
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(false, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fproduct"});
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }

        boolean isneedSelMaterial = false;
        // If any column in PurDiffAllocRptConstant.materialField is selected without "material",
        // then "material" is added and showkeycols is rewritten. If that write leads back here,
        // "material" is already present and no further rewrite happens.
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
     * Returns the column names of the config's big table columns in config order, keeping those
     * the filter accepts. A null filter keeps all of them, as processRowData uses it.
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
     * Writes the set back as a comma-terminated string and refreshes the field. Both showColSet
     * and the viewtotal handler use it.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        getModel().setValue("showkeycols", sb.toString());
        getView().updateView("showkeycols");
    }

    /**
     * Always returns a mutable HashSet, empty for a null or empty string, so callers can add and
     * remove. Splitting ",a,,b" gives "", "a", "", "b", and removing "" leaves {a, b}.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<>(10);
        }

        return selectSet;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(new String[]{"org", "costaccount", "currency", "startperiod", "endperiod", "materialgrpstd"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffResultCompLevRptPlugin_8", "macc-sca-report", new Object[0]));
            return false;
        } else {
            Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            if (selectSet.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "DiffResultCompLevRptPlugin_9", "macc-sca-report", new Object[0]));
                return false;
            } else {
                DiffResultCompParam param = this.buildDiffResultCompParam(this.getModel().getDataEntity());
                this.getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);
                return true;
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (!CadEmptyUtils.isEmpty(rowData)) {
            if (this.getModel().getDataEntity().getBoolean("mergesame")) {
                Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                ReportConf reportConf = ReportDataHandle.loadReportConf(getBillEntityId());
                if (reportConf != null) {
                    List<String> confs = filterBigtableCols(reportConf, null);
                    List<String> needClearCols = new ArrayList<>(10);
                    boolean isDown = false;
                    // 只合并要素列之前已选中的汇总列
                    for (String conf : confs) {
                        if (conf.contains("element")) {
                            isDown = true;
                        }
                        if (!isDown && selectSet.contains(conf)) {
                            needClearCols.add(conf);
                        }
                    }
                    if (!needClearCols.isEmpty()) {
                        // Each selected column listed in DiffResultCompRptSourceCf.ADD_NUM_FIELDS
                        // also gets its companion column, the same name plus "num", cleared. The
                        // loop reads the constant and only appends to needClearCols.
                        for (String field: DiffResultCompRptSourceCf.ADD_NUM_FIELDS){
                            if (needClearCols.contains(field)){
                                needClearCols.add(field+"num");
                            }
                        }
                        ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]));
                    }
                }
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String)info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
        this.setCommonValues();
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
        } else {
            DynamicObjectCollection org = this.getModel().getDataEntity().getDynamicObjectCollection("org");
            if (!org.isEmpty()) {
                return;
            }

            this.initQueryInfo();
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            this.showQty(this.getModel().getDataEntity().getString("difftypes"));
        }

    }

    /**
     * "hpParam" is a JSON form of DiffResultCompParam. Only the org, cost account, currency and
     * period values are copied into the model, and summary columns and other filters keep their
     * defaults.
     */
    private void setCommonValues() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String)fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            DiffResultCompParam param = SerializationUtils.fromJsonString(openParamStr, DiffResultCompParam.class);
            this.getModel().setValue("org", param.getOrgIds().toArray());
            this.getModel().setValue("costaccount", param.getCostaccountIds().toArray());
            this.getModel().setValue("currency", param.getCurrency());
            this.getModel().setValue("startperiod", param.getStartperiod());
            this.getModel().setValue("endperiod", param.getEndperiod());
        }
    }

    /**
     * Keeps a filter grid column unless the part of its field name before the first dot is in the
     * removed set. Example: "costcenter.number" becomes "costcenter", which is removed.
     * "material.name" is kept. A name with no dot is checked whole.
     */
    private boolean filterGrid(String fieldName) {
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
        removedPros.add("isunallocdiff");
        return !removedPros.contains(split[0]);
    }

    /**
     * Copies the filter values into a DiffResultCompParam. Currency id and amount and price
     * precisions are set only when a currency is chosen. An empty difftypes gives an empty list,
     * not null, and period ids cover the chosen range.
     */
    private DiffResultCompParam buildDiffResultCompParam(DynamicObject dataEntity) {
        DiffResultCompParam param = new DiffResultCompParam();
        param.setOrgIds(this.getDynValues(dataEntity, "org"));
        param.setCostaccountIds(this.getDynValues(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            param.setCurrency(currency.getLong("id"));
            param.setAmtprecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }

        param.setStartperiod(this.getDynId(dataEntity, "startperiod"));
        param.setEndperiod(this.getDynId(dataEntity, "endperiod"));
        param.setCostcenterIds(this.getDynValues(dataEntity, "fcostcenter"));
        param.setCostobjectIds(this.getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(this.getDynValues(dataEntity, "fproduct"));
        param.setMaterialgrpstd(this.getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(this.getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(this.getDynValues(dataEntity, "materials"));
        param.setBizstatus(dataEntity.getString("fbizstatus"));
        String diffTypes = dataEntity.getString("difftypes");
        param.setDisplayNextLevelDiff(this.getModel().getDataEntity().getBoolean("displaynleveldiff"));
        this.getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);
        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));
        List<String> diffTypeList = null;
        if (StringUtils.isNotEmpty(diffTypes)) {
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        } else {
            diffTypeList = Lists.newArrayList();
        }

        param.setDiffTypes(diffTypeList);
        param.setViewTotal(dataEntity.getBoolean(VIEWTOTAL));
        DynamicObject startPeriodDyo = this.getModel().getDataEntity().getDynamicObject("startperiod");
        // The period type comes from the start period, and is 0L when none is set. getPeriodIds
        // then restricts the id range to that type.
        long periodType = startPeriodDyo == null ? 0L : startPeriodDyo.getLong("periodtype.id");
        param.setPeriodIds(this.getPeriodIds(param.getStartperiod(), param.getEndperiod(), periodType));
        return param;
    }

    /**
     * Selects bd_period ids from startPeriod to endPeriod inclusive that have the given period
     * type. Example: bounds 101 and 103 with type 5 return whichever of 101, 102 and 103 exist
     * with type 5.
     */
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        QFilter filter = new QFilter("id", ">=", startPeriod);
        filter.and(new QFilter("id", "<=", endPeriod));
        filter.and(new QFilter("periodtype", "=", periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period", "id", filter.toArray(),null);
        return DynamicObjectHelper.getIdList(cols, "id");
    }

    /**
     * Returns the id of a single base data field, or null when it is empty.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        return objDyn == null ? null : objDyn.getLong("id");
    }

    /**
     * Returns the ids of a multi-select base data field, one per row's fbasedataid. The collection
     * is null-checked before streaming.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        return objDyns == null ? null : objDyns.stream().map((t) -> {
            return t.getDynamicObject("fbasedataid").getLong("id");
        }).collect(Collectors.toList());
    }

    /**
     * Keeps the range ordered by begin date. If the start begins after the end, the side not just
     * edited is overwritten with the edited one. Example: start March, end January, user edited
     * start, so end becomes March. Equal dates or an empty side leave the range as it is.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        if (beginperiod != null && endperiod != null) {
            if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
                return;
            }

            if ("begin".equals(flag)) {
                this.getModel().setValue("endperiod", beginperiod);
            } else if ("end".equals(flag)) {
                this.getModel().setValue("startperiod", endperiod);
            }

        }
    }

    /**
     * Defaults the org to the current request org only when that org has the org function "10" and
     * the user has the fixed item code's permission for it. The chosen cost accounts, currency and
     * period then follow, and the whole view is refreshed.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), currentOrgId)) {
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }

    }

    /**
     * Picks default cost accounts for the chosen orgs from the enabled standard cost start rows.
     * For each org it takes the only account, or else the first one flagged as main. An org with
     * several accounts and none flagged main adds nothing. With no orgs, cost accounts are
     * cleared.
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection)model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
        } else {
            Set<Long> orgIds = new HashSet<>();
            org.forEach(o -> {
                orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            DynamicObjectCollection costAccounts = this.getCostAccount(orgIds);
            Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
            for (DynamicObject costAccount : costAccounts) {
                orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), (r) -> {
                    return new DynamicObjectCollection();
                }).add(costAccount);
            }

            // 每个组织只有一个账簿时取该账簿，否则取主账簿
            List<Long> accountIds = new ArrayList<>();
            for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
                DynamicObjectCollection values = entry.getValue();
                if (values.size() == 1) {
                    accountIds.add(values.get(0).getLong("accountid"));
                } else {
                    for (DynamicObject value : values) {
                        if (value.getBoolean("ismainaccount")) {
                            accountIds.add(value.getLong("accountid"));
                            break;
                        }
                    }
                }
            }

            // Reads the current period that cal_sysctrlentity holds for the picked accounts in
            // these orgs. Defaults are applied only when they share one current period, and also
            // when no control row exists.
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});
            Set<Long> periods = new HashSet<>();
            if (!dynamicObjects.isEmpty()) {
                dynamicObjects.forEach((dynamicObject) -> {
                    periods.add(dynamicObject.getLong("currentperiod"));
                });
            }

            // Example: org A has accounts 11 (main) and 12, and org B has only 21, giving [11,
            // 21]. If both current periods are 501, the set has one member and the defaults go
            // ahead. With 501 and 502 the accounts are cleared. Accounts not on the
            // itemized-reduct list are also dropped.
            if (!accountIds.isEmpty() && periods.size() <= 1) {
                Set<Long> costAccountIds = this.getCostAccountIds(orgIds);
                Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
                if (collectIds.isEmpty()) {
                    this.getModel().setValue("costaccount", null);
                    return;
                }

                model.setValue("costaccount", collectIds.toArray());
                this.getView().updateView("costaccount");
                this.setCurrencyAndPeriod();
            } else {
                this.getModel().setValue("costaccount", null);
            }
        }
    }

    /**
     * Currency runs first because setCurrency can clear the cost accounts when their currencies
     * differ. setPeriod then sees no account and clears both periods.
     */
    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * Collects the distinct calculation policies of the chosen cost accounts and then their
     * currencies. One currency is set as the value. More than one shows a tip and clears the
     * accounts. None clears the currency.
     */
    public void setCurrency() {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
        } else {
            Set<Long> calpolicys = new HashSet<>();
            for (DynamicObject row : dynamicObjects) {
                DynamicObject calpolicy = row.getDynamicObject("fbasedataid").getDynamicObject("calpolicy");
                if (calpolicy != null) {
                    calpolicys.add(calpolicy.getLong("id"));
                }
            }

            if (calpolicys.isEmpty()) {
                this.getModel().setValue("currency", null);
            } else {
                Set<Long> currencyIds = new HashSet<>();
                DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicys)});
                for (DynamicObject dynamicObject : objectCollection) {
                    currencyIds.add(dynamicObject.getLong("currency"));
                }

                if (currencyIds.isEmpty()) {
                    this.getModel().setValue("currency", null);
                } else if (currencyIds.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "DiffResultCompLevRptPlugin_10", "macc-sca-report", new Object[0]));
                    this.getModel().setValue("costaccount", null);
                    this.getView().updateView("costaccount");
                } else {
                    this.getModel().setValue("currency", currencyIds.toArray()[0]);
                    this.getView().updateView("currency");
                }
            }
        }
    }

    /**
     * Reads the control rows of the chosen orgs and accounts ordered by current period descending.
     * Distinct periods are kept in that order, so periods.get(0) is the first of that ordering and
     * becomes both start and end. Example: rows with 503, 502 and 503 give [503, 502], so both
     * fields are set to 503.
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach((o) -> {
            orgIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
        });
        account.forEach((c) -> {
            costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id"));
        });
        if (!orgIds.isEmpty() && !costAccountIds.isEmpty()) {
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF}, "entry.currentperiod desc");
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

                // Accounts whose policies carry more than one period type get no default period,
                // only a tip. The rule matches the F7 check in getPeriodTypeFilter.
                if (periodTypes.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompLevRptPlugin_2", "macc-sca-report", new Object[0]));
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

            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        } else {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    /**
     * Returns one row per org and enabled cost account of the standard cost start, with orgid,
     * accountid and ismainaccount aliases that setCostAccount reads.
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount", new QFilter[]{accountorgQF, enablestdtQF});
    }

    /**
     * Reads the period types of the given accounts from standard cost start rows for this app and
     * these orgs. With no rows it returns periodtype > 0, which allows any positive type. One
     * distinct type gives an in-filter on it. Several return null, and callers treat that as a
     * conflict.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
        if (result.isEmpty()) {
            return new QFilter("periodtype", ">", 0L);
        } else {
            Set<Long> periodTypeIds = new HashSet<>();
            for (DynamicObject row : result) {
                periodTypeIds.add(row.getLong("periodtype"));
            }

            if (periodTypeIds.size() > 1) {
                return null;
            } else {
                return new QFilter("periodtype", "in", periodTypeIds);
            }
        }
    }

    /**
     * Appends a lower bound on period id, the smallest start period id among the accounts'
     * cal_sysctrlentity rows. Example: rows with start periods 105 and 98 give id >= 98. No rows
     * give id = -1, so nothing matches.
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if (result.isEmpty()) {
            qFilters.add(new QFilter("id", "=", -1L));
        } else {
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
    }

    /**
     * Narrows the permitted orgs to those with an "sca" standard cost start record. It returns
     * {-1} when none qualify, so the id-in filter still has a value and matches nothing.
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgSet.add(dynamicObject.getLong("org"));
            }

            return orgSet;
        }
    }

    /**
     * Collects cost account ids from cad_sysparam rows with the ITEMIZED_REDUCT strategy on the
     * costaccounttabpage tab for the orgs. With no row it returns {-1}. setCostAccount intersects
     * its picks with this set, so no real account survives.
     */
    private Set<Long> getCostAccountIds(Set<Long> orgIds) {
        Set<Long> costIds = new HashSet<>();
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("reductstrategy", "=", "ITEMIZED_REDUCT");
        filter.and("tab", "=", "costaccounttabpage");
        DynamicObjectCollection sysParams = QueryServiceHelper.query("cad_sysparam", "costaccount.id as costAccountId", new QFilter[]{filter});
        if (sysParams.isEmpty()) {
            costIds.add(-1L);
        }

        sysParams.forEach((s) -> {
            costIds.add(s.getLong("costAccountId"));
        });
        return costIds;
    }

    /**
     * The cost object lookup needs an org and a cost account. Its filter starts from
     * GroupCostHelper's cad_costobject filter for the chosen accounts. Chosen cost centers narrow
     * it further. Business status narrows it only for "A" or "B", and any other value, including
     * empty, adds no status filter.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObjectCollection org = dataModel.getDynamicObjectCollection("org");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        DynamicObjectCollection costaccountDyns = dataModel.getDynamicObjectCollection("costaccount");
        String bizstatus = dataModel.getString("fbizstatus");
        if (org.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。","DiffResultCompLevRptPlugin_5",  "macc-sca-report",new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else if (costaccountDyns.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompLevRptPlugin_1", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        } else {
            Set<Long> costaccountIds = new HashSet<>();
            costaccountDyns.forEach((o) -> {
                costaccountIds.add(o.getDynamicObject("fbasedataid").getLong("id"));
            });
            QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(costaccountIds, "cad_costobject");
            if (!CollectionUtils.isEmpty(costCenter)) {
                Set<Long> centerId = new HashSet<>();
                costCenter.forEach((o) -> {
                    centerId.add(o.getDynamicObject("fbasedataid").getLong("id"));
                });
                filter.and(new QFilter("costcenter", "in", centerId));
            }

            if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
                filter.and(new QFilter("bizstatus", "=", bizstatus));
            }

            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * The entity name of the view's model. It serves as the report config key, the permission
     * check entity and the log entity in this plugin.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            // Only export operations are checked, against each chosen org. Other operations, or
            // no org at all, pass through.
            if (!"exportexcel".equals(operateKey) && !"syncexportexcel".equals(operateKey) || org.stream().allMatch(orgRow -> PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId(), orgRow.getDynamicObject("fbasedataid").getLong("id")))) {
                return;
            }
            // Reached only for an Excel export with at least one chosen org that fails the
            // permission check. It shows an error notification, not a tip, and cancels the
            // operation.
            this.getView().showErrorNotification(ResManager.loadKDString("无“查询”权限，请联系管理员。", "DiffResultCompLevRptPlugin_11", "macc-sca-report", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "DiffResultCompLevRptPlugin_12", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "DiffResultCompLevRptPlugin_13", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getModel());
    }
}
