/*
 * Drives the filter panel of the difference check-in report. It registers itself as the F7 lookup
 * listener on six basedata fields and narrows each lookup by the chosen org, cost account and
 * material group standard; lookups that depend on an unfilled field are cancelled with a tip.
 * Changing the org or cost account clears the dependent fields and refills them in the chain org →
 * default cost account → currency → current period, and the same chain seeds defaults on first
 * open. Before a query it checks the required fields and writes an operation log. After the
 * columns are built, it hides the dimension columns not chosen in muldisplaymodel.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;

public class DiffCheckInRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by verifyQuery to write the operation log for each report query.
     */
    private ILogService logService=ServiceFactory.getService(ILogService.class);

    private Log logger = LogFactory.getLog(DiffCheckInRptPlugin.class);

    // 可按显示方式隐藏的维度列
    private static final String[] dimFields = {"auxpty", "configuredcode", "tracknumber", "project", "wbs", "productconfigcode",
            "producttracknumber"};

    /**
     * The control keys registered here must match the property names switched on in
     * beforeF7Select, or that lookup gets no filtering.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit org = this.getControl("forg");
        org.addBeforeF7SelectListener(this);

        BasedataEdit costaccount = this.getControl("fcostaccount");
        costaccount.addBeforeF7SelectListener(this);

        BasedataEdit period = this.getControl("fperiod");
        period.addBeforeF7SelectListener(this);

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(this);

        BasedataEdit fmaterialgroup = this.getControl("fmaterialgroup");
        fmaterialgroup.addBeforeF7SelectListener(this);

        BasedataEdit fmaterial = this.getControl("fmaterial");
        fmaterial.addBeforeF7SelectListener(this);
    }

    /**
     * The form's entity name, used as the permission key when listing the orgs the user may
     * account for.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
        List<Long> orgList = new ArrayList();
        if (org != null) {
            orgList.add((Long) org.getPkValue());
        }

        List filters;
        switch (name) {
            case "forg":
                // Limits the org lookup to the accounting orgs the user has permission for under
                // this form and app.
                List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "fcostaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Restricts cost accounts to the filter StartCostHelper builds for the chosen org
                // and the "sca" app number.
                QFilter costAccountFilter = StartCostHelper.getEndInitCostAccountIdsFilter((Long)org.getPkValue(), "sca");
                listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
                break;
            case "materialgrpstd":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The master data service is called by name through DispatchServiceHelper, and the
                // set of standard ids it returns becomes an id-in filter.
                Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", orgList, true});
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                break;
            case "fmaterialgroup":
                DynamicObject materialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
                // The standard is checked before the org, so with both empty the user sees the
                // standard tip first.
                if (materialgrpstd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "DiffCheckInRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                QFilter groupFilter = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", orgList, materialgrpstd.getPkValue(), false});
                listShowParameter.getListFilterParameter().getQFilters().add(groupFilter);
                // useOrgs and groupStandard are passed as custom params to the lookup form, so the
                // group list opened there is scoped to the same org and standard.
                Map<String, Object> params = new HashMap(2);
                params.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params);
                listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "fmaterial":
                DynamicObject materialgrpstd2 = (DynamicObject)this.getModel().getValue("materialgrpstd");
                if (materialgrpstd2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "DiffCheckInRptPlugin_2", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                Map<String, Object> params1 = new HashMap(2);
                params1.put("useOrgs", orgList);
                listShowParameter.setCustomParams(params1);
                DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection)this.getModel().getValue("fmaterialgroup");
                // The standard cannot be null here because of the earlier return. An extra
                // material filter is added when groups are chosen or the standard is not SYS_STD.
                // For example, with SYS_STD and no groups, the list is limited only by useOrgs.
                if (!CollectionUtils.isEmpty(mulmaterialtype) || materialgrpstd2 != null && materialgrpstd2.getLong("id") != MaterialGroupHelper.SYS_STD) {
                    listShowParameter.getListFilterParameter().getQFilters().add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialtype, false, materialgrpstd2));
                }

                listShowParameter.setF7ClickByFilter(false);
                break;
            case "fperiod":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("fcostaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffCheckInRptPlugin_1", "macc-sca-report", new Object[0]));
                    // The lookup is cancelled without a return; control falls to the end of the
                    // switch.
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                    filters = filterParameter.getQFilters();
                    // The org and cost account keys are converted through String to Long before
                    // the period-type filter is built for this app.
                    filters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }
            // The fperiod case reaches here without a break, which is harmless because default
            // does nothing.
            default:

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();

        if (reportQueryParam != null) {
            return;
        }

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
        if (org != null) {
            return;
        }

        this.initQueryInfo();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value is that of the first changed
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
            case "forg":
                // The dependent fields are cleared first, so a new org never keeps a cost account,
                // currency or period from the previous org.
                this.getModel().setValue("fcostaccount", null);
                this.getModel().setValue("fcurrency", null);
                this.getModel().setValue("fperiod", null);
                this.setCostAccount(newValue);
                break;
            case "fcostaccount":
                this.getModel().setValue("fcurrency", null);
                this.getModel().setValue("fperiod", null);
                this.setCurrencyAndPeriod(newValue);
                break;
            case "muldisplaymodel":

                // Keeps material always in the display model. An empty value becomes ",material,",
                // and ",auxpty," becomes ",auxpty,material" with no trailing comma, which still
                // passes the substring checks in afterCreateColumn.
                String muldisplaymodel = this.getModel().getDataEntity().getString("muldisplaymodel");
                if (CadEmptyUtils.isEmpty(muldisplaymodel)) {
                    muldisplaymodel = ",material,";
                    this.getModel().getDataEntity().set("muldisplaymodel", muldisplaymodel);
                } else if (!muldisplaymodel.contains("material") ) {
                    muldisplaymodel = muldisplaymodel + "material";
                    this.getModel().getDataEntity().set("muldisplaymodel", muldisplaymodel);
                }
                break;
            default:
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // These four fields must all be filled before CalcRptHelper.verifyMustInput lets the query
        // run.
        List<String> props = Lists.newArrayList(new String[]{"forg", "fcostaccount", "fcurrency", "fperiod"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffCheckInRptPlugin_3", "macc-sca-report", new Object[0]));
            return false;
        }

        // A failure while writing the operation log is only logged to the logger and does not
        // block the query.
        try {
            WriteLogUtils.writeLog(this.logService, RequestContext.get(), ResManager.loadKDString("报表查询", "DiffCheckInRptPlugin_4", "macc-sca-report", new Object[0]), ResManager.loadKDString("差异分摊转入对数报表查询", "DiffCheckInRptPlugin_5", "macc-sca-report", new Object[0]),"sca_diffallocinrpt",this.getModel());
        }catch (Exception e){
            logger.error("+++++差异分摊转入对数报表写操作日志错误"+e.getMessage());
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * With a null org nothing is set, so the fields cleared in propertyChanged stay empty.
     */
    private void setCostAccount(Object org) {
        if (org == null) {
            return;
        }

        DynamicObject orgDO = (DynamicObject)org;
        Long costAccount = CostAccountHelper.getDefaultAccountByAcctOrg(orgDO.getLong("id"), AppIdHelper.getCurAppNum(this.getView()));
        // A default account id of 0 means the org has no default, so the cost account is cleared
        // instead of set.
        if (costAccount != 0L) {
            this.getModel().setValue("fcostaccount", costAccount);
        } else {
            this.getModel().setValue("fcostaccount", null);
        }

    }

    /**
     * Currency follows from the cost account and is then locked against editing; the period is
     * filled last because setPeriod needs both the org and the cost account in the model.
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }

        DynamicObject costAccountDO = (DynamicObject)costAccount;
        Long currency = CalcRptHelper.getCurrency(costAccountDO);
        this.getModel().setValue("fcurrency", currency);
        this.getView().setEnable(Boolean.FALSE, new String[]{"fcurrency"});
        this.setPeriod();
    }

    /**
     * Fills the period only when both the org and the cost account are set. A null or 0 current
     * period leaves the period field as it is.
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("forg");
        DynamicObject costaccount = dataEntity.getDynamicObject("fcostaccount");
        if (org != null && costaccount != null) {
            Long orgId = org.getLong("id");
            Long costaccountId = costaccount.getLong("id");
            Long currperiod = (Long)CalcRptHelper.getCurrPeriod(orgId, costaccountId);
            if (currperiod != null && currperiod != 0L) {
                this.getModel().setValue("fperiod", currperiod);
            }
        }
    }

    /**
     * Pre-fills the org with the request's current org only when that org has org function "10"
     * and is in the user's permitted list. It then runs the cost account and currency/period chain
     * and refreshes the view so the defaults are shown.
     */
    private void initQueryInfo() {
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("forg", currentOrgId);
            this.setCostAccount(this.getModel().getDataEntity().getDynamicObject("forg"));
            this.setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("fcostaccount"));
            this.getView().updateView();
        }

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();

        // 隐藏不需要显示的维度列
        List<String> unSelectDimFields = new ArrayList<>();
        String muldisplaymodel = this.getModel().getDataEntity().getString("muldisplaymodel");
        // A null display model is treated like the default that propertyChanged writes, so only
        // material and the non-hideable columns show.
        if (muldisplaymodel == null){
            muldisplaymodel = ",material,";
        }

        // These checks use substring matching, so "producttracknumber" also satisfies the
        // "tracknumber" check. For example, ",material,tracknumber," gains "producttracknumber,"
        // and then hides auxpty, configuredcode, project, wbs and productconfigcode.
        if (muldisplaymodel.contains("configuredcode")) {
            // 选中了配置编码 -> 同时显示产品配置编码列
            muldisplaymodel = muldisplaymodel + "productconfigcode,";
        }
        if (muldisplaymodel.contains("tracknumber")) {
            // 选中了跟踪号 -> 同时显示产品跟踪号列
            muldisplaymodel = muldisplaymodel + "producttracknumber,";
        }

        // A dimension field is hidden unless its name occurs anywhere in the display model string.
        for (String dimField : dimFields) {
            if (!muldisplaymodel.contains(dimField)) {
                unSelectDimFields.add(dimField);
            }
        }

        for (AbstractReportColumn col : columns) {
            // Only plain ReportColumn entries are checked; other column kinds in the list are left
            // unchanged.
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)col;
                String key = reportColumn.getFieldKey();
                if (unSelectDimFields.contains(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }
}
