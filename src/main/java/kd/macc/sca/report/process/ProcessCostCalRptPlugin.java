/*
 * Drives the filter form of a process cost calculation report. Each lookup (F7) list is narrowed
 * to records that fit the chosen accounting org, cost account, material classification and period
 * range, and a change to an upstream field resets or refills the fields that depend on it.
 * afterCreateNewData trims the filter grid and seeds values, either from a JSON "hpParam" or from
 * the user's current org; from there setCostAccount cascades into setCurrencyAndPeriod.
 * verifyQuery checks required inputs and stores a ProcessCostCalParam in the query's custom
 * params. processRowData blanks repeated key-column values when merging is requested, and
 * afterQuery writes a log entry. All cross-method state travels through the form model, the view
 * and the query parameters.
 */
package kd.macc.sca.report.process;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.orm.query.QCP;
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
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.process.model.ProcessCostCalParam;
import kd.macc.sca.report.process.model.ProcessCostRptConstant;
import kd.macc.sca.report.process.query.ProcessCostCalRptSourceCf;

/**
 * The plugin is its own BeforeF7SelectListener, so every lookup registered in registerListener is
 * routed to the single beforeF7Select switch below.
 */
public class ProcessCostCalRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery to record the query in the operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Attaches this plugin to the F7 of each lookup field. The control keys must match the case
     * labels in beforeF7Select, or the list opens without the extra filters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit orgs = this.getControl("org");
        orgs.addBeforeF7SelectListener(this);

        BasedataEdit manuorg = this.getControl("fmanuorg");
        manuorg.addBeforeF7SelectListener(this);

        final BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);

        final BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        final BasedataEdit beginPeriod = this.getControl("startperiod");
        beginPeriod.addBeforeF7SelectListener(this);
        final BasedataEdit endPeriod = this.getControl("endperiod");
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
     * Dispatches on the property name. Each case either cancels the lookup with a tip when a
     * prerequisite field is empty, or appends QFilters to the list form's filter list. Properties
     * with no case pass through untouched.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        
        // Read once up front because almost every case needs the accounting org either as a
        // prerequisite or as a filter value.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org": {
                //1.核算组织：可选核算组织取用户有“查询”权限的组织且为启用标准成本的组织。
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId(), "47150e89000000ac");
                // The orgs the user may query are narrowed to those with a standard cost start
                // record under app "sca". If none qualify, the set is {-1}, so the list filters on
                // id -1 and its size of 1 still counts as under 50.
                Set<Long> orgs = getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", QCP.in, orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                //当核算组织在50以下时默认选中包含下级，50以上不选中包含下级。
                if (orgs.size() <= 50) {
                    listShowParameter.setCustomParam("isIncludeAllSub",true);
                }
                break;
            }
            case "fmanuorg": { //制造组织
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProcessCostCalRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(Boolean.TRUE);
                    return;
                } else {
                    // Manufacturing orgs are those the user is permitted to see under the selected
                    // accounting org, found by that org's primary key and this form's entity name.
                    List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long)org.getPkValue(), this.getBillEntityId());
                    QFilter filter = new QFilter("id", QCP.in, manuOrg);
                    listShowParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            }
            case "costaccount": { //成本账簿
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProcessCostCalRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    // Only cost accounts that have an enabled and initialised standard cost start
                    // entry for this org are offered (see getCostAccountIds).
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, this.getCostAccountIds(org.getLong("id"))));
                }
                break;
            }
            case "fcostobject": { //成本对象
                setCostObjectBeforeF7Select(beforeF7SelectEvent);
                break;
            }
            // Both period fields share one rule set: the cost account's period type, no period
            // before the earliest start period, and no adjustment periods.
            case "startperiod":
            case "endperiod": {
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProcessCostCalRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProcessCostCalRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // A null result means the cost account's start records carry more than one period
                // type, so no single type can be applied and the lookup is cancelled.
                QFilter filter = ProcessCostCalRptPlugin.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), org.getLong("id"), costAccount.getLong("id"));
                if (filter == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "ProcessCostCalRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(filter);
                // Adds id >= earliest start period, or id = -1 when no system control record
                // exists for the cost account.
                this.getStartPeriodFilter(qFilters, costAccount.getLong("id"));
                qFilters.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
                break;
            }
            case "materials": { //物料
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProcessCostCalRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject materialGrpStdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialGrpStdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProcessCostCalRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The base material filter is scoped to the single selected accounting org.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(org.getLong("id"))));
                DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                // When no material groups are chosen and the standard is
                // MaterialGroupHelper.SYS_STD, no classification filter is added, so only the org
                // base filter applies.
                if (CollectionUtils.isEmpty(mulmaterialGroup) && materialGroupStandard.getLong("id") == MaterialGroupHelper.SYS_STD) {
                    break;
                }
                // Otherwise materials are limited to those classified under the chosen groups of
                // the chosen standard.
                qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup,
                        false, materialGroupStandard));
                break;
            }
            case "materialgrpstd": { //物料分类标准
                // The org id list is built so the "select org first" check and the service call
                // share one input. An empty list stops the lookup before the service is invoked.
                List<Long> orgIds = new ArrayList<>();
                if (org != null) {
                    orgIds.add(org.getLong("id"));
                }
                if (orgIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ProcessCostCalRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The bd master data service returns the ids of bd_material group standards usable
                // by these orgs; the list is limited to those ids.
                Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                        "getGroupStandardByOrgs", new Object[]{"bd_material", orgIds, Boolean.TRUE});
                QFilter idFilter = new QFilter("id", QCP.in, ids);
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
                break;
            }
            case "mulmaterialgroup": { //物料分类
                DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "ProcessCostCalRptPlugin_3", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "ProcessCostCalRptPlugin_4", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Long> orgIds = new ArrayList<>(10);
                orgIds.add(org.getLong("id"));
                // The group filter comes from the same master data service, scoped to the org and
                // the selected standard's primary key. The returned QFilter is added as is.
                QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgIds, materialgrpstdObj.getPkValue(), false});
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(serviceResponse);
                // The org list and the group standard are also passed to the list form as custom
                // params under "useOrgs" and "groupStandard".
                Map<String, Object> params = new HashMap<String, Object>(2);
                params.put("useOrgs", orgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            }
            case "fcostcenter": {
                // 成本中心
                DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
                // This case leaves with break rather than return after cancelling. Nothing follows
                // the switch, so the effect is the same.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "ProcessCostCalRptPlugin_5", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProcessCostCalRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    break;
                }
                // When GroupCostHelper.isEliminPrice is true for the cost account, its group cost
                // center filter replaces the regular one, and the manufacturing org and duty
                // filters are not added.
                if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                    listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
                    break;
                }

                // Ids are read through "fbasedataid.id" of each multi-select row. With no
                // manufacturing org chosen the list is empty and is passed on to CostCenterHelper
                // as such.
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
                List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
                QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                QFilter qfOrgDuty = new QFilter("orgduty.number", QCP.equals, "4");
                listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Keeps dependent fields consistent. An upstream change clears what was derived from it, and
     * some cases then recompute defaults.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read, and its value is used only by the showkeycols
        // case.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org": {
                // Every org-dependent field is cleared first. setCostAccount and configManuOrg
                // then refill defaults, so swapping the order would wipe the new defaults.
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("fmanuorg", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                setCostAccount();
                configManuOrg();
                break;
            }
            case "costaccount": {
                // A new cost account re-derives currency and the current period, and clears them
                // when the account is emptied.
                setCurrencyAndPeriod();
                break;
            }
            case "fmanuorg": {
                // Cost centers and cost objects are filtered by manufacturing org in their
                // lookups, so earlier picks may no longer fit.
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                break;
            }
            case "showkeycols": {
                // showkeycols holds the chosen summary key columns as one comma-separated string.
                showColSet(newValue);
                break;
            }
            case "startperiod": {
                // The flag tells setPeriodRange which side the user moved, so the other side is
                // the one adjusted.
                setPeriodRange("begin");
                break;
            }
            case "endperiod": {
                setPeriodRange("end");
                break;
            }
            case "materialgrpstd": {
                // Groups and materials are both scoped by the classification standard and become
                // stale when it changes.
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            }
            case "mulmaterialgroup": {
                this.getModel().setValue("materials", null);
                break;
            }
            case "fbizstatus": {
                // The cost object lookup filters by business status, so an earlier pick may not
                // match the new status.
                this.getModel().setValue("fcostobject", null);
                break;
            }
            case "displayunabsorbdiff": { //是否展示费用差异
                // Re-applies the current key column selection so the rule that drops the resource
                // column is enforced right away.
                showColSet(this.getModel().getValue("showkeycols"));
                break;
            }
            default:
                break;
        }
    }

    /**
     * The manufacturing org field is shown only when an org is selected and OrgHelper reports
     * multi-factory enabled for it. When shown, its value is cleared.
     */
    private void configManuOrg() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(false, "fmanuorg");
        }
        else {
            boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, "fmanuorg");
            } else {
                this.getView().setVisible(true, "fmanuorg");
                this.getModel().setValue("fmanuorg", null); //制造组织
            }
        }
    }

    /**
     * Applies the summary-key selection to the form. Example: "material,resource," with
     * displayunabsorbdiff on gives isdetail true, no auto-add, then "resource" is removed,
     * showkeycols is rewritten to "material," and a tip is shown.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String)newValue;
        Set<String> selectSet;
        selectSet = getSelectKeyHashSet(selectKey);

        // Material filters are enabled only when material or material group is a summary key.
        // Otherwise group and material values are cleared so they no longer narrow the query; the
        // standard itself is kept.
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, "materialgrpstd");
        this.getView().setEnable(isdetail, "mulmaterialgroup");
        this.getView().setEnable(isdetail, "materials");
        if (!isdetail) {
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // 如果选择了物料属性列，则自动勾选材料列
        boolean isneedSelMaterial = false;
        // When any column in ProcessCostRptConstant.materialField is chosen without "material",
        // "material" is added and written back through setShowCol.
        if (!selectSet.contains("material")) {
            for (String field : ProcessCostRptConstant.materialField) {
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }
        if (isneedSelMaterial) {
            selectSet.add("material");
            this.setShowCol(selectSet);
        }

        // Read from the model after the earlier steps, so a selection rewritten above is the one
        // checked for "resource".
        boolean displayunabsorbdiff = (boolean)this.getModel().getValue("displayunabsorbdiff");
        if (displayunabsorbdiff) { // 展示未吸收费用差异时，取消勾选资源列
            // The model is rewritten and the tip shown only when "resource" was actually present,
            // which remove reports.
            if (selectSet.remove("resource")) {
                setShowCol(selectSet);
                this.getView().showTipNotification(ResManager.loadKDString("展示未吸收费用差异时，不显示资源字段。", "ProcessCostCalRptPlugin_12",
                        "macc-sca-report", new Object[0]));
            }
        }
    }

    /**
     * Returns the column keys of the report's big-table columns in configuration order. All are
     * kept when filter is null; otherwise only those for which filter returns true.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter) {
        final List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        final List<String> fsCol = new ArrayList<>(10);
        for(final BigTableColConf colConf: bigTableColConf){
            if(filter == null){
                fsCol.add(colConf.getCol());
                continue;
            }
            if(filter.filter(colConf)){
                fsCol.add(colConf.getCol());
            }
        }
        return fsCol;
    }

    /**
     * Joins the keys with a trailing comma, e.g. {material, resource} → "material,resource," in
     * HashSet iteration order, which is not fixed. The reader in getSelectKeyHashSet tolerates the
     * trailing and empty tokens.
     */
    private void setShowCol(Set<String> selectSet) {
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }

        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }

    /**
     * Always returns a mutable set because callers add and remove keys. Example:
     * "material,,resource" → {material, resource}; null or "" → an empty set.
     */
    private Set<String> getSelectKeyHashSet(String selectKey) {
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet<String>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet<String>(10);
        }
        return selectSet;
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // These six fields must all be filled. Cost center, cost object, manufacturing org,
        // materials and groups are optional.
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "ProcessCostCalRptPlugin_6", "macc-sca-report", new Object[0]));
            return false;
        }
        Set<String> selectSet;
        selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        if(selectSet.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "ProcessCostCalRptPlugin_7", "macc-sca-report", new Object[0]));
            return false;
        }
        // Built from the current model, not from queryParam, so it reflects exactly what the form
        // shows.
        ProcessCostCalParam param = buildProcessCostCalParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(ProcessCostCalParam.class.getName(), param);
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Clears the page cache entry stored under "clearFileNameValue", so each new query starts
        // without what the previous one left there.
        this.getView().getPageCache().remove("clearFileNameValue");
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)){
            return;
        }

        boolean mergesame = this.getModel().getDataEntity().getBoolean("mergesame");
        if (mergesame){
            Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            // costobject is always treated as a key column for merging, whether or not the user
            // chose it.
            selectSet.add("costobject");

            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf == null) {
                return;
            }
            // Without a report configuration there is no column order to work from, so rows are
            // left unchanged.
            List<String> confs = filterBigtableCols(reportConf, null);
            List<String> needClearCols = new ArrayList<>(10);
            boolean isDown = false; // 是否展示下属要素级别
            // Example: confs [costobject, material, element, …] with selection {material} plus
            // costobject gives needClearCols [costobject, material]. Reaching "element" sets
            // isDown, and no later column is added.
            for (String conf : confs){
                if (conf.contains("element")){
                    isDown = true;
                }
                if (!isDown && selectSet.contains(conf)) {
                    needClearCols.add(conf);
                }

            }
            // When an element-level column exists, process sequence, operation and work center
            // columns are cleared as well.
            if (isDown){
                // 添加工序、工作中心
                needClearCols.add("processseq");
                needClearCols.add("oprno");
                needClearCols.add("processsnum");
                needClearCols.add("workcenter");
                needClearCols.add("workcenternum");
            }
            if (!needClearCols.isEmpty()) {

                // For each field in ADD_NUM_FIELDS already being cleared, its companion
                // "<field>num" column is cleared too. The loop walks ADD_NUM_FIELDS, not the list
                // it appends to.
                for (String field : ProcessCostCalRptSourceCf.ADD_NUM_FIELDS) {
                    if (needClearCols.contains(field)) {
                        needClearCols.add(field+"num");
                    }
                }

                ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]), this.getView());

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
        // Filter columns whose first path segment is excluded by filterGrid are dropped; the rest
        // keep their order.
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
        setCommonValues();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        // When opened with hpParam, the column rules are applied to the seeded values and the
        // search runs at once. Org defaulting is skipped.
        if (!CadEmptyUtils.isEmpty(openParamStr)){
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
            return;
        }

        // Defaulting runs only when the org already holds a value here. initQueryInfo then
        // replaces it with the request's current org if that org qualifies.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            return;
        }

        this.initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);

    }

    /**
     * Deserialises hpParam into ProcessCostCalParam. Only the first org id and first cost account
     * id are used, and an empty list leaves the field null.
     */
    private void setCommonValues() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)){
            ProcessCostCalParam param = SerializationUtils.fromJsonString(openParamStr, ProcessCostCalParam.class);
            this.getModel().setValue("org", CadEmptyUtils.isEmpty(param.getOrgIds()) ? null : param.getOrgIds().get(0));
            this.getModel().setValue("costaccount", CadEmptyUtils.isEmpty(param.getCostaccountIds()) ? null : param.getCostaccountIds().get(0));
            this.getModel().setValue("currency", param.getCurrency());
            this.getModel().setValue("endperiod", param.getEndperiod());
            this.getModel().setValue("startperiod", param.getStartperiod());
        }
    }

    /**
     * 过滤条件列中保留不在排除集合内的字段
     */
    private boolean filterGrid(String fieldName) {
        // Only the text before the first dot is compared, e.g. "costcenter.number" → "costcenter"
        // is dropped, while "material.name" → "material" is kept.
        String[] split = fieldName.split("\\.");
        final Set<String> removedPros = new HashSet<>(16);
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
     * Maps the form's fields into the query parameter object. Single-value fields become ids,
     * which are null when empty; multi-select fields become id lists, which are null only when the
     * collection itself is null.
     */
    private ProcessCostCalParam buildProcessCostCalParam(DynamicObject dataEntity) {
        ProcessCostCalParam param = new ProcessCostCalParam();
        // An empty org yields a one-element list holding null, not an empty list.
        param.setOrgIds(Collections.singletonList(getDynId(dataEntity, "org")));
        param.setCostaccountIds(Collections.singletonList(getDynId(dataEntity, "costaccount")));
        param.setManuorgIds(getDynValues(dataEntity, "fmanuorg"));
        // 以下是取币别字段信息
        final DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Without a currency, the currency id and both precisions are left unset on the parameter.
        if (currency != null) {
            param.setCurrency(currency.getLong("id"));
            param.setAmtprecision(currency.getInt("amtprecision")); // 金额精度
            param.setPricePrecision(currency.getInt("priceprecision")); // 单价精度
        }
        param.setStartperiod(getDynId(dataEntity, "startperiod"));
        param.setEndperiod(getDynId(dataEntity, "endperiod"));

        param.setCostcenterIds(getDynValues(dataEntity, "fcostcenter"));
        param.setCostobjectIds(getDynValues(dataEntity, "fcostobject"));
        param.setProductIds(getDynValues(dataEntity, "fproduct"));
        param.setMaterialgrpstd(getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(getDynValues(dataEntity, "materials"));
        param.setBizstatus(dataEntity.getString("fbizstatus"));
        param.setDisplayunabsorbdiff(this.getModel().getDataEntity().getBoolean("displayunabsorbdiff"));

        // 存放当前查询条件
        getQueryParam().getCustomParam().put(ProcessCostCalParam.class.getName(), param);
        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));
        DynamicObject startPeriodDyo = this.getModel().getDataEntity().getDynamicObject("startperiod");
        // Uses 0 as the period type when no start period is set, so getPeriodIds then matches
        // periodtype = 0.
        final long periodType = startPeriodDyo == null ? 0L : startPeriodDyo.getLong("periodtype.id");
        param.setPeriodIds(getPeriodIds(param.getStartperiod(), param.getEndperiod(), periodType));
        return param;
    }

    /**
     * Selects bd_period ids between the start and end id inclusive with the given period type,
     * treating id order as period order. Example: start 101, end 103 → 101, 102 and 103 of that
     * type.
     */
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        QFilter filter = new QFilter("id", QCP.large_equals, startPeriod);
        filter.and(new QFilter("id", QCP.less_equals, endPeriod));
        filter.and(new QFilter("periodtype", QCP.equals, periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period", "id", filter.toArray(), null);
        return DynamicObjectHelper.getIdList(cols, "id");
    }

    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     * Each row of a multi-select field holds the referenced record under "fbasedataid", which is
     * where the id is read from.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    /**
     * Keeps start no later than end by comparing begindate. Example: start March, end January with
     * flag "begin" → end becomes March; with flag "end" → start becomes January.
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");
        // Nothing is adjusted until both periods are set. Equal or ordered dates also return
        // without changes.
        if (beginperiod == null || endperiod == null) {
            return;
        }

        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }
        if ("begin".equals(flag)) {
            this.getModel().setValue("endperiod", beginperiod);
        }
        else if ("end".equals(flag)) {
            this.getModel().setValue("startperiod", endperiod);
        }
    }

    /**
     * 初始化核算组织和成本账簿
     *
     */
    private void initQueryInfo() {
        // 当前用户有权限的组织里，默认带出用户有“查询”权限的核算组织
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current org becomes the default only when it passes the org function check for "10"
        // and the user holds the permission item for this entity and app. Otherwise the org keeps
        // its value.
        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac",
                AppIdHelper.getCurAppNumAndDefaultSca(getView()), currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
            setCostAccount();
            this.getView().updateView();
        }
    }

    /*
     * 设置成本账簿
     * 取核算组织下的主账簿
     * 成本账簿 在核算组织下是单选的
     */
    public void setCostAccount(){
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null){
            this.getModel().setValue("costaccount", null);
            return;
        }

        // 只取主账簿
        Long mainBookId = OrgHelper.getCostAccountByOrg(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId == null || mainBookId == 0L){
            this.getModel().setValue("costaccount", null);
        }
        else {
            this.getModel().setValue("costaccount", mainBookId);
        }
        this.getView().updateView("costaccount");

        // Currency and periods both derive from the cost account, so they are refreshed after it
        // is set or cleared.
        setCurrencyAndPeriod();
    }


    /*
     * 设置币别和期间
     */
    private void setCurrencyAndPeriod() {
        setCurrency();
        setPeriod();
    }

    /**
     * An empty cost account clears the currency. Otherwise the currency comes from CurrencyHelper
     * for that account id.
     */
    public void setCurrency() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("costaccount");
        if (dynamicObject == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        Long currencyId = CurrencyHelper.getCurrency(dynamicObject.getLong("id"));
        this.getModel().setValue("currency", currencyId);
        this.getView().updateView("currency");
    }

    /**
     * Sets both period fields to the current period from the system control records. Both are
     * cleared when org or account is missing, when no record exists, or when the records disagree
     * on period type.
     */
    public void setPeriod() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject account = (DynamicObject) this.getModel().getValue("costaccount");
        if (org == null || account == null){
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        QFilter orgQF = new QFilter("org", "=", org.getLong("id"));  //核算组织
        QFilter costAccountQF = new QFilter("entry.costaccount", "=", account.getLong("id"));  //成本账簿
        // Rows are ordered by current period descending, so the first distinct value kept below
        // comes from the first row.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF}, "entry.currentperiod desc");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            List<Long> periods = new ArrayList<>(10);
            Set<Long> periodTypes = Sets.newHashSetWithExpectedSize(4);
            // Duplicate current periods are dropped while keeping first-seen order. Example: rows
            // 205, 205, 204 → [205, 204], so both fields become 205.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long currentPeriod = dynamicObject.getLong("currentperiod");
                if (!periods.contains(currentPeriod)){
                    periods.add(currentPeriod);
                }
                periodTypes.add(dynamicObject.getLong("periodtype"));
            }
            // More than one calculation-policy period type means no single current period applies,
            // so a tip is shown and both fields are cleared.
            if (periodTypes.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "ProcessCostCalRptPlugin_2", "macc-sca-report", new Object[0]));
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
            } else {
                if (!CadEmptyUtils.isEmpty(periods)){
                    this.getModel().setValue("startperiod", periods.get(0));
                    this.getModel().setValue("endperiod", periods.get(0));
                }
                else {
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
            }
        }
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

    /**
     * Returns the sca_startstdcost rows of the org that have an enabled entry, giving org id, cost
     * account id and its main-account flag.
     */
    public DynamicObjectCollection getCostAccount(Long orgId) {
        QFilter accountorgQF = new QFilter("org","=",orgId);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled","=",Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid," +
                "entryentity.costaccount.ismainaccount as ismainaccount", new QFilter[]{accountorgQF,enablestdtQF});
    }

    /**
     * Decides the period type filter for the period lookups. No start record → periodtype > 0 (any
     * type); one type → periodtype in that type; more than one → null, which the caller treats as
     * a conflict.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Long orgId, Long costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype", new QFilter[]{qfAppNum, qfOrg, qfCostAccount});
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
     * <li>功能描述：根据成本账簿，查询出最小的启用期间，过滤出大于等于该期间的所有期间</li>
     *
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Long costAccountId) {
        // The earliest start period is found across all control entries of the cost account.
        // Example: 110, 105, 120 → id >= 105. With no entry, an id = -1 filter is added instead.
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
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
     * Keeps the permitted orgs that have a sca_startstdcost record with appnum "sca". When none
     * match, the set holds only -1 so the caller's in-filter is never built from an empty set.
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds){
        QFilter filter = new QFilter("org", QCP.in, hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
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
     * Collects cost accounts whose start entry is both enabled and initialised under app "sca".
     * The result can be empty, giving an in-filter over no ids.
     */
    private Set<Long> getCostAccountIds(Long orgId){
        Set<Long> costIds = new HashSet<>();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isEndInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", "sca");
        QFilter[] filters = {orgFilter, isEnabledFilter, isEndInitFilter, appnumFilter};
        //根据核算组织查询标准成本启用的成本账簿。
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
        costAccountIds.forEach(s -> costIds.add(s.getLong("costaccountid")));
        return costIds;
    }

    /**
     * Builds the cost object filter from GroupCostHelper for the cost account. It then adds the
     * chosen cost centers, a business status of exactly "A" or "B", and the chosen manufacturing
     * orgs when each is present.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel = this.getModel().getDataEntity();
        DynamicObject org = dataModel.getDynamicObject("org");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        DynamicObject costaccountDyn = dataModel.getDynamicObject("costaccount");
        String bizstatus = dataModel.getString("fbizstatus");
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
        // The manufacturing org list is built before the org check. An empty selection adds no
        // manufacturing org condition.
        List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());

        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "ProcessCostCalRptPlugin_5", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        if (costaccountDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "ProcessCostCalRptPlugin_1", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(Collections.singletonList(costaccountDyn.getLong("id")), "cad_costobject");
        if (!CollectionUtils.isEmpty(costCenter)){
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o -> centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", centerId));
        }
        // Any other status value, including an empty one, adds no status condition.
        if("A".equals(bizstatus) || "B".equals(bizstatus)){
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        if (!manuOrgList.isEmpty()) {
            filter.and(new QFilter("manuorg", "in", manuOrgList));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * The form's entity name serves as the permission entity and as the key for loading the report
     * configuration.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            return;
        }
        // 导出
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
            if (!PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac",
                    this.getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("无“查询”权限，请联系管理员。", "ProcessCostCalRptPlugin_9", "macc-sca-report",
                                        new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ProcessCostCalRptPlugin_10", "macc-sca-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "ProcessCostCalRptPlugin_11", "macc-sca-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getModel());
    }
}
