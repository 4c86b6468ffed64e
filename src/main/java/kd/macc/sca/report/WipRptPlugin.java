/*
 * Drives a report's filter panel. When data binds it fills default accounting org, cost book,
 * currency and period. After that, org changes cascade to the cost book, and cost book changes
 * cascade to currency and period. It narrows the F7 pickers for org, cost book and period, and
 * rejects a query whose required filters are missing. The probillno field opens a list of orders
 * of the chosen source bill type, limited to orders referenced by the org's cad_costobject rows.
 * The close callback writes the chosen bill numbers back, joined by semicolons.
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
import kd.bos.form.field.ComboEdit;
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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Implements BeforeF7SelectListener so the basedata fields registered below can hand their picker
 * opening to beforeF7Select.
 */
public class WipRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Clicks on srcbilltype and probillno are routed to click(), but only probillno has a
        // branch there, so srcbilltype clicks do nothing.
        ComboEdit srcBillTypeControl = this.getControl("srcbilltype");
        srcBillTypeControl.addClickListener(this);
        TextEdit numberText = getView().getControl("probillno");
        numberText.addClickListener(this);

        // Each of these three fields gets its list filtered in beforeF7Select before the picker is
        // shown.
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置默认核算组织、成本账簿、期间等信息
        init();
    }

    /**
     * The model's entity type name serves as the form key when OrgHelper is asked which accounting
     * orgs the user may access.
     */
    protected String getBillEntityId() {
        return getView().getModel().getDataEntityType().getName();
    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Org is read once up front because the cost book and period pickers both depend on it; if
        // it is null those pickers are cancelled with a tip instead of opening.
        DynamicObject org =  getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(
                        this.getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());
                // The org picker shows only the ids OrgHelper returns for this form and app.
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                if(org == null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipRptPlugin_0",
                            "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The cost book list is narrowed by StartCostHelper using the org id, parsed from
                // its primary key's string form, and the "sca" code.
                listShowParameter.getListFilterParameter().getQFilters().add(
                        StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
                break;
            case "period":
                if(org == null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipRptPlugin_0",
                            "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject costAccount =  getModel().getDataEntity().getDynamicObject("costaccount");
                if(costAccount == null){
                    getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "WipRptPlugin_1",
                            "macc-sca-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                List qFilters = filterParameter.getQFilters();
                // Period choices depend on app id, org and cost book together, so both must be set
                // before this picker opens.
                QFilter periodFilter = StartCostHelper
                        .getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
                                Long.valueOf((String.valueOf(org.getPkValue()))),
                                Long.valueOf((String.valueOf(costAccount.getPkValue()))));
                qFilters.add(periodFilter);
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择核算组织。", "WipRptPlugin_0",
                    "macc-sca-report", new Object[0]));
        }
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。", "WipRptPlugin_1",
                    "macc-sca-report", new Object[0]));
        }

        DynamicObject period = filter.getDynamicObject("period");
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "WipRptPlugin_4",
                   "macc-sca-report", new Object[0]));
        }
        String bustype = filter.getString("bustype");
        if (bustype == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择交易类型。", "WipRptPlugin_5",
                   "macc-sca-report", new Object[0]));
        }
        // Currency is filled by setCurrency from the cost book's calpolicy, so a null here is
        // reported as the cost book lacking a currency.
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "WipRptPlugin_6",
                   "macc-sca-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
		public void propertyChanged(PropertyChangedArgs e) {
        // An org change re-derives the cost book, and setCostAccount in turn refreshes currency
        // and period. A cost book change refreshes those two directly. Changing srcbilltype clears
        // probillno, because the stored numbers belong to another order entity.
        String propertyname = e.getProperty().getName();
        switch (propertyname) {
            case "org":
                setCostAccount(); //核算组织变化触发成本账簿变化
                break;
            case "costaccount":
                setCurrency();  //成本账簿变化触发币种变化
                setPeriod();
                break;
					case "srcbilltype":
						getModel().setValue("probillno",null);
						break;
            default:
                break;
        }
    }

    @Override
		public void click(EventObject evt) {
        // The probillno branch needs an org and a source bill type before it opens the order list;
        // without either it shows a tip and stops.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if ("probillno".equals(fieldKey)) {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "WipRptPlugin_0",
                        "macc-sca-report", new Object[0]));
                return;
            }
						String srcBillType = getModel().getDataEntity().getString("srcbilltype");
						if(CadEmptyUtils.isEmpty(srcBillType)){
							getView().showTipNotification(ResManager.loadKDString("请选择工单类型。", "WipRptPlugin_7",
									"macc-aca-report", new Object[0]));
							return;
						}
						// Maps PB to pom_mftorder, WPB to om_mftorder and PPB to prop_mftorder.
						// closedCallBack repeats the same mapping, so the two must be changed
						// together.
						String proBillEntity = "";
						if("PB".equals(srcBillType)){
							proBillEntity = "pom_mftorder";
						}else if ("WPB".equals(srcBillType)){
							proBillEntity = "om_mftorder";
						}else if("PPB".equals(srcBillType)){
							proBillEntity = "prop_mftorder";
						}
						//工单列表
            QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
            // Only the probill column of the org's cad_costobject rows is fetched, and the Set
            // removes duplicates.
            DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill", orgqf.toArray());
            Set<Long> probills = costobjectByOrg.stream().map(s -> s.getLong("probill")).collect(Collectors.toSet());
            // Probill ids are matched against entry row ids. For example, probill values 101, 101
            // and 205 give the set {101, 205}, so the list shows orders that have an entry with id
            // 101 or 205.
            QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
            ListShowParameter listShowParameter = ShowFormHelper
                    .createShowListForm(proBillEntity, true, 0);
            // The action id "probillno" is the key closedCallBack checks to recognise this list's
            // return.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "probillno"));
            List filters = listShowParameter.getListFilterParameter().getQFilters();
            // Only orders whose billstatus is C are listed, on top of the cost object restriction.
            filters.add(new QFilter("billstatus", "=", "C"));
            filters.add(probillFilter);
            getView().showForm(listShowParameter);
        }
    }

    @Override
		public void closedCallBack(ClosedCallBackEvent e) {
			// The source bill type is read again at close time to decide which entity to load the
			// selected rows from.
			String srcBillType =  getModel().getDataEntity().getString("srcbilltype");
			if ("probillno".equals(e.getActionId())) {
				String proBillEntity = "";
				if("PB".equals(srcBillType)){
					proBillEntity = "pom_mftorder";
				}else if ("WPB".equals(srcBillType)){
					proBillEntity = "om_mftorder";
				}else if("PPB".equals(srcBillType)){
					proBillEntity = "prop_mftorder";
				}
				StringBuffer billNos = new StringBuffer();
				// If the list closes with no data or with some other return type, probillno is
				// left unchanged.
				if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
					int rowIndex=0;
					for (ListSelectedRow row : selectedRows) {
						// Each selected row costs one load, fetching only billno by its primary
						// key from the mapped entity.
						DynamicObject bill = BusinessDataServiceHelper
								.loadSingle(row.getPrimaryKeyValue(), proBillEntity, "billno");
						billNos.append(bill.getString("billno"));
						// A separator goes only between items, so three rows A, B, C give "A;B;C"
						// with no trailing semicolon.
						if(rowIndex+1<selectedRows.size()){
							billNos.append(";");
						}
						rowIndex++;
					}
					getModel().setValue("probillno", billNos);
				}
			}
		}



    /**
     * 设置默认信息
     * 1、设置核算组织为当前用户组织
     * 2、设置成本账簿、币种及期间
     */
    private void init() {
        // If org is already set, the defaults are skipped so a bound value is not overwritten.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId(); //当前登录人组织
        // If the login org lacks this function, org stays empty and setCostAccount returns at
        // once, leaving every default blank.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10"); //账簿组织
        if (isaccount) {
            getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        org = (DynamicObject) getModel().getValue("org");
        //设置成本账簿主账簿
        setCostAccount();
    }
//加载组织以后设置取账簿
    private void setCostAccount() {
        //获取成本核算组织
        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            return;
        }
        // The main book is looked up for the org and app. A null or 0 result means none, so cost
        // book and period are cleared.
        Long mainBookId = StartCostHelper
                .getCostAccountByAccoutOrg(org.getLong("id"),
                        this.getView().getFormShowParameter().getAppId());
        if (mainBookId != null && mainBookId != 0) {
            getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
            getModel().setValue("period", null);
            getView().updateView("period");
        }
        this.getView().updateView("costaccount");
				// setCurrency runs on both branches, so clearing the cost book also clears
				// currency.
				setCurrency();
				// The cost book is read again from the model because setValue above may have just
				// set or cleared it.
				DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
				//成本账簿不为空才设置期间
				if(costAccount !=  null) {
					setPeriod();
				}
    }

    /**
     * 根据成本账簿设置币种
     */
    public void setCurrency() {
        // The currency comes from the cost book's calpolicy via a query on cal_bd_calpolicy. A
        // missing cost book, policy or policy row each set currency to null.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            getModel().setValue("currency", null);
            return;
        }
        DynamicObject result=QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",new QFilter[]{new QFilter("id","=",calpolicy.getLong("id"))});
        if(result == null){
                getModel().setValue("currency", null);
                return;
        }
        Long currency=result.getLong("currency");
        getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }
    /**
     * 根据系统参数中的当前期间设置期间默认值
     */
    private void setPeriod() {
        // The period default is the current period from cal_sysctrlentity for this org and cost
        // book. If no row matches, the period keeps its previous value.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if(costAccount == null){
            return;
        }
        Long orgId=org.getLong("id");
        Long costAccountId=costAccount.getLong("id");
        QFilter qfOrg=new QFilter("org","=",orgId);
        // The cost book is matched on the entry field, so the returned current period belongs to
        // the entry row for that book.
        QFilter qfCostAccount=new QFilter("entry.costaccount","=",costAccountId);
        //当期系统参数表获取
        DynamicObject res = QueryServiceHelper
                .queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                		new QFilter[]{qfOrg ,qfCostAccount});
        if( res != null){
        	Long currentperiod = res.getLong("currentperiod");
        	getModel().setValue("period",currentperiod);
        	this.getView().updateView("period");
        }
    }

}
