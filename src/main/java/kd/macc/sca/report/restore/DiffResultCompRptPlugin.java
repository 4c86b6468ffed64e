/*
 * Drives the filter panel and result grid of a report that compares difference results across
 * accounting organizations, cost accounts and periods. Field changes cascade in a fixed order:
 * org, then cost account, then currency and periods, and clearing an upstream field also clears
 * what depends on it. beforeF7Select narrows every picker using the values already chosen. The
 * summary-key and difference-type fields decide which filters are enabled and which quantity
 * columns are ticked. verifyQuery checks the required fields and packs the form into a
 * DiffResultCompParam in the query's custom params, while processRowData, beforeDoOperation and
 * afterQuery blank merged dimension cells, check export permission and log each query.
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
 * Implements BeforeF7SelectListener so that beforeF7Select below receives the picker events of
 * every field wired up in registerListener.
 */
public class DiffResultCompRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by afterQuery to write the query log entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Key of the boolean field that, when true, forces "period" into the summary keys held in
     * showkeycols.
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

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        MulBasedataEdit materialgroup = this.getControl("mulmaterialgroup");
        materialgroup.addBeforeF7SelectListener(this);

        BasedataEdit costCenterInput = this.getControl("fcostcenter");
        costCenterInput.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property key picks the switch case below; the list show parameter is the picker
        // whose filter list each case appends to.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();

        // The org field is multi-select, and each entry's fbasedataid holds the referenced org.
        // orgIds is empty when no org is chosen, which most cases below treat as a reason to
        // cancel.
        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        switch (name){
            case "org":{
                // The org picker offers only orgs for which the user holds permission item
                // 47150e89000000ac in the current app and which also have standard cost enabled
                // under the sca app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIdsByPermItem(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId(),"47150e89000000ac");
                // getStandCostOrgs returns {-1} when nothing qualifies, so the in-filter then
                // matches no row instead of being built from an empty set.
                Set<Long> orgs = this.getStandCostOrgs(hasPermAccountOrgIds);
                QFilter idFilter = new QFilter("id", "in", orgs);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                // isIncludeAllSub is set only for small lists. For example, 30 permitted orgs set
                // it and 51 do not.
                if (orgs.size() <= 50){
                    listShowParameter.setCustomParam("isIncludeAllSub", true);
                }
                break;
            }
            case "costaccount":{
                // Cost accounts depend on the orgs, so the picker is cancelled with a tip until at
                // least one org is chosen.
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Only cost accounts that cad_sysparam marks with the ITEMIZED_REDUCT strategy for
                // the chosen orgs are offered; getCostAccountIds yields {-1}, which matches
                // nothing, when there are none.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getCostAccountIds(orgIds)));
                break;
            }
            case "fcostobject": {
               // The cost object picker depends on the chosen cost accounts rather than on the
               // orgs, so its checks live in a separate method.
               this.setCostObjectBeforeF7Select(beforeF7SelectEvent);
               break;
            }
            case "startperiod": {
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // costaccount is a multi-select collection, and its referenced ids feed both the
                // period-type check and the start-period bound.
                DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet = new HashSet<>();
                costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                // A null result means the chosen accounts use more than one period type; a single
                // period list cannot serve them all, so the picker is refused.
                QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet);
                if (filter == null){
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(filter);
                // Appends a lower bound "id >= earliest start period" across the chosen accounts,
                // which relies on period ids ascending with time.
                this.getStartPeriodFilter(qFilters, accountIdSet);
                // Adjustment periods are never offered as range ends.
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                break;
            }
            // Uses the same filters as the start period. Keeping the start period before the end
            // period is handled after the change, in setPeriodRange.
            case "endperiod":{
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObjectCollection costAccount = (DynamicObjectCollection) this.getModel().getValue("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffResultCompRptPlugin_1", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Set<Long> accountIdSet = new HashSet<>();
                costAccount.forEach(c -> accountIdSet.add(c.getDynamicObject("fbasedataid").getLong("id")));
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                QFilter filter = getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), orgIds, accountIdSet);
                if (filter == null){
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(filter);
                this.getStartPeriodFilter(qFilters, accountIdSet);
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                break;
            }
            case "materials":{
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Materials are classified under a group standard, so a standard must be chosen
                // before materials can be listed.
                DynamicObject materialGrpStdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialGrpStdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The base material filter for the chosen orgs always applies; the group
                // classification filter is added on top of it.
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgIds)));
                DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                // With no groups chosen and the standard equal to id 730148448254487552, only the
                // base filter applies. Any other combination also restricts the list by
                // classification under the chosen groups and standard.
                if (CollectionUtils.isEmpty(mulmaterialGroup) && materialGroupStandard.getLong("id") == MaterialGroupHelper.SYS_STD) {
                    return;
                }else {
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, false, materialGroupStandard));
                }
                break;
            }
            case "materialgrpstd":{
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffResultCompRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Asks the bd master-data service which material group standards are usable by the
                // chosen orgs, and limits the picker to those ids.
                Set<Long> ids = (Set<Long>)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[] { "bd_material", new ArrayList(orgIds), Boolean.TRUE });
                QFilter idFilter = new QFilter("id", "in", ids);
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
                break;
            }
            case "mulmaterialgroup":{
                DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstdObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "DiffResultCompRptPlugin_3", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (org.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "DiffResultCompRptPlugin_4", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The master-data service returns a ready-made filter for the groups under the
                // chosen standard that the orgs may use. The orgs and the standard are also passed
                // to the list form as custom params.
                QFilter serviceResponse = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[] { "bd_material", new ArrayList(orgIds), materialgrpstdObj.getPkValue(), false });

                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(serviceResponse);
                Map<String, Object> params = new HashMap<>(2);
                params.put("useOrgs", orgIds);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            }
            case "fcostcenter":{
                if (org.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "DiffResultCompRptPlugin_5", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(true);
                }else {
                    // Builds one cost-center filter per org and joins them with OR. For example,
                    // orgs {A, B} give filterA OR filterB.
                    QFilter qfId = null;
                    for (Long orgId : orgIds){
                        QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(orgId, null, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                        if (qfId != null) {
                            qfId = qfId.or(costCenterFilter);
                        }else {
                            qfId = costCenterFilter;
                        }
                    }
                    // Orgs that GroupCostHelper reports for price elimination come back as a map
                    // from org id to cost account ids, and a group cost-center filter is built for
                    // each org and account pair.
                    Map<Long, List<Long>> grpOrgs = GroupCostHelper.getEliminPriceOrgs(orgIds);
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
                    // Every cost center offered must also have org duty number "4", whatever the
                    // org filters above allow.
                    QFilter qfNumber = new QFilter("orgduty.number", "=", "4");
                    qFilters.add(qfNumber);
                }
                break;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read. Its new value is used by the showkeycols and
        // difftypes cases as the comma-separated key string.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "org":
                //核算组织修改时，清空成本账簿，币别，期间，成本中心，成本对象。
                this.getModel().setValue("costaccount", null);
                this.getModel().setValue("currency", null);
                this.getModel().setValue("startperiod", null);
                this.getModel().setValue("endperiod", null);
                this.getModel().setValue("fcostcenter", null);
                this.getModel().setValue("fcostobject", null);
                this.setCostAccount();
                break;
            case "costaccount":
                //成本账簿修改时，联动币别、期间
                this.setCurrencyAndPeriod();
                break;
            case "showkeycols":
                //控制是否是明细 CostCenter、CostObject、Material
                showColSet(newValue);
                break;
            case "difftypes":
                showQty(newValue);
                break;
            case "startperiod":
                // The flag tells setPeriodRange which side the user just moved, so the other side
                // is the one adjusted.
                this.setPeriodRange("begin");
                break;
            case "endperiod":
                this.setPeriodRange("end");
                break;
            case "materialgrpstd":
                // Groups and materials are only valid under one standard, so changing the standard
                // clears both; changing the groups clears only the materials.
                this.getModel().setValue("mulmaterialgroup", null);
                this.getModel().setValue("materials", null);
                break;
            case "mulmaterialgroup":
                this.getModel().setValue("materials", null);
                break;
            case "fbizstatus":
                // The cost object picker filters by business status, so a chosen cost object may
                // no longer match after the status changes.
                this.getModel().setValue("fcostobject", null);
                break;
            case VIEWTOTAL:
                // Turning view-total on adds "period" to the summary keys. Turning it off leaves
                // the keys alone.
                boolean viewTotal = (boolean)getModel().getValue(VIEWTOTAL);
                if (viewTotal){
                    ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
                    if (reportConf == null) {
                        this.getModel().setValue(VIEWTOTAL, false);
                        break;
                    }
                    Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
                    boolean isUpdateViewItem = false;
                    // Set.add returns true only when "period" was missing, so showkeycols is
                    // rewritten only when it actually changes.
                    if(selectSet.add("period")) {
                        isUpdateViewItem = true;
                    }
                    if (isUpdateViewItem) {
                        // The rewrite of showkeycols is wrapped in the model's beginInit/endInit
                        // pair.
                        getModel().beginInit();
                        setShowCol(selectSet);
                        getModel().endInit();
                    }
                }
                break;
            default:
        }
    }

    /**
     * Keeps showqtycols in step with difftypes. For example, difftypes "P,Q" ticks startdiffqty,
     * currdiffqty, enddiffqty, compdiffqty and totaldiffqty plus the five madediff columns, and
     * removes the columns of the other eleven codes. Entries not tied to any code are left
     * untouched.
     */
    private void showQty(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> diffCol = getSelectKeyHashSet(selectKey);
        String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
        Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
        // diffTypes - start、cur、end、comp、total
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

        // X, W and Y map to the reservediff suffixes and are handled like every other code.
        this.dealDiffQtyFieldSelect("X", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("W", diffCol, showQtyCol);
        this.dealDiffQtyFieldSelect("Y", diffCol, showQtyCol);

        // 保存
        StringBuilder sb = new StringBuilder();
        for (String field : showQtyCol) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showqtycols", sb.toString());
        this.getView().updateView("showqtycols");
    }

    private void dealDiffQtyFieldSelect(String difftype, Set<String> diffCol, Set<String> showQtyCol){
        // An unknown code yields null and leaves showQtyCol unchanged.
        String field = getDiffField(difftype);
        if(field == null){
            return ;
        }
        // Each code owns five columns named by a fixed prefix (start, curr, end, comp, total) plus
        // its suffix. For example, code G gives startorddiff through totalorddiff.
        if(diffCol.contains(difftype)){
            showQtyCol.add("start" + field);
            showQtyCol.add("curr" + field);
            showQtyCol.add("end" + field);
            showQtyCol.add("comp" + field);
            showQtyCol.add("total" + field);
        }else{
            showQtyCol.remove("start" + field);
            showQtyCol.remove("curr" + field);
            showQtyCol.remove("end" + field);
            showQtyCol.remove("comp" + field);
            showQtyCol.remove("total" + field);
        }
    }

    /**
     * Maps a one-letter difference-type code to the column suffix used by dealDiffQtyFieldSelect;
     * it returns null for any other code.
     */
    private String getDiffField(String difftype) {
        String field = null;
        // 差异类型编码对应的字段后缀
        switch (difftype) {
            case "P":
                field = "diffqty";
                break;
            case "Q":
                field = "madediff";
                break;
            case "S":
                field = "madeupamt";
                break;
            case "R":
                field = "unjoindiffamt";
                break;
            case "M":
                field = "stdcostupamt";
                break;
            case "G":
                field = "orddiff";
                break;
            case "H":
                field = "invoicediff";
                break;
            case "K":
                field = "feediff";
                break;
            case "C":
                field = "falldiff";
                break;
            case "T":
                field = "otherdiff";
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
     * Applies the chosen summary keys to the filter panel. If view-total is on and the keys no
     * longer include "period", view-total is switched off inside an init bracket.
     */
    private void showColSet(Object newValue) {
        String selectKey = (String) newValue;
        Set<String> selectSet = getSelectKeyHashSet(selectKey);
        boolean viewTotal = (boolean) this.getModel().getValue(VIEWTOTAL);
        if (viewTotal){
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null) {
                boolean isUpdateViewItem = false;
                if (!selectSet.contains("period")) {
                    isUpdateViewItem = true;
                }
                if (isUpdateViewItem) {
                    getModel().beginInit();
                    this.getModel().setValue(VIEWTOTAL, false);
                    this.getView().updateView(VIEWTOTAL);
                    getModel().endInit();
                }
            }
        }
        // Material filters apply only when material or materialgroup is a summary key. Otherwise
        // the groups and materials are cleared so that stale ids do not reach
        // buildDiffResultCompParam; materialgrpstd is disabled but kept, since verifyQuery requires
        // it.
        boolean isdetail = selectSet.contains("material") || selectSet.contains("materialgroup");
        this.getView().setEnable(isdetail, "materialgrpstd");
        this.getView().setEnable(isdetail, "mulmaterialgroup");
        this.getView().setEnable(isdetail, "materials");
        if (!isdetail){
            this.getModel().setValue("mulmaterialgroup", null);
            this.getModel().setValue("materials", null);
        }

        // The costobject key swaps the visible filter between cost object plus business status and
        // product. The hidden side is cleared so it cannot narrow the query unseen.
        boolean iscostobject = selectSet.contains("costobject");
        if (iscostobject) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fproduct"});
            this.getModel().setValue("fproduct", null);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fcostobject", "fbizstatus"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fproduct"});
            this.getModel().setValue("fcostobject", null);
            this.getModel().setValue("fbizstatus", null);
        }

        // 如果勾选的时候按物料相关的维度展示，自动勾选物料
        boolean isneedSelMaterial = false;
        // Any key listed in PurDiffAllocRptConstant.materialField forces "material" in as well. If
        // writing showkeycols raises another change, the second pass finds material present and
        // adds nothing.
        if (!selectSet.contains("material")) {
            for(String field : PurDiffAllocRptConstant.materialField){
                if (selectSet.contains(field)) {
                    isneedSelMaterial = true;
                }
            }
        }
        if (isneedSelMaterial) {
            selectSet.add("material");
            setShowCol(selectSet);
        }

    }

    /**
     * Returns the configured big-table column names in configuration order; a null filter keeps
     * every column.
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
     * Serialises the keys as a comma list with a trailing comma and refreshes the control so the
     * new ticks show.
     */
    private void setShowCol(Set<String> selectSet){
        StringBuilder sb = new StringBuilder();
        for (String field : selectSet) {
            sb.append(field).append(",");
        }
        this.getModel().setValue("showkeycols", sb.toString());
        this.getView().updateView("showkeycols");
    }

    /**
     * Parses a comma list into a new mutable set, dropping the empty element. For example,
     * "material,costcenter," gives {material, costcenter}, and null or an empty string gives an
     * empty set. Callers add to and remove from the result freely.
     */
    private Set<String> getSelectKeyHashSet(String selectKey){
        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)) {
            selectSet = new HashSet(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        } else {
            selectSet = new HashSet(10);
        }
        return selectSet;
    }
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // Org, cost account, currency, both periods and the material group standard must all be
        // filled before any query runs.
        List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "startperiod", "endperiod", "materialgrpstd");
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass){
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffResultCompRptPlugin_6", "macc-sca-report"));
            return false;
        }
        Set<String> selectSet = getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
        // At least one summary key is needed, because the rows are grouped by these keys.
        if (selectSet.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择汇总依据。", "DiffResultCompRptPlugin_7", "macc-sca-report"));
            return false;
        }

        // 将过滤条件转换为查询参数，放入自定义参数
        DiffResultCompParam param = buildDiffResultCompParam(this.getModel().getDataEntity());
        // The built parameter is stored in the query's custom params, keyed by the
        // DiffResultCompParam class name.
        getQueryParam().getCustomParam().put(DiffResultCompParam.class.getName(), param);

        return true;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (CadEmptyUtils.isEmpty(rowData)){
            return;
        }
        // 合并相同项时处理已勾选的维度字段
        boolean mergeSame = this.getModel().getDataEntity().getBoolean("mergesame");
        // With mergesame on, selected dimension columns are blanked through
        // ReportUtils.clearFileNameValue.
        if (mergeSame){
            Set<String> selectSet = this.getSelectKeyHashSet(this.getModel().getDataEntity().getString("showkeycols"));
            ReportConf reportConf = ReportDataHandle.loadReportConf(this.getBillEntityId());
            if (reportConf != null){
                List<String> confs = filterBigtableCols(reportConf, null);
                List<String> needClearCols = new ArrayList<>(10);
                boolean isDown = false;
                // Once a column name containing "element" is seen, isDown stays true and no later
                // column is cleared. For example, configured columns [org, costcenter, material,
                // element1] with keys {costcenter, material} clear costcenter and material only.
                for (String conf : confs) {
                    if (conf.contains("element")) {
                        isDown = true;
                    }
                    if (!isDown && selectSet.contains(conf)) {
                        needClearCols.add(conf);
                    }
                }
                if (!needClearCols.isEmpty()) {
                    // Each cleared field listed in DiffResultCompRptSourceCf.ADD_NUM_FIELDS also
                    // has its "<field>num" column cleared. Adding to needClearCols here is allowed
                    // because the loop iterates ADD_NUM_FIELDS, not needClearCols.
                    for (String field : DiffResultCompRptSourceCf.ADD_NUM_FIELDS) {
                        if (needClearCols.contains(field)) {
                            needClearCols.add(field + "num");
                        }
                    }
                    ReportUtils.clearFileNameValue(needClearCols.toArray(new String[0]), rowData, needClearCols.toArray(new String[0]));
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 过滤通用过滤字段
        FilterGrid filterGrid = this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        String fieldName = null;
        for (Map<String, Object> info : filterColumns) {
            fieldName = (String) info.get("fieldName");
            // filterGrid returns true only for columns whose root field is outside its list, so
            // the listed fields are dropped from the common filter grid.
            if (filterGrid(fieldName)){
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);

        setCommonValues();

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        // When the form is opened with hpParam, the column layout is applied and the report filter
        // runs at once, skipping the default-org setup below.
        if (!CadEmptyUtils.isEmpty(openParamStr)){
            String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
            this.showColSet(selectKeyVal);
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
            return;
        }

        DynamicObjectCollection org = getModel().getDataEntity().getDynamicObjectCollection("org");
        // If org already holds a value, the defaults are skipped, along with the column and
        // quantity setup below.
        if (!org.isEmpty()){
            return;
        }
        // 初始化查询条件
        this.initQueryInfo();
        String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
        this.showColSet(selectKeyVal);
        // Ticks the quantity columns to match the initial difference types.
        showQty(this.getModel().getDataEntity().getString("difftypes"));
    }

    /**
     * Copies the org, cost accounts, currency and periods from the hpParam JSON into the form. Org
     * is set first because an org change clears the dependent fields; setting them afterwards
     * keeps the passed values.
     */
    private void setCommonValues() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)){
            DiffResultCompParam param = SerializationUtils.fromJsonString(openParamStr, DiffResultCompParam.class);
            this.getModel().setValue("org", param.getOrgIds().toArray());
            this.getModel().setValue("costaccount", param.getCostaccountIds().toArray());
            this.getModel().setValue("currency", param.getCurrency());
            this.getModel().setValue("endperiod", param.getEndperiod());
            this.getModel().setValue("startperiod", param.getStartperiod());
        }
    }


    /**
     * Matches on the part before the first dot. For example, "costcenter.number" has root
     * costcenter, which is listed, so the method returns false.
     */
    private boolean filterGrid(String fieldName){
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
     * Turns the form's filter values into the query parameter. Multi-select fields become id
     * lists, and single references become an id or null.
     */
    private DiffResultCompParam buildDiffResultCompParam(DynamicObject dataEntity) {
        DiffResultCompParam param = new DiffResultCompParam();
        param.setOrgIds(this.getDynValues(dataEntity, "org"));
        param.setCostaccountIds(this.getDynValues(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        // Amount and price precisions come from the currency and are set only when a currency is
        // chosen.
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
        param.setMaterialgrpstd(getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(getDynValues(dataEntity, "mulmaterialgroup"));
        param.setMaterials(getDynValues(dataEntity, "materials"));
        param.setBizstatus(dataEntity.getString("fbizstatus"));
        String diffTypes = dataEntity.getString("difftypes");
        param.setDisplayUnallocDiff(dataEntity.getBoolean("displayunallocdiff"));
        List<String> diffTypeList = null;
        // String.split drops trailing empty strings, so "P,Q," gives ["P", "Q"], and an empty
        // value gives an empty list.
        if (StringUtils.isNotEmpty(diffTypes)) {
            diffTypeList = Lists.newArrayList(diffTypes.split(","));
        } else {
            diffTypeList = Lists.newArrayList();
        }
        param.setDiffTypes(diffTypeList);

        param.setViewTotal(dataEntity.getBoolean(VIEWTOTAL));

        DynamicObject startPeriodDyo = this.getModel().getDataEntity().getDynamicObject("startperiod");
        // The period type of the start period limits the expanded period list; it falls back to 0
        // when no start period is set.
        long periodType = startPeriodDyo == null ? 0L : startPeriodDyo.getLong("periodtype.id");
        param.setPeriodIds(this.getPeriodIds(param.getStartperiod(), param.getEndperiod(), periodType));
        return param;
    }

    /**
     * Lists every bd_period id from start to end inclusive within one period type, which relies on
     * period ids ascending in time order.
     */
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        QFilter filter = new QFilter("id", ">=", startPeriod);
        filter.and(new QFilter("id", "<=", endPeriod));
        filter.and(new QFilter("periodtype", "=", periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period", "id", filter.toArray(), null);
        return DynamicObjectHelper.getIdList(cols, "id");
    }

    /**
     * Returns the id of a single basedata reference, or null when it is unset.
     */
    private Long getDynId(DynamicObject dataEntity, String key){
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }
    /**
     * Returns the referenced ids of a multi-select field, or null when the collection is absent.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key){
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }
    /**
     * 帮助方法：获取并判断期间
     *
     * @param flag 起始日期和结束日期比较标识：如选择了起始日期
     */
    public void setPeriodRange(String flag) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject beginperiod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endperiod = dataEntity.getDynamicObject("endperiod");

        // Nothing is checked until both ends are set.
        if (beginperiod == null || endperiod == null) {
            return;
        }

        // Begin dates are compared, so equal or earlier start dates are accepted without change.
        if (beginperiod.getDate("begindate").compareTo(endperiod.getDate("begindate")) <= 0) {
            return;
        }

        // A reversed range is fixed by moving the side the user did not just edit. For example,
        // picking start period 5 while the end is period 3 sets the end to period 5.
        if ("begin".equals(flag)) { // 选择起始期间之后，如果起始期间期间大于结束期间，结束期间=起始期间（起始期间不能大于结束期间）
            this.getModel().setValue("endperiod", beginperiod);
        } else if ("end".equals(flag)) {
            this.getModel().setValue("startperiod", endperiod);
        }
    }

    private void initQueryInfo() {
        // Defaults the org to the current request org only when it has org function "10" and the
        // user holds permission item 47150e89000000ac for the app.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();

        boolean isAccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isAccount && PermItemCheckHelper.isPerm(getBillEntityId(), "47150e89000000ac", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()), currentOrgId)) {
            this.getModel().setValue("org", new Object[]{currentOrgId});
            this.setCostAccount();
            this.getView().updateView();
        }
    }

    /**
     * Derives default cost accounts for the chosen orgs, then their currency and periods. For
     * example, org A with accounts 11 (main) and 12 and org B with account 21 give {11, 21}, which
     * are kept only if their current periods agree and cad_sysparam lists them as itemized.
     */
    public void setCostAccount() {
        IDataModel model = this.getModel();
        DynamicObjectCollection org = (DynamicObjectCollection)model.getValue("org");
        if (CollectionUtils.isEmpty(org)) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        Set<Long> orgIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));


        // 获取每个组织的成本账簿，多个时取主账簿
        DynamicObjectCollection costAccounts = getCostAccount(orgIds);
        Map<Long, DynamicObjectCollection> orgAndCostMap = new HashMap<>();
        for (DynamicObject costAccount : costAccounts) {
            orgAndCostMap.computeIfAbsent(costAccount.getLong("orgid"), r -> new DynamicObjectCollection()).add(costAccount);
        }
        List<Long> accountIds = new ArrayList<>();
        for (Map.Entry<Long, DynamicObjectCollection> entry : orgAndCostMap.entrySet()) {
            DynamicObjectCollection values = entry.getValue();
            // An org with one enabled account takes it. An org with several takes only its main
            // account, and none at all if no account is main.
            if (values.size() == 1){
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

        // 期间判断
        QFilter orgQF = new QFilter("org", "in", orgIds);
        QFilter costAccountQF = new QFilter("entry.costaccount", "in", accountIds);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF});
        Set<Long> periods = new HashSet<>();
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(dynamicObject -> periods.add(dynamicObject.getLong("currentperiod")));
        }
        // No account, or accounts whose current periods differ, leaves costaccount empty because
        // no single period range fits them.
        if (accountIds.isEmpty() || periods.size() > 1) {
            this.getModel().setValue("costaccount", null);
            return;
        }

        // 仅保留分项还原的成本账簿
        Set<Long> costAccountIds = getCostAccountIds(orgIds);
        // Keeps only the accounts that getCostAccountIds reports as itemized reduction accounts.
        Set<Long> collectIds = accountIds.stream().filter(costAccountIds::contains).collect(Collectors.toSet());
        if (collectIds.isEmpty()) {
            this.getModel().setValue("costaccount", null);
            return;
        }
        model.setValue("costaccount", collectIds.toArray());
        this.getView().updateView("costaccount");

        this.setCurrencyAndPeriod();
    }

    private void setCurrencyAndPeriod() {
        this.setCurrency();
        this.setPeriod();
    }

    /**
     * The currency comes from each account's calculation policy. With several currencies the
     * accounts are cleared and a tip is shown, since the report uses one currency.
     */
    public void setCurrency() {
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        if (dynamicObjects.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> calpolicys = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject = dynamicObject.getDynamicObject("fbasedataid");
            dynamicObject = dynamicObject.getDynamicObject("calpolicy");
            if (dynamicObject != null) {
                calpolicys.add(dynamicObject.getLong("id"));
            }
        }

        // Accounts without a calculation policy give no currency, so the field is cleared.
        if (calpolicys.isEmpty()) {
            this.getModel().setValue("currency", null);
            return;
        }
        Set<Long> currencyIds = new HashSet<>();
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "in", calpolicys)});
        for (DynamicObject dynamicObject : objectCollection) {
            currencyIds.add(dynamicObject.getLong("currency"));
        }

        if (currencyIds.isEmpty()) {
            this.getModel().setValue("currency", null);
        } else if (currencyIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。", "DiffResultCompRptPlugin_8", "macc-sca-report"));
            this.getModel().setValue("costaccount", null);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("currency", currencyIds.toArray()[0]);
            this.getView().updateView("currency");
        }
    }

    /**
     * Defaults both start and end to the latest current period among the chosen accounts. Rows are
     * sorted by current period descending, so periods.get(0) is the largest; for example, current
     * periods 105 and 103 give 105 for both ends.
     */
    public void setPeriod() {
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
        DynamicObjectCollection account = (DynamicObjectCollection)this.getModel().getValue("costaccount");
        Set<Long> orgIds = new HashSet<>();
        Set<Long> costAccountIds = new HashSet<>();
        org.forEach(o -> orgIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        account.forEach(c -> costAccountIds.add(c.getDynamicObject("fbasedataid").getLong("id")));

        if (orgIds.isEmpty() || costAccountIds.isEmpty()) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        } else {
            QFilter orgQF = new QFilter("org", "in", orgIds);
            QFilter costAccountQF = new QFilter("entry.costaccount", "in", costAccountIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_sysctrlentity", "id,entry.calpolicy.periodtype as periodtype, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costAccountQF},  "entry.currentperiod desc");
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
                // Mixed period types cannot share one period range, so both ends are cleared and a
                // tip is shown.
                if (periodTypes.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿期间类型不一致，请选择相同期间类型的成本账簿。", "DiffResultCompRptPlugin_2", "macc-sca-report"));
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
                else if (!CadEmptyUtils.isEmpty(periods)){
                    this.getModel().setValue("startperiod", periods.get(0));
                    this.getModel().setValue("endperiod", periods.get(0));
                }
                else {
                    this.getModel().setValue("startperiod", null);
                    this.getModel().setValue("endperiod", null);
                }
            }
            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }

    }
    /**
     * Returns one row per enabled standard-cost entry, holding orgid, accountid and ismainaccount,
     * which setCostAccount groups by org.
     */
    public DynamicObjectCollection getCostAccount(Set<Long> orgIds) {
        QFilter accountorgQF = new QFilter("org", "in", orgIds);
        QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        return QueryServiceHelper.query("sca_startstdcost", "org.id as orgid,entryentity.costaccount.id as accountid,entryentity.costaccount.ismainaccount as ismainaccount", new QFilter[]{accountorgQF,enablestdtQF});
    }

    /**
     * Returns null when the matching accounts span more than one period type. With no matching
     * rows it returns "periodtype > 0", leaving period type unrestricted; otherwise it returns an
     * in-filter on the single type.
     */
    public static QFilter getPeriodTypeFilter(String appNum, Set<Long> orgId, Set<Long> costAccountId) {
        QFilter qfAppNum = new QFilter("appnum", "=", appNum);
        QFilter qfOrg = new QFilter("org", "in", orgId);
        QFilter qfCostAccount = new QFilter("entryentity.costaccount", "in", costAccountId);

        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype",
                new QFilter[]{qfAppNum, qfOrg, qfCostAccount});

        if (result.isEmpty()){
            return new QFilter("periodtype", ">", 0L);
        }
        Set<Long> periodTypeIds = new HashSet<>();
        for (DynamicObject row : result){
            periodTypeIds.add(row.getLong("periodtype"));
        }
        if (periodTypeIds.size() > 1){
            return null;
        }
        return new QFilter("periodtype", "in", periodTypeIds);
    }

    /**
     * Appends "id >= smallest start period" over all rows for the chosen accounts. With no rows it
     * appends id = -1, which matches nothing. The org is not part of this lookup.
     */
    private void getStartPeriodFilter(List<QFilter> qFilters, Set<Long> costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountId);
        DynamicObjectCollection result = QueryServiceHelper.query("cal_sysctrlentity", "entry.startperiod.id startperiod,entry.currentperiod.id currentperiod", filter.toArray());
        if (result.isEmpty()){
            qFilters.add(new QFilter("id", "=", -1L));
            return;
        }
        long startPeriod = result.get(0).getLong("startperiod");
        for (DynamicObject dynamicObject : result){
            long period = dynamicObject.getLong("startperiod");
            if (period < startPeriod) {
                startPeriod = period;
            }
        }
        long lastPeriod = result.get(0).getLong("currentperiod");
        for (DynamicObject dynamicObject : result){
            long period = dynamicObject.getLong("currentperiod");
            if (period > lastPeriod){
                lastPeriod = period;
            }
        }
        qFilters.add(new QFilter("id", ">=", startPeriod));
    }
    /**
     * Returns the orgs with an sca standard-cost record among the permitted ones, or {-1} when
     * none match, so callers always get a non-empty set for an in-filter.
     */
    private Set<Long> getStandCostOrgs(List<Long> hasPermAccountOrgIds) {
        // 只能选标准成本的核算组织
        QFilter filter = new QFilter("org", "in", hasPermAccountOrgIds);
        filter.and("appnum", "=", "sca");
        Set<Long> orgSet = new HashSet<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("sca_startstdcost", "org", new QFilter[]{filter});
        if (dynamicObjects.isEmpty()) {
            orgSet.add(-1L);
            return orgSet;
        }
        for (DynamicObject dynamicObject : dynamicObjects){
            orgSet.add(dynamicObject.getLong("org"));
        }
        return orgSet;
    }
    /**
     * Returns the cost accounts configured with ITEMIZED_REDUCT on the costaccounttabpage tab for
     * the orgs. When there are none it returns {-1} instead of an empty set.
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
        sysParams.forEach(s -> costIds.add(s.getLong("costAccountId")));
        return costIds;
    }

    /**
     * Limits the cost object picker to objects that GroupCostHelper allows for the chosen cost
     * accounts, further narrowed by any chosen cost centers.
     */
    private void setCostObjectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject dataModel  = this.getModel().getDataEntity();
        DynamicObjectCollection costaccountDyns = dataModel.getDynamicObjectCollection("costaccount");
        DynamicObjectCollection costCenter = dataModel.getDynamicObjectCollection("fcostcenter");
        String bizstatus = dataModel.getString("fbizstatus");

        if (costaccountDyns.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先确认成本账簿后再选择。", "DiffResultCompRptPlugin_15", "macc-sca-report"));
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        Set<Long> costaccountIds = new HashSet<>();
        costaccountDyns.forEach(o -> costaccountIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(costaccountIds, "cad_costobject");
        if (!CollectionUtils.isEmpty(costCenter)){
            Set<Long> centerId = new HashSet<>();
            costCenter.forEach(o->centerId.add(o.getDynamicObject("fbasedataid").getLong("id")));
            filter.and(new QFilter("costcenter", "in", centerId));
        }
        // 非全部业务状态，进行过滤
        if ("A".equals(bizstatus) || "B".equals(bizstatus)) {
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * The model's entity type name acts as the form id for permission checks, report configuration
     * loading and logging.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        DynamicObjectCollection org = (DynamicObjectCollection)this.getModel().getValue("org");
        if (CadEmptyUtils.isEmpty(org)){
            return;
        }
        // Both export operations require permission item 47150e89000000ac, checked against each
        // chosen org. With no org chosen, no check is made.
        if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey) ) {
            for (DynamicObject orgRow : org) {
                boolean isPerm = PermItemCheckHelper.isPerm(this.getBillEntityId(), "47150e89000000ac", this.getView().getFormShowParameter().getAppId(),
                        orgRow.getDynamicObject("fbasedataid").getLong("id"));
                if (!isPerm) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无“查询”权限，请联系管理员。", "DiffResultCompRptPlugin_14", "macc-sca-report"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // Logs every completed query as a localized "query" operation with a "query succeeded"
        // result, under this form's entity id.
        String opType = ResManager.loadKDString("查询", "DiffResultCompRptPlugin_10", "macc-sca-report");
        String checkType = ResManager.loadKDString("查询成功", "DiffResultCompRptPlugin_12", "macc-sca-report");
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getModel());
    }

}
