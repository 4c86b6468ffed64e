/*
 * Drives the filter panel of a work-in-progress difference summary report. When data binds, it
 * fills a default accounting org if none is set. It then cascades down: the org picks its main
 * cost account, and the account sets the currency from its calculation policy and the period from
 * the system control entry's current period. Each lookup field gets list filters built from the
 * org, account and other choices already made. The pombillno field opens a manufacturing order
 * picker whose chosen bill numbers come back as one semicolon-joined string. Report columns are
 * removed, hidden or renamed according to the isshowdetail flag.
 */
package kd.macc.sca.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class WipDiffSumRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used only by verifyQuery to write an operation log once a query passes the required-field
	 * check.
	 */
	private ILogService logService = ServiceFactory
			.getService(ILogService.class);

	/**
	 * Hooks this plugin up as the pre-lookup listener on the five basedata fields, so
	 * beforeF7Select can narrow their lists. It also becomes the click listener on the pombillno
	 * text field, so click can open the order picker instead of free typing.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
		TextEdit numberText = this.getView().getControl("pombillno");
		numberText.addClickListener(this);
		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);
		BasedataEdit costcenter = this.getControl("costcenter");
		costcenter.addBeforeF7SelectListener(this);
		BasedataEdit costobject = this.getControl("costobject");
		costobject.addBeforeF7SelectListener(this);
		BasedataEdit period = this.getControl("period");
		period.addBeforeF7SelectListener(this);
	}

	/**
	 * Reshapes the generated columns by the isshowdetail flag. With detail on, the top-level
	 * "diff" column is dropped and any grouped totalqty column is recaptioned as actual usage.
	 * With detail off, the "multdiff" group is dropped and grouped stdqty columns are hidden.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();
		// Only columns nested inside a column group are checked against this list; a top-level
		// stdqty column is left visible.
		List<String> hideFields = Collections.singletonList("stdqty");
		boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) obj;
				//勾选展示明细时，移除差异列
				if (isShowDetail && "diff".equals(reportColumn.getFieldKey())) {
					// Removal goes through the iterator so the list can change during the walk
					// without a ConcurrentModificationException.
					it.remove();
				}
			} else if (obj instanceof ReportColumnGroup) {
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
				//未勾选展示明细时，移除多账簿差异列组
				if (!isShowDetail && "multdiff".equals(reportColumnGroup.getFieldKey())) {
					it.remove();
				}
				List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
				for (int index = 0; index < reportColumns.size(); index++) {
					Object column = reportColumns.get(index);
					if (column instanceof ReportColumn) {
						ReportColumn col = (ReportColumn) column;
						String key = col.getFieldKey();
						if (!isShowDetail && hideFields.contains(key)) {
							col.setHide(true);
						}
						if (isShowDetail && "totalqty".equals(col.getFieldKey())) {
							col.setCaption(new LocaleString(ResManager.loadKDString("实际用量","WipDiffSumRptPlugin_2","macc-sca-report",new Object[0])));
						}
					}
				}
			}
		}
		// Refreshes the report list control so the column changes made above are shown.
		this.getView().updateView("reportlistap");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// initOrg runs first, so the org, cost account, currency and period defaults are in place
		// before bizstatus is copied.
		this.initOrg();
		initBizType();	
	}

	/**
	 * Copies bizstatus from the report's custom show parameters. With no custom parameters, the
	 * field keeps its current value. If parameters exist but lack that key, the field is set to
	 * null.
	 */
	private void initBizType() {
		ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = reportShowParameter.getCustomParams();
		if (customParams != null && customParams.size() > 0) {
			String bizStatus = (String) customParams.get("bizstatus");
			this.getModel().setValue("bizstatus", bizStatus);
			this.getView().updateView("bizstatus");
		}
		
	}	

	/**
	 * For pombillno, opens a multi-select list of pom_mftorder limited to bill status C. It is
	 * also limited to orders whose tree entry id is the probill of a cost object in the chosen
	 * org. When cost objects are already picked, they narrow this further; for example, rows with
	 * ids 5 and 7 give org = X and id in {5, 7}.
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		if (("pombillno".equals(fieldKey))) {

			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
			if (null == org) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","WipDiffSumRptPlugin_0","macc-sca-report",new Object[0]));
				return;
			}
			DynamicObjectCollection selecetCostObject = this.getModel().getDataEntity().getDynamicObjectCollection("costobject");
			// Each multi-basedata row holds the picked cost object under fbasedataid, so its id is
			// read through that path.
			Set<Long> selecetCostObjectid = selecetCostObject.stream().map(s -> s.getLong("fbasedataid.id")).collect(Collectors.toSet());
			QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
			if (selecetCostObjectid.size()>0){
				orgqf.and("id","in",selecetCostObjectid);
			}
			DynamicObjectCollection costobjectByOrg = QueryServiceHelper.query("cad_costobject", "probill", orgqf.toArray());
			Set<Long> probills = costobjectByOrg.stream().map(s -> s.getLong("probill")).collect(Collectors.toSet());
			QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", true, 0);
			// The action id "pombillno" is what closedCallBack matches to route the picker's
			// result back.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, "pombillno"));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("billstatus","=","C"));
			filters.add(probillFilter);
			this.getView().showForm(listShowParameter);

		}		
	}

	/**
	 * Loads each picked order one by one and joins the bill numbers with ";" and no trailing
	 * separator, so rows A, B and C give "A;B;C". A null return, as when the picker is closed
	 * without choosing, leaves the field as it was.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (("pombillno".equals(e.getActionId()))) {
			StringBuffer billNos = new StringBuffer();
			if (e.getReturnData() != null) {
				if (e.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
					int rowIndex = 0;
					for (ListSelectedRow row : selectedRows) {
						DynamicObject bill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "pom_mftorder", "billno");
						billNos.append(bill.getString("billno"));
						// Appends a separator only while another row follows; for three rows that
						// happens after indexes 0 and 1.
						if (rowIndex + 1 < selectedRows.size()) {
							billNos.append(";");
						}
						rowIndex++;
					}
					// beforeF7Select splits this string on ";" to filter cost objects by source
					// bill number.
					this.getModel().setValue("pombillno", billNos);
				}
			}
		}
	}

	/**
	 * Only the first change-set entry's new value is read. An org change reruns the whole reset
	 * cascade. An account change resets the currency and period, or clears the currency when the
	 * new value is null.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();

		switch (propertyname) {
		case "org":
			setCostAccount();
			break;
		case "costaccount":
			setCurrencyAndPeriod(newValue);	
			break;
		default:
			break;
		}

	}

	/**
	 * Checks all four required filters without stopping at the first gap, so one tip covers any
	 * number of missing fields. The query log is written before super.verifyQuery is called, so it
	 * is recorded regardless of what that call returns.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		boolean isPass = true;
		FilterInfo filterInfo = queryParam.getFilter();
		FilterItemInfo itemInfo = null;
		itemInfo = filterInfo.getFilterItem("org");
		Object org = itemInfo.getValue();
		if (org == null) {
			isPass = false;
		}
		itemInfo = filterInfo.getFilterItem("costaccount");
		Object costAccount = itemInfo.getValue();
		if (costAccount == null) {
			isPass = false;
		}
		itemInfo = filterInfo.getFilterItem("currency");
		Object currency = itemInfo.getValue();
		if (currency == null) {
			isPass = false;
		}
		itemInfo = filterInfo.getFilterItem("period");
		Object period = itemInfo.getValue();
		if (period == null) {
			isPass = false;
		}
		if (!isPass) {
			this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。","WipDiffSumRptPlugin_3","macc-sca-report",new Object[0]));
			return false;
		}

		// loadResFormat gets no arguments here, so the already-loaded text is passed on unchanged
		// as the log name.
		String opName = ResManager.loadResFormat(ResManager.loadKDString("在制品差异汇总报表查询","WipDiffSumRptPlugin_4","macc-sca-report",new Object[0]), "WipDiffSumRptPlugin_1", "macc-sca-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("在制品差异汇总表查询成功。","WipDiffSumRptPlugin_5","macc-sca-report",new Object[0]), "WipDiffSumRptPlugin_2", "macc-sca-report", new Object[0]);
		WriteLogUtils.addLog(logService, RequestContext.get(), opName, opDescription, "sca_wipdiffsumrpt");
		
		return super.verifyQuery(queryParam);
	}


	/**
	 * The model's entity name is the entity against which OrgHelper checks which accounting orgs
	 * the user may see.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Adds list filters per field before a lookup opens. It cancels the lookup with a tip when a
	 * prerequisite is missing. Each filter is appended to the lookup's existing filter list, so
	 * these conditions add to any the lookup already carries.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		switch (name) {
		case "org":
			// 只显示有权限的核算组织
            List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
			QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
			listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
			break;
		case "costaccount":
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","WipDiffSumRptPlugin_0","macc-sca-report",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			listShowParameter.getListFilterParameter().getQFilters().add(
					StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()),"sca"));		
			break;
		case "costcenter":
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。","WipDiffSumRptPlugin_6","macc-sca-report",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			} else {
				// When the chosen account passes GroupCostHelper's isEliminPrice check, the group
				// cost center filter replaces the org's own cost center filter.
				if(null != costAccount
						&& GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
					QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"),costAccount.getLong("id"),getView().getFormShowParameter().getAppId(),getView().getEntityId());
					listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);			
				}
				else {
					QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null,this.getView().getFormShowParameter().getAppId(),this.getView().getEntityId());
					// This org-duty condition is added only on the non-group path.
					QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
					listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
					listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
				}
			}
			break;
		case "costobject":
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObjectCollection costcenters = dataEntity.getDynamicObjectCollection("costcenter");
			// With no cost centers picked, the org decides the list, and the org is then required.
			// Once any cost center is picked, the list is limited to those centers and no org
			// check is made.
			if (CollectionUtils.isEmpty(costcenters)) {
				if (org != null) {
					if(null != costAccount
							&& GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
						QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), 
								costAccount.getLong("id"), "cad_costobject");
						listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);								
					}
					else {
						QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
						listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
					}
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。","WipDiffSumRptPlugin_6","macc-sca-report",new Object[0]));
					beforeF7SelectEvent.setCancel(true);
				}
			} else {
				// Takes the value at property index 2 of each picked cost center row and matches
				// it against the lookup's costcenter field.
				List<Object> ids = costcenters.stream().map(e -> e.get(2)).collect(Collectors.toList());
				QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
				listShowParameter.getListFilterParameter().getQFilters().add(costcenterFilter);
			}
			// Runs after either branch, so a pombillno of "A;B" always adds srcbillnumber in {A,
			// B} on top of the org or cost center filter.
			String pombillno = dataEntity.getString("pombillno");
			if(null!=pombillno && !"".equals(pombillno)) {
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("srcbillnumber","in",pombillno.split(";")));
			}
			break;
		// A period list needs both org and cost account, since the period type filter is built
		// from the two together.
		case ("period"):
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。","WipDiffSumRptPlugin_0","macc-sca-report",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			} 
			if (costAccount == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","WipDiffSumRptPlugin_1","macc-sca-report",new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// This is the same show parameter held in listShowParameter, fetched again; the filter
			// goes into the same list.
			ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
					.getListFilterParameter();
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(),
					Long.valueOf(String.valueOf(org.getPkValue())),
					Long.valueOf(String.valueOf(costAccount.getPkValue()))));

			break;
		default:
			break;
		}

	}
	
	/**
	 * Keeps an org that is already set. Otherwise it uses the request's current org, but only when
	 * that org passes the check for function code 10. setCostAccount then runs either way, so if
	 * no org could be set, the dependent fields end up cleared.
	 */
	private void initOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		//如果单据中的核算组织为空，则取默认的核算组织
		if (org != null) {
			return;
		}
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		//当前组织是否为核算组织
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId,"10");
		if(isaccount) {
			this.getModel().setValue("org", currentOrgId);
			this.getView().updateView("org");			
		}
		org = (DynamicObject) this.getModel().getValue("org");
		this.setCostAccount();		
		
	}
	
	
	/**
	 * Clears every field that depends on the org before choosing the org's main cost account.
	 * Without an org, the account, period and currency are cleared as well. A missing book id or a
	 * zero book id both count as no account, and the period is cleared with it.
	 */
	private void setCostAccount() {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		this.getModel().setValue("costcenter", null);
		this.getModel().setValue("costobject", null);
		this.getModel().setValue("pombillno","");
		this.getModel().setValue("headsubelement", null);
		if(org==null) {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("period", null);
			this.getModel().setValue("currency", null);
			return;
		}
		Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"), this.getView().getFormShowParameter().getAppId());
		// The null check must come first, since comparing mainBookId with 0 unboxes it.
		if((mainBookId != null && mainBookId != 0))
		{
			this.getModel().setValue("costaccount", mainBookId);			
		}
		else{
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("period", null);
			this.getView().updateView("period");
		}
		this.getView().updateView("costaccount");	
		// Reads the account back from the model to get the loaded object rather than the bare id
		// that was set.
		DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
		if(costAccount != null) {
			setCurrencyAndPeriod(costAccount);		
		}
	}
	
	/**
	 * Expects a loaded cost account object with a calculation policy. The currency is taken from
	 * that policy's row in cal_bd_calpolicy; if either the policy or the row is missing, the calls
	 * below throw a NullPointerException. The period is then refreshed for the same org and
	 * account.
	 */
	private void setCurrencyAndPeriod(Object costAccount) {
		if(costAccount == null) {
			this.getModel().setValue("currency", null);
			return;
		}
		DynamicObject calpolicy = (DynamicObject)((DynamicObject) costAccount).get("calpolicy");
		DynamicObject calpolicyRow = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] { new QFilter("id", "=", calpolicy.getPkValue()) });
		this.getModel().setValue("currency", calpolicyRow.get("currency"));
		this.getView().updateView("currency");
		setPeriod();
	}
	
	/**
	 * Looks up the system control entry for this org and cost account and copies its current
	 * period into the field, wrapped in a one-element array. If no entry is found, the period is
	 * left untouched.
	 */
	private void setPeriod() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if(org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if(costAccount == null) {
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[]{qfOrg,qfCostAccount});
		if(res != null) {
			Long currentperiod = res.getLong("currentperiod");
			this.getModel().setValue("period", new Object[] {currentperiod});
			this.getView().updateView("period");
		}
	}
}
