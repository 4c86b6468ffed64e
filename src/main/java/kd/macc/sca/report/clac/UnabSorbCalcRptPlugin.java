/*
 * Drives the filter form of the unabsorbed-cost calculation report. It narrows each registered F7
 * base-data picker to records that fit the chosen accounting org and cost account, resets or
 * redefaults dependent fields when a field changes, and turns the filled form into a
 * UnabSorbCalcParam for the query. Pickers are registered in registerListener and dispatched by
 * property name in beforeF7Select; most need org set first and otherwise cancel the picker with a
 * tip. beforeBindData defaults org, cost account, period and currency on load, and afterBindData
 * applies parameters sent through a hyperlink and runs the search at once. verifyQuery checks the
 * required fields and stores the built parameter under the param class name, the same key
 * fillHyperLinkData reads from the show parameter.
 */
package kd.macc.sca.report.clac;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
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
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 财务核算体系产品成本管理云-标准成本核算-报表-未吸收费用计算单 插件
 * 
 *
 */
public class UnabSorbCalcRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Log service used only by afterQuery to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/**
	 * Used in two places: fillHyperLinkData always writes this id into materialgrpstd, and the
	 * material picker skips the classification filter when this standard is chosen and no group is
	 * picked.
	 */
	private static final Long MAT_GROUP_STD = 730148448254487552L; // 系统标准
	/**
	 * Field keys passed to ReportUtils.clearFileNameValue by processRowData when onlymaterialtype
	 * is off.
	 */
	private static String[] CLEAR_STR = new String[] { "period", "manuorg", "materialgroup", "materialgroupnumber",
			"costcenter", "costobject", "bizstatus", "productgroup", "productgroupnum", "producttype", "mfgmaterial",
			"mfgmaterialnumber", "mfgmaterialname", "mfgmodelnum", "mfgversion", "mfgauxpty", "mfgunit" };
	/**
	 * Shorter key list used when onlymaterialtype is on; it leaves out the production org, cost
	 * object and manufactured-material keys found in CLEAR_STR.
	 */
	private static String[] CLEAR_STR_ONLY = new String[] { "period", "costcenter", "bizstatus", "materialgroup",
			"materialgroupnumber", "productgroup", "productgroupnum", "producttype" };

	/**
	 * 报表模型标识
	 * 
	 * @return
	 */
	protected String getBillEntityId() {
		// The model's entity type name, passed to the org, permission and filter helpers as this
		// report's form identifier.
		return getView().getModel().getDataEntityType().getName(); // 获取报表模型标识
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Each control registered here needs a matching case in beforeF7Select; a key added here
		// without a case opens its picker with no extra filter.
		BasedataEdit orgInput = getControl("org");
		orgInput.addBeforeF7SelectListener(this);

		// 成本账簿
		BasedataEdit costAccount = getControl("costaccount");
		costAccount.addBeforeF7SelectListener(this);

		// 期间
		MulBasedataEdit mulPeriod = getControl("mulperiod");
		mulPeriod.addBeforeF7SelectListener(this);

		// 生产组织
		MulBasedataEdit mulManuOrg = getControl("mulmanuorg");
		mulManuOrg.addBeforeF7SelectListener(this);

		// 成本中心组
		BasedataEdit costCenterGroup = getControl("costcentergroup");
		costCenterGroup.addBeforeF7SelectListener(this);

		// 成本中心
		MulBasedataEdit mulCostCenter = getControl("mulcostcenter");
		mulCostCenter.addBeforeF7SelectListener(this);

		// 成本对象
		MulBasedataEdit mulcostobject = getControl("mulcostobject");
		mulcostobject.addBeforeF7SelectListener(this);

		// 物料分类标准
		BasedataEdit materialGrpStd = getControl("materialgrpstd");
		materialGrpStd.addBeforeF7SelectListener(this);

		// 物料分类
		MulBasedataEdit mulMaterialGroup = getControl("mulmaterialgroup");
		mulMaterialGroup.addBeforeF7SelectListener(this);

		// 物料
		MulBasedataEdit mulMaterial = getControl("mulmaterial");
		mulMaterial.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		IDataEntityProperty property = beforeF7SelectEvent.getProperty();
		String propertyName = property.getName();
		// Keys match those registered in registerListener; any other property falls to default and
		// its picker is left unfiltered.
		switch (propertyName) {
		case "org":
			beforeF7SelectOrg(beforeF7SelectEvent);
			break;
		case "costaccount":
			beforeF7SelectCostAccount(beforeF7SelectEvent);
			break;
		case "mulperiod":
			beforeF7SelectMulPeriod(beforeF7SelectEvent);
			break;
		case "mulmanuorg":
			beforeF7SelectMulManuOrg(beforeF7SelectEvent);
			break;
		case "costcentergroup":
			beforeF7SelectCostCenterGroup(beforeF7SelectEvent);
			break;
		case "mulcostcenter":
			beforeF7SelectMulCostCenter(beforeF7SelectEvent);
			break;
		case "mulcostobject":
			beforeF7SelectMulCostObject(beforeF7SelectEvent);
			break;
		case "materialgrpstd":
			beforeF7SelectMaterialGrpStd(beforeF7SelectEvent);
			break;
		case "mulmaterialgroup":
			beforeF7SelectMulMaterialGroup(beforeF7SelectEvent);
			break;
		case "mulmaterial":
			beforeF7SelectMulMaterial(beforeF7SelectEvent);
			break;
		default:
			break;

		}
	}

	/**
	 * 核算组织过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectOrg(BeforeF7SelectEvent beforeF7SelectEvent) {

		// Org ids the helper returns as started for cost accounting under this report and app;
		// only these orgs can be picked.
		List<Long> orgIds = OrgHelper.getCurrStartCalcAccountOrg(getBillEntityId(),
				getView().getFormShowParameter().getAppId());

		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		// Appended to the picker's existing filters, so it narrows the list rather than replacing
		// filters already set on it.
		filterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
	}

	/**
	 * 成本账簿过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectCostAccount(BeforeF7SelectEvent beforeF7SelectEvent) {

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		// Cost accounts hang off an accounting org, so without one the picker is cancelled with a
		// tip instead of listing every account.
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		Long acctOrgId = org.getLong("id");
		// StartCostHelper builds the filter of cost accounts enabled under the chosen org for this
		// app.
		qFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId,
				getView().getFormShowParameter().getAppId()));
	}

	/**
	 * 期间过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulPeriod(BeforeF7SelectEvent beforeF7SelectEvent) {

		// 核算组织必录
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		// 成本账簿必录
		DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
		// The period type comes from the settings tied to the cost account, so both org and cost
		// account must be chosen before periods can be narrowed.
		if (CadEmptyUtils.isEmpty(costAccountObj)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnabSorbCalcRptPlugin_1",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		// 同成本账簿关联的参数设置中的期间类型
		ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();

		// Filter built from app id, org id and cost account id, in that order.
		qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(),
				org.getLong("id"), costAccountObj.getLong("id")));
	}

	/**
	 * 生产组织过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulManuOrg(BeforeF7SelectEvent beforeF7SelectEvent) {

		// 核算组织必录
		DynamicObject accountorg = (DynamicObject) getModel().getValue("org");
		if (accountorg == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		ListFilterParameter filterParameter = param.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// Only the production org ids ImportServiceHelper returns for this accounting org, report
		// and app can be picked.
		qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
				accountorg.getLong("id"), getBillEntityId(), getView().getFormShowParameter().getAppId())));
	}

	/**
	 * 成本中心组过滤
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectCostCenterGroup(BeforeF7SelectEvent beforeF7SelectEvent) {

		// 核算组织必录
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		//组织为核算组织
		Long acctOrgId = org.getLong("id");
		// Groups are matched on their own org field equal to the accounting org.
		qFilters.add(new QFilter("org", "=", acctOrgId));

		// 生产组织
		DynamicObjectCollection mulmanuorg = getModel().getDataEntity()
				.getDynamicObjectCollection("mulmanuorg");
		// Only a non-empty production org selection adds a manuorg condition; with none chosen,
		// groups of any production org under the accounting org stay listed.
		if (!CadEmptyUtils.isEmpty(mulmanuorg)) {
			List<Long> manuOrgIds = mulmanuorg.stream().map(dynamicObject -> {
				// Reads the referenced id from fbasedataid_id without loading the referenced
				// object.
				return dynamicObject.getLong("fbasedataid_id");
			}).collect(Collectors.toList());

			QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgIds);
			qFilters.add(manuOrgFilter);
		}

		// The date is taken once so both bounds use the same instant; a group shows only when
		// effectdate <= now < expdate, so one whose expdate equals now is already excluded.
		Date date = new Date();
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		qFilters.add(dateFilter);
	}

	/**
	 * 成本中心过滤
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulCostCenter(BeforeF7SelectEvent beforeF7SelectEvent) {

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();
		// For a cost account where GroupCostHelper.isEliminPrice holds, the group helper's filter
		// is the only one added and the method returns, so the orgduty, production org and group
		// conditions below are skipped; with no cost account this branch is not taken.
		if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
			QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"),
					costaccount.getLong("id"), getView().getFormShowParameter().getAppId(), getBillEntityId());
			qFilters.add(grpFilter);
			return;
		}
		List<Long> manuOrgList = null;
		// The ordinary path always starts with this fixed orgduty condition.
		QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);
		qFilters.add(showOrgDutyFilter);
		DynamicObjectCollection mulmanuorg = getModel().getDataEntity()
				.getDynamicObjectCollection("mulmanuorg");
		// manuOrgList stays null when no production org is chosen, and that null is handed to
		// CostCenterHelper as is.
		if (!CadEmptyUtils.isEmpty(mulmanuorg)) {
			manuOrgList = mulmanuorg.stream().map(dynamicObject -> {
				return dynamicObject.getLong("fbasedataid_id");
			}).collect(Collectors.toList());
		}
		// 成本中心过滤
		QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList,
				getView().getFormShowParameter().getAppId(), getBillEntityId());
		qFilters.add(costCenterFilter);

		// 增加成本中心组联动
		DynamicObject selectedCostCenterGroup = getModel().getDataEntity()
				.getDynamicObject("costcentergroup");
		// 选择了成本中心组
		if (selectedCostCenterGroup != null) {
			QFilter costGroupFilter = new QFilter("id", "=", selectedCostCenterGroup.getLong("id"));

			// Reads the chosen group's entry rows, each giving one cost center id under the alias
			// coscenterid.
			DynamicObjectCollection costCenters = QueryServiceHelper.query("cad_costcentergroup",
					"entryentity.costcenter coscenterid", new QFilter[] { costGroupFilter });
			// 成本中心组有维护包含的成本中心
			if (!CadEmptyUtils.isEmpty(costCenters)) {
				// Collected into a set, so a cost center listed twice in the group appears once in
				// the id list.
				Set<Long> costCenterIds = costCenters.stream()
						.map(dynamicObject -> dynamicObject.getLong("coscenterid")).collect(Collectors.toSet());
				QFilter groupCostCenterFilter = new QFilter("id", "in", costCenterIds);
				qFilters.add(groupCostCenterFilter);
			} else {
				// 添加虚拟假条件，让成本中心过滤为空
				qFilters.add(QFilter.of("1=0"));
			}
		}
	}

	/**
	 * 成本对象过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulCostObject(BeforeF7SelectEvent beforeF7SelectEvent) {

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		DynamicObject costaccount = getModel().getDataEntity().getDynamicObject("costaccount");
		// Read before the checks but used only after org and cost account are both known to be
		// set.
		DynamicObjectCollection costcenterDy = getModel().getDataEntity().getDynamicObjectCollection("mulcostcenter");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		if (CadEmptyUtils.isEmpty(costaccount)) {
			getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "UnabSorbCalcRptPlugin_1",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = filterParameter.getQFilters();

		// When cost centers are chosen, cost objects are limited to those under them; with none
		// chosen no cost center condition is added.
		if (!CadEmptyUtils.isEmpty(costcenterDy)) {
			List<Long> costCenterIds = costcenterDy.stream().map(costCenter -> {
				// Unlike the cost center group picker, this loads the referenced object through
				// fbasedataid and takes its id.
				return costCenter.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList());
			qFilters.add(new QFilter("costcenter", "in", costCenterIds));
		}

		// Eliminated-price accounts take the group helper's filter for cad_costobject and return
		// early; the cost center condition added above still applies because it was added first.
		if (GroupCostHelper.isEliminPrice(costaccount.getLong("id"))) {
			QFilter grpFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(
					Long.valueOf(org.getLong("id")), costaccount.getLong("id"), "cad_costobject");
			qFilters.add(grpFilter);
			return;
		}

		// Ordinary cost objects must belong to the accounting org and carry either the chosen cost
		// account or 0 in costaccount, so objects stored with 0 show for whatever account is
		// chosen.
		QFilter calorgsFilter = new QFilter("org", "=", org.getLong("id"));
		calorgsFilter.and(new QFilter("costaccount", "in", new long[] { costaccount.getLong("id"),
				0L }));
		qFilters.add(calorgsFilter);
	}

	/**
	 * 物料分类标准过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMaterialGrpStd(BeforeF7SelectEvent beforeF7SelectEvent) {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

		List<Long> createOrgIds = new ArrayList<Long>(1);
		createOrgIds.add(org.getLong("id"));
		// 按核算组织取可用的物料分类标准
		Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
				"getGroupStandardByOrgs",
				new Object[] { "bd_material", createOrgIds, Boolean.valueOf(true) });
		// The bd service, called by name through DispatchServiceHelper, returns a set of material
		// group standard ids for the org list; that set becomes an id filter.
		qFilters.add(new QFilter("id", "in", ids));

	}

	/**
	 * 物料分类过滤,设置useOrgs和groupStandard
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulMaterialGroup(BeforeF7SelectEvent beforeF7SelectEvent) {

		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		DynamicObject materialgrpstdObj = (DynamicObject) getModel().getValue("materialgrpstd");
		if (materialgrpstdObj == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "UnabSorbCalcRptPlugin_6",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		// The service takes a list of orgs, so the one accounting org is wrapped in a one-element
		// list.
		List<Long> createOrgIds = new ArrayList<Long>(1);
		createOrgIds.add(org.getLong("id"));

		// The bd service returns a ready-made QFilter for groups of the chosen standard usable by
		// the org; it is added without change.
		QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
				"IMasterDataStandardService", "getGroupByOrgs",
				new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(false) });
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

		qFilters.add(serviceResponse);
		// Alongside the filter, the org list and standard id are passed to the picker list as the
		// custom params useOrgs and groupStandard.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("useOrgs", createOrgIds);
		listShowParameter.setCustomParams(params);
		listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
		listShowParameter.setF7ClickByFilter(false);
	}

	/**
	 * 物料过滤
	 * 
	 * @param beforeF7SelectEvent
	 */
	private void beforeF7SelectMulMaterial(BeforeF7SelectEvent beforeF7SelectEvent) {

		// 核算组织必录
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "UnabSorbCalcRptPlugin_0",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}

		DynamicObject materialGrpStdObj = (DynamicObject) getModel().getValue("materialgrpstd");
		if (materialGrpStdObj == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "UnabSorbCalcRptPlugin_6",
					"macc-sca-report", new Object[0]));
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		// The single accounting org, turned into a list for MatBaseDataFilterHelper.
		Set<Long> orgSet = new HashSet<Long>(16);
		orgSet.add(org.getLong("id"));

		DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
		// Same field as materialGrpStdObj checked above, so it is not null here.
		DynamicObject materialgroupstandard = (DynamicObject) getModel().getValue("materialgrpstd");
		ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
				.getListFilterParameter();
		List<QFilter> qFilters = listFilterParameter.getQFilters();
		// The base material filter for the accounting org is added in every case.
		qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<Long>(orgSet)));
		// 选了物料分类，或物料分类标准不是系统标准时，按分类过滤物料
		if (!CollectionUtils.isEmpty(mulmaterialgroup) || materialgroupstandard.getLong("id") != MAT_GROUP_STD) {
			qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialgroup, false,
					materialgroupstandard));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Each case resets or redefaults the fields that depend on the changed one.
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "org":
			// setOther clears costaccount among other fields, so setCostAccount must run after it
			// to put a default back for the new org.
			setOther();
			setCostAccount();
			setManuorg();
			break;
		case "costaccount":
			// Period and currency depend on the cost account, so they are redefaulted or cleared
			// whenever it changes.
			setPeriodAndCurrency();
			break;
		case "materialgrpstd":
			// Groups belong to a standard, so the previous group selection is dropped.
			getModel().setValue("mulmaterialgroup", null);
			break;
		case "mulmaterialgroup":
			// Materials were filtered by the old groups, so the material selection is cleared.
			getModel().setValue("mulmaterial", null);

			// 物料分类多选时不允许录入分类级次
			DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
			// Level is allowed only with at most one group: two or more clear and lock it, zero or
			// one unlock it.
			if (mulmaterialGroup != null && mulmaterialGroup.size() > 1) {
				// 分类级次
				getModel().setValue("level", null);
				getView().setEnable(false, new String[] { "level" });
			} else {
				getView().setEnable(true, new String[] { "level" });
			}
			break;
		case "level":
			// 分类级次
			DynamicObjectCollection mulmaterialGroupObj = (DynamicObjectCollection) getModel()
					.getValue("mulmaterialgroup");
			Integer level = (Integer) getModel().getValue("level");
			// Guards direct edits of level; null and 0 count as no level and are allowed even with
			// several groups.
			if (mulmaterialGroupObj != null && mulmaterialGroupObj.size() > 1 && level != null && level != 0) {
				getView().showTipNotification(ResManager.loadKDString("物料分类多选时，不允许录入分类级次。", "UnabSorbCalcRptPlugin_7",
						"macc-sca-report", new Object[0]));
				getModel().setValue("level", null);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		// org is defaulted first because cost account, period, currency and production org are all
		// derived from it.
		setOrg();
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		// Cost account, period and currency are defaulted only when no cost account is set, so an
		// existing value is kept; production org is reset on every bind.
		if (costAccount == null) {
			setCostAccount();
			setPeriodAndCurrency();
		}
		setManuorg();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 判断是否从超链接打开
		if (fillHyperLinkData() != null) {
			ReportFilter filter = getControl("reportfilterap");
			filter.search();
		}
	}

	/**
	 * 接收超链接打开的参数
	 */
	private UnabSorbCalcParam fillHyperLinkData() {
		FormShowParameter fsp = getView().getFormShowParameter();
		// The caller passes the parameter as a JSON string under the param class name; no string
		// means a normal open.
		String openParamStr = (String) fsp.getCustomParam(UnabSorbCalcParam.class.getName());
		if (!CadEmptyUtils.isEmpty(openParamStr)) {
			UnabSorbCalcParam param = SerializationUtils.fromJsonString(openParamStr,
					UnabSorbCalcParam.class);
			// Only org, cost account, currency, periods, standard and level come from the link;
			// other filters keep what beforeBindData left.
			getModel().setValue("org", param.getOrgId());
			getModel().setValue("costaccount", param.getCostAccountId());
			getModel().setValue("currency", param.getCurrencyId());
			// The period id list is converted to an array for the multi-select field.
			getModel().setValue("mulperiod", param.getPeriodIds().toArray());
			// The material group standard is always set to MAT_GROUP_STD rather than read from the
			// link.
			getModel().setValue("materialgrpstd", MAT_GROUP_STD);
			getModel().setValue("level", param.getLevel());

			getView().updateView("org");
			getView().updateView("costaccount");
			getView().updateView("currency");
			getView().updateView("mulperiod");
			getView().updateView("materialgrpstd");
			getView().updateView("level");

			// Returned only so afterBindData can tell a link open from a normal one.
			return param;
		}
		return null;
	}

	/**
	 * 设置生产组织
	 */
	private void setManuorg() {
		Object org = getModel().getValue("org");
		if (!ObjectUtils.isEmpty(org)) {
			DynamicObject orgData = (DynamicObject) org;
			// The multi-select production org field is shown only when the org has multiple
			// factories enabled; with no org it is hidden.
			boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long) orgData.getPkValue());
			getView().setVisible(Boolean.valueOf(enableMulFactory), new String[] { "mulmanuorg" });
		} else {
			getView().setVisible(Boolean.valueOf(false), new String[] { "mulmanuorg" });
		}
		// Cleared on every call, so a production org picked under an earlier org never carries
		// over.
		getModel().setValue("mulmanuorg", null);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();

		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// With no org, this method returns before the permission check, which needs an org id, so
		// the operation is not cancelled here.
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}

		// 导出
		if ("exportexcel".equals(operateKey)) {

			// 没有【未吸收费用计算单】的【导出】权限，不允许导出
			if (!PermItemCheckHelper.isPerm("sca_unabsorbrptnew", "47150e89000000ac",
			 getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
				// The export permission is checked per org for sca_unabsorbrptnew and this app;
				// without it the export is cancelled with an error.
				getView().showErrorNotification(ResManager.loadKDString("无“未吸收费用计算单”的“导出”权限，请联系管理员。",
				"UnabSorbCalcRptPlugin_9", "macc-sca-report"));
				args.setCancel(true);
				return;
			}

		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		// The superclass result is ignored; this method returns its own verdict.
		super.verifyQuery(queryParam);
		// 核算组织、成本账簿、币别、期间、物料分类标准
		List<String> pros = Lists.newArrayList("org", "costaccount", "currency", "mulperiod", "materialgrpstd");
		// All five fields must be filled; any gap stops the query with one general tip.
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "UnabSorbCalcRptPlugin_3",
					"macc-sca-report", new Object[0]));
			return false;
		}

		// 构建报表查询参数
		UnabSorbCalcParam param = buildUnabSorbCalcParam(getModel().getDataEntity());
		// A fresh param is built on every query and stored in the query's custom params under the
		// class name.
		getQueryParam().getCustomParam().put(UnabSorbCalcParam.class.getName(), param);
		return true;
	}

	/**
	 * 组装报表查询参数
	 * 
	 * @param dataEntity
	 * @return
	 */
	private UnabSorbCalcParam buildUnabSorbCalcParam(DynamicObject dataEntity) {

		// org, cost account, currency and periods are read without null checks; verifyQuery calls
		// this only after those fields pass the must-input check.
		UnabSorbCalcParam param = new UnabSorbCalcParam();
		// 核算组织
		DynamicObject org = dataEntity.getDynamicObject("org");
		param.setOrgId(org.getLong("id"));
		// 成本账簿
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		param.setCostAccountId(costAccount.getLong("id"));
		// 币别
		DynamicObject currency = dataEntity.getDynamicObject("currency");
		param.setCurrencyId(currency.getLong("id"));
		// 期间
		DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("mulperiod");
		param.setPeriodIds(periods.stream().map(period -> {
			return period.getDynamicObject("fbasedataid").getLong("id");
		}).collect(Collectors.toList()));
		// 生产组织
		DynamicObjectCollection mulManuorg = (DynamicObjectCollection) getModel().getValue("mulmanuorg");
		// A null collection leaves the param's list unset; an empty one sets an empty list.
		if (mulManuorg != null) {
			param.setManuOrgIds(mulManuorg.stream().map(manuorg -> {
				return manuorg.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList()));
		}
		// 成本中心组
		DynamicObject costCenterGroup = dataEntity.getDynamicObject("costcentergroup");
		if (costCenterGroup != null) {
			param.setCostCenterGroupId(costCenterGroup.getLong("id"));
		}
		// 物料分类标准
		DynamicObject materialgrpstd = dataEntity.getDynamicObject("materialgrpstd");
		// The whole standard object is passed, not just its id.
		param.setMaterialGrpStd(materialgrpstd);
		// 物料分类
		DynamicObjectCollection mulMaterialGroup = dataEntity
				.getDynamicObjectCollection("mulmaterialgroup");
		if (mulMaterialGroup != null) {
			// The group collection itself is passed, not a list of ids.
			param.setMaterialGroup(mulMaterialGroup);
		}
		// 分类级次
		int level = 0;
		// A missing level is sent as 0, the same value setOther writes when org changes.
		if(dataEntity.get("level") != null) {
			level = dataEntity.getInt("level");
		}
		param.setLevel(level);
		// 物料
		DynamicObjectCollection mulMaterial = (DynamicObjectCollection) getModel().getValue("mulmaterial");
		if (mulMaterial != null) {
			param.setMaterialIds(mulMaterial.stream().map(material -> {
				return material.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList()));
		}
		// 成本中心
		DynamicObjectCollection costcenters = (DynamicObjectCollection) getModel().getValue("mulcostcenter");
		if (costcenters != null) {
			param.setCostCenterIds(costcenters.stream().map(costcenter -> {
				return costcenter.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList()));
		}
		// 成本对象
		DynamicObjectCollection costobjects = (DynamicObjectCollection) getModel().getValue("mulcostobject");
		if (costobjects != null) {
			param.setCostObjectIds(costobjects.stream().map(costobject -> {
				return costobject.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList()));
		}
		// 业务状态
		String bizStatus = (String) getModel().getValue("bizstatus");
		// A blank value or ALL in any case leaves bizStatus unset, so no status condition is
		// passed; any other value goes through as is.
		if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus))
			param.setBizStatus(bizStatus);
		// 是否仅展示物料类别
		Boolean onlyMaterialType = (Boolean) getModel().getValue("onlymaterialtype");
		param.setOnlyMaterialType(onlyMaterialType);
		return param;
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		String opType = ResManager.loadKDString("查询", "UnabSorbCalcRptPlugin_4", "macc-sca-report", new Object[0]);
		String checkType = ResManager.loadKDString("查询成功", "UnabSorbCalcRptPlugin_8", "macc-sca-report",
				new Object[0]);
		// Records each query as a successful query on sca_unabsorbrptnew, with the current request
		// context and model.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "sca_unabsorbrptnew", getModel());
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		Boolean onlyMaterialType = (Boolean) getModel().getValue("onlymaterialtype");
		// onlymaterialtype decides which key list is passed; the same array serves as both the
		// first and last argument.
		if (onlyMaterialType) {
			ReportUtils.clearFileNameValue(CLEAR_STR_ONLY, rowData, CLEAR_STR_ONLY);
		} else {
			ReportUtils.clearFileNameValue(CLEAR_STR, rowData, CLEAR_STR);
		}
	}

	/**
	 * 清空页面录入值
	 */
	private void setOther() {
		// Clears every filter that depends on org; level is set to 0 rather than null.
		getModel().setValue("mulcostcenter", null);
		getModel().setValue("costaccount", null);
		getModel().setValue("mulperiod", null);
		getModel().setValue("currency", null);
		getModel().setValue("mulmanuorg", null);
		getModel().setValue("mulcostobject", null);
		getModel().setValue("mulmaterial", null);
		getModel().setValue("level", 0);
		getModel().setValue("mulmaterialgroup", null);
	}

	/**
	 * 设置默认核算组织
	 */
	private void setOrg() {
		if (getModel().getValue("org") == null) {
			// Only the current request's org can become the default, and only when no org is
			// already set.
			Long orgId = RequestContext.get().getOrgId();
			// 当前组织需具备核算职能
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!isAccounting) {
				return;
			}

			List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
					getView().getFormShowParameter().getAppId());

			// The current org is used only if it is also in the helper's accounting org list for
			// this report; otherwise org stays empty.
			if (orgIds.contains(orgId)) {
				getModel().setValue("org", orgId);
				getView().updateView("org");
			}
		}
	}

	/**
	 * 设置成本账簿
	 */
	private void setCostAccount() {
		Object org = getModel().getValue("org");
		if (org == null) {
			return;
		}
		// A returned id of 0 is treated as no cost account and clears the field; the view is
		// refreshed in both cases.
		Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"),
				getView().getFormShowParameter().getAppId());

		if (mainBookId.longValue() != 0L) {
			getModel().setValue("costaccount", mainBookId);
		} else {
			getModel().setValue("costaccount", null);
		}
		getView().updateView("costaccount");
	}

	/**
	 * 设置当前期间和币别
	 */
	private void setPeriodAndCurrency() {
		DynamicObject costAccountObj = (DynamicObject) getModel().getValue("costaccount");
		if (CadEmptyUtils.isEmpty(costAccountObj)) {
			getModel().setValue("mulperiod", null);
			getModel().setValue("currency", null);
		} else {
			Long costAccountId = costAccountObj.getLong("id");
			// With no current period, period and currency are both cleared, so the two are always
			// set or cleared together.
			DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			if (curPeriod == null) {
				getModel().setValue("mulperiod", null);
				getModel().setValue("currency", null);
			} else {
				Long currentPeriodId = Long.valueOf(curPeriod.getLong("id"));
				// The multi-select period gets one entry, the cost account's current period.
				getModel().setValue("mulperiod", new Object[] { currentPeriodId });
				// The currency comes from the cost account object through CurrencyHelper.
				getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
			}
		}
	}
}
