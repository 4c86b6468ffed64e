/*
 * Drives the filter panel of a report that checks how work in process was updated on production
 * orders. The panel has organization, cost account, period, currency and order number fields.
 * Choosing an organization fills in its default cost account, and the cost account then fills the
 * currency from its calculation policy and the current period from the system control record. Each
 * lookup is limited by the values chosen above it. verifyQuery refuses to run the report until
 * organization, cost account, period and currency are all set.
 */
package kd.macc.sca.report;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;

/**
 * 生产订单在制品更新情况校验报告入口
 */
public class WipUpdateDiffRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // A click on the order number text field opens the order picker in click. The three
        // basedata fields get F7 listeners so that beforeF7Select can narrow or cancel their
        // lookups.
        TextEdit numberText = this.getView().getControl("pombillno");
        numberText.addClickListener(this);
        BasedataEdit costaccount = getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit org = getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit period = getControl("period");
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        init();
    }

    /**
     * The form's entity name is used as the permission key when listing the organizations the user
     * may pick.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only org, costaccount and period are handled here, because there is no default branch.
        // Lookups on any other field open without extra filters.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The organization is read once before the switch, because both the cost account lookup
        // and the period lookup depend on it.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                // Limits the organization list to the ids the helper returns for this entity and
                // the current app id.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost accounts are filtered by the chosen organization's id together with the
                // "sca" code passed to the helper.
                listShowParameter.getListFilterParameter().getQFilters().add(
                        StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
                break;
            case "period":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // The period lookup needs both organization and cost account, because its period
                // type filter is built from both ids.
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "WipUpdateDiffRptPlugin_1", "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                        Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Each missing filter throws a localized KDBizException, which stops the query. The order
        // of the checks decides which message appears first: if both org and period are empty, the
        // user sees only the organization message.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0", "macc-sca-report", new Object[0]));
        }
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请选择成本账簿。", "WipUpdateDiffRptPlugin_1", "macc-sca-report", new Object[0]));
        }
        DynamicObject period = filter.getDynamicObject("period");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "WipUpdateDiffRptPlugin_4", "macc-sca-report", new Object[0]));
        }
        // Currency is not picked directly but filled by setCurrency from the cost account's
        // calculation policy, so an empty value means that chain produced nothing.
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "WipUpdateDiffRptPlugin_5", "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        e.getChangeSet()[0].getNewValue();
        // Only organization and cost account changes cascade. A new organization reruns
        // setCostAccount, which resets the cost account, currency, period and order numbers. A new
        // cost account refreshes currency and period.
        switch (propertyname) {
            case "org":
                this.setCostAccount();
                break;
            case "costaccount":
                this.setCurrency();
                this.setPeriod();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        // Only the pombillno field is handled; clicks on other controls do nothing.
        if ("pombillno".equals(fieldKey)) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipUpdateDiffRptPlugin_0", "macc-sca-report", new Object[0]));
                return;
            }
            // Collects the distinct probill values of cost objects that belong to the
            // organization, so the picker offers only orders linked to that organization's cost
            // objects.
            QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
            DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill", orgqf.toArray());
            Set<Long> probills = costobjectByOrg.stream().map(s -> s.getLong("probill")).collect(Collectors.toSet());
            // The probill values are matched against the tree entry id of pom_mftorder. An order
            // is listed when one of its entries matches.
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
            // The second argument, true, allows several orders to be selected at once.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
            // The action id pombillno routes the picker's result back to closedCallBack.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders whose billstatus equals C are offered.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("pombillno".equals(e.getActionId())) {
            StringBuffer billNos = new StringBuffer();
            // If the picker returns nothing, or something other than a selected row collection,
            // the field keeps its old value.
            if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
                int rowIndex = 0;
                for (ListSelectedRow row : selectedRows) {
                    // Each selected row loads its own order by primary key, reading only billno,
                    // so the number of loads equals the number of rows selected.
                    DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pom_mftorder", "billno");
                    billNos.append(bill.getString("billno"));
                    // A separator is added after every number except the last: rows A, B and C
                    // give "A;B;C".
                    if (rowIndex + 1 < selectedRows.size()) {
                        billNos.append(";");
                    }
                    rowIndex++;
                }
                this.getModel().setValue("pombillno", billNos);
            }
        }
    }

    private void init() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // A value that is already present, for example one kept from an earlier session, is left
        // alone along with its dependent fields.
        if (null != org)
            return;
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current request organization becomes the default only if it passes the function
        // check with code "10". Otherwise org stays empty and setCostAccount clears the dependent
        // fields.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        org = (DynamicObject) this.getModel().getValue("org");
        setCostAccount();
    }

    /**
     * 设置成本账簿
     */
    private void setCostAccount() {

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Order numbers are cleared on every refresh here, because the picker offered them for the
        // previous organization.
        this.getModel().setValue("pombillno", "");
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            return;
        }
        // 获取默认账簿
        Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),
                getView().getFormShowParameter().getAppId());
        // The helper reports "no default book" as either null or 0. Both cases clear the cost
        // account and the period.
        if (mainBookId != null && mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getView().updateView("period");
        }
        this.getView().updateView("costaccount");
        // Currency is refreshed even when there is no cost account, so it gets cleared. Period is
        // refreshed only when an account exists, since setPeriod would otherwise just empty it
        // again.
        setCurrency();
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (costAccount != null) {
            setPeriod();
        }
    }

    /**
     * 反写币别字段
     */
    public void setCurrency() {
        // Currency is reached through the chain cost account → calpolicy → cal_bd_calpolicy
        // record. A missing link at any step empties the field, and verifyQuery then rejects the
        // query.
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
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 设置当前期间
     */
    private void setPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 核算组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        // With no organization the period is left untouched. setCostAccount already clears it in
        // that case.
        if (org == null) {
            return;
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("period", null);
            return;
        }

        // 1、查找当前账簿对应得期间
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // Reads the current period from the system control record whose organization and entry
        // cost account match. If no record is found, the period keeps whatever value it held
        // before.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }
    }

}
