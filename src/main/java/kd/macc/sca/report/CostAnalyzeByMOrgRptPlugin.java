/*
 * Drives the filter panel of a report that compares standard costs between a main cost book and a
 * comparison cost book. When data is bound, init fills in defaults: the login organization, the
 * single matching book, its currency and the current period. After that, propertyChanged keeps
 * dependent fields consistent, for example org, currency, periods, material filters and profit
 * centers. beforeF7Select narrows every lookup list to books with standard cost initialization, to
 * the permitted organizations and to the chosen grouping. verifyQuery rejects a query with missing
 * required filters, beforeQuery adds the app number and a notQuery flag, and afterQuery writes an
 * operation log entry.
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * 成本对比分析报表插件
 */
public class CostAnalyzeByMOrgRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener{
	/**
	 * Log service handed to WriteLogUtils in afterQuery so that each completed query is recorded.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Registers this plugin as the before-F7 listener on twelve lookup fields. Every one of these
	 * field keys has its own case in beforeF7Select, so a new lookup field needs an entry both
	 * here and there.
	 */
	@Override
	public void registerListener(EventObject e) {
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(this);
		
		BasedataEdit prodOrg = this.getControl("prodorg");
		prodOrg.addBeforeF7SelectListener(this);
		
		BasedataEdit compareCostAccount = this.getControl("comparecostaccount");
		compareCostAccount.addBeforeF7SelectListener(this);
		
		BasedataEdit compareProdOrg = this.getControl("compareprodorg");
		compareProdOrg.addBeforeF7SelectListener(this);
		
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
	
	@Override
	public void afterBindData(EventObject e) {
		// The defaults are filled after the base binding, so init sees the values the model
		// already holds and only fills org when it is still empty.
		super.afterBindData(e);
		init();
	}

	/**
	 * 进入报表前过滤应用标识
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		// The app number comes from the current view, with a default value supplied by
		// AppIdHelper. It is applied as an appnum filter item so the query only covers this
		// application's data.
		String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		filterInfo.addFilterItem("appnum", appId,"=");
		
		// 判断成本帐簿是否正确启用
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		Set<Long> accSet = Sets.newHashSet();
		accSet.add(costaccount.getLong("id"));

		Set<Long> allCostaccountSet = this.getCostAccountF7Id(appId);
		accSet.removeAll(allCostaccountSet);
		// For a book outside the initialized set, the item notQuery=true is added instead of
		// throwing an error. verifyQuery has already rejected a missing costaccount before this
		// point.
		if(!accSet.isEmpty())
			filterInfo.addFilterItem("notQuery", true,"=");
		queryParam.setFilter(filterInfo);
	}
	
	/**
	 * 获取有标准成本初始化的成本账簿
	 * @param appNum
	 */
	private Set<Long> getCostAccountF7Id(String appNum){
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", appNum);
		QFilter[] filters = {orgFilter, isEnabledFilter,isInitFilter, appnumFilter};
		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
		if (!costAccountIds.isEmpty()) {
			// A book that appears in several entries shows up only once, because the results are
			// collected into a Set.
			return costAccountIds.stream().map(costAccount ->costAccount.getLong("costaccountid")).collect(Collectors.toSet());
		}
		return Sets.newHashSet();
	}
	
	/**
	 * Called before any registered lookup opens. Each case adds QFilters to the list's filter
	 * parameter or cancels the lookup with a tip. All prerequisites are read from the current data
	 * entity, so their state decides which options the user sees.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		DynamicObject compareorg = this.getModel().getDataEntity().getDynamicObject("compareorg");
		// Holds the ids of the main and comparison accounting organizations, whichever are set. It
		// has zero to two entries, and the same id appears twice when both sides use the same
		// organization. It feeds the material-related services and filters below.
		List<Long> createOrgIds = new ArrayList(10);
		if(org!=null)
			createOrgIds.add(org.getLong("id"));
		if(compareorg!=null)
			createOrgIds.add(compareorg.getLong("id"));
		switch (name){
			case "costaccount":  // 成本账簿
				// 获取有标准成本初始化的成本账簿
				List<Long> costAccountIds = getCostAccountF7By(null);
				qFilters.add(new QFilter("id", "in", costAccountIds));
			break;
			case "comparecostaccount":	
				// 获取有标准成本成本账簿 
				// 且与成本账簿-期间、核算参数一致
				DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
				if(costaccount==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// With a book given, the candidates are limited to books whose cost policy has the
				// same period type and currency as that book, so the two sides of the comparison
				// stay consistent.
				costAccountIds = getCostAccountF7By(costaccount);
				qFilters.add(new QFilter("id", "in", costAccountIds));
			break;
			case "prodorg":  // 生产组织
				if(org==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Production organizations are limited to the ones the user may use under the main
				// accounting organization, for this report entity and app.
				List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						org.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
				qFilters.add(new QFilter("id", "in", productOrgs));
			break;
			case "compareprodorg":	// 比较生产组织
				if(compareorg==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// This is the same lookup as prodorg, but it is keyed on the comparison accounting
				// organization.
				productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
						compareorg.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
				qFilters.add(new QFilter("id", "in", productOrgs));
			break;
			case "startperiod":  // 开始期间
			case "endperiod":  // 结束期间
				// The start and end periods need the book and organization on both sides, because
				// the list offers periods that are usable for either side.
				DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
				if(costAccount==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(org==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("成本账簿对应的核算组织未维护。", "CostAnalyzeByMOrgRptPlugin_2", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				DynamicObject compareCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
				if(compareCostAccount==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(compareorg==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("比较成本账簿对应的比较核算组织未维护。", "CostAnalyzeByMOrgRptPlugin_3", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				// Each side gets its own usable-period filter, built from its accounting
				// organization id and book id. The ids pass through string form to become Long
				// values.
				QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(org.getPkValue()+""),Long.valueOf(costAccount.getPkValue()+""));
				QFilter usePeriodForCompFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(compareorg.getPkValue()+""),Long.valueOf(compareCostAccount.getPkValue()+""));

				// The comparison filter is OR-ed in only when its value is not empty. Otherwise
				// the list shows only the main book's usable periods.
				if(!CadEmptyUtils.isEmpty(Long.valueOf(Long.parseLong(usePeriodForCompFilter.getValue().toString()))))
				   usePeriodFilter = usePeriodFilter.or(usePeriodForCompFilter);
				listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
				break;
			case "materialgrpstd":  // 物料分类标准
				// The bd service returns the ids of material group standards that are usable by
				// the orgs in createOrgIds. The standard lookup is then limited to those ids.
				Set<Long> ids = (Set<Long>)
						DispatchServiceHelper.invokeBizService("bd", "bd",
								"IMasterDataStandardService", "getGroupStandardByOrgs",
								new Object[] { "bd_material", createOrgIds,true});
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
				break;
			case "mulmaterialtype":	// 物料分类过滤
				DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
				if(materialgrpstd==null){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByMOrgRptPlugin_4", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// The service builds the group filter itself from the selected standard and the
				// orgs.
				QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupByOrgs",
						new Object[] { "bd_material", createOrgIds,materialgrpstd.getPkValue(),false});
				
				qFilters.add(serviceResponse);
				// The orgs and the chosen standard are also sent as custom params, so the opened
				// list form can use the same context.
				Map<String, Object> params = new HashMap(2);
				params.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(params);
				listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
			break;
			case "mulmaterial":	// 物料过滤
				// The material lookup needs a standard and both organizations, because the base
				// filter is built from both org ids.
				materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
				if(materialgrpstd==null){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CostAnalyzeByMOrgRptPlugin_4", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(org==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(compareorg==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				qFilters.add(MatBaseDataFilterHelper.getBaseFilter(createOrgIds));
				DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel().getValue("mulmaterialtype");
				// The classification filter is added when types are selected or when the standard
				// is not MaterialGroupHelper.SYS_STD. With that standard and no types chosen, only
				// the org base filter applies.
				if(!CollectionUtils.isEmpty(mulmaterialtype) 
						||  materialgrpstd.getLong("id")!=MaterialGroupHelper.SYS_STD){
					qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialtype, false, materialgrpstd));
				}
				listShowParameter.setF7ClickByFilter(false);
			break;
			case "mulproduct": // 产品
				if(org==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(compareorg==null){
					this.getView().showTipNotification(
							ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Products use the same org-based material filter as mulmaterial, but there is no
				// grouping condition.
				QFilter  matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(createOrgIds);
				qFilters.add(matOrgFilter);
				listShowParameter.setF7ClickByFilter(false);
				break;
			case "mulprofitcenter":	// 利润中心
				DynamicObject profitCostAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
				if(profitCostAccount==null){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					// Here break has the same effect as return, because nothing follows the
					// switch.
					break;
				}
				// Each row of the multi-select group field holds its group under fbasedataid. When
				// no group is selected, the helper receives null for groups, and when org is empty
				// it receives null for orgs.
				DynamicObjectCollection profitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("mulprofitcentergroup");
				// 根据所选过滤条件获取所有满足条件的利润中心
				List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(
					org==null?null:Collections.singleton(org.getLong("id")), 
					(profitCenterGroup==null || profitCenterGroup.isEmpty()) ? null :
						profitCenterGroup.stream().map(r->((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
				break;
			case "comparemulprofitcenter":	// 比较利润中心
				DynamicObject compareProfitCostAccount = this.getModel().getDataEntity().getDynamicObject("comparecostaccount");
				if(compareProfitCostAccount==null){
					this.getView().showTipNotification(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					break;
				}
				// This mirrors mulprofitcenter for the comparison side, using compareorg and the
				// comparison group field.
				DynamicObjectCollection compareProfitCenterGroup = (DynamicObjectCollection) this.getModel().getValue("compareprofitcentergroup");
				// 根据所选过滤条件获取所有满足条件的利润中心
				profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(
					compareorg==null?null:Collections.singleton(compareorg.getLong("id")), 
					(compareProfitCenterGroup==null || compareProfitCenterGroup.isEmpty()) ? null : 
						compareProfitCenterGroup.stream().map(r->((DynamicObject)r.get("fbasedataid")).getLong("id")).collect(Collectors.toSet()));
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
				break;
			default:
				break;
		}
	}
	
	/**
	 * 字段值发生变更事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change set entry is read, so the new value of the first changed row
		// drives every branch.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propertyName){
			case "costaccount" :
				// Changing the main book sets the main org from cad_sysparam and re-reads the
				// currency. It copies the book into the comparison book and clears the production
				// organization, which may not belong to the new org.
				setOrg(newValue,"org");
				setCurrency();
				this.getModel().setValue("comparecostaccount", newValue);
				this.getModel().setValue("prodorg", null);
			break;
			case "comparecostaccount" :
				// Changing the comparison book sets compareorg, resets the periods when needed and
				// clears the comparison production organization.
				setOrg(newValue,"compareorg");
				setStartAndEndPeriod();
				this.getModel().setValue("compareprodorg", null);
			break;
			case "startperiod": // 开始期间
				adjustEndPeriodByStartPeriod(newValue);
				break;
			case "endperiod": // 结束期间
				adjustEndPeriodByEndPeriod(newValue);
				break;
			case "materialgrpstd":	// 物料分类标准
				this.getModel().setValue("mulmaterialtype",null);
				this.getModel().setValue("mulmaterial",null);
				break;
			case "mulmaterialtype": // 物料分类
				this.getModel().setValue("mulmaterial",null);
				break;
			case "onlysumrow": // 仅显示汇总行
				// The options only-summary-rows and sum-by-period exclude each other, so turning
				// one on turns the other off.
				if ((boolean)newValue) 
					this.getModel().setValue("sumbyperiod",false);
				break;
			case "sumbyperiod": // 合并期间显示
				if ((boolean)newValue) 
					this.getModel().setValue("onlysumrow",false);
				break;
			// Choosing a different group invalidates the selected profit centers, so they are
			// cleared.
			case "mulprofitcentergroup": // 利润中心分组
				this.getModel().setValue("mulprofitcenter",null);
				break;
			case "compareprofitcentergroup": // 比较利润中心分组
				this.getModel().setValue("comparemulprofitcenter",null);
				break;
			default:
		}
	}

	// 起始、结束期间设置为成本账簿当前期间
	private void setStartAndEndPeriod() {
		Object org = this.getModel().getValue("org");
		Object costAccount = this.getModel().getValue("costaccount");
		if(org==null || costAccount==null) return;
		long orgId = ((DynamicObject)org).getLong("id");
		long costAccountId = ((DynamicObject)costAccount).getLong("id");

		QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(orgId,costAccountId);
		// Reads the value of the second nested filter inside the usable-period filter as an upper
		// period id. This relies on the structure StartCostHelper builds.
		Long endPeriod = (Long) (((QFilter.QFilterNest) usePeriodFilter.getNests(true).get(1)).getFilter().getValue());
		Object temp_startPeriod = this.getModel().getValue("startperiod");
		Object temp_endPeriod = this.getModel().getValue("endperiod");

		// A missing period counts as 0, which fails the positive-id test below and leads to a
		// reset.
		Long temp_startPeriodId =  temp_startPeriod == null ? 0:((DynamicObject)temp_startPeriod).getLong("id");
		Long temp_endPeriodId =  temp_endPeriod == null ? 0:((DynamicObject)temp_endPeriod).getLong("id");

		if(temp_startPeriodId > 0 && temp_startPeriodId <= endPeriod &&
				temp_endPeriodId > 0 && temp_endPeriodId <= endPeriod){
			return ;
		}

		Long curPeriod = getCalCurPeriod(orgId, costAccountId);
		// Both fields change only when a current period is found. The views are refreshed in
		// either case.
		if(!CadEmptyUtils.isEmpty(curPeriod)) {
			this.getModel().setValue("startperiod",curPeriod);
			this.getModel().setValue("endperiod",curPeriod);
		}
		this.getView().updateView("startperiod");
		this.getView().updateView("endperiod");
	}

	/**
	 * Reads the current period id from cal_sysctrlentity for the given org and book, and returns 0
	 * when no row matches.
	 */
	private Long getCalCurPeriod(Long org, Long costAccount){
		QFilter periodfilter = new QFilter("org", "=", org);
		periodfilter.and(new QFilter("entry.costaccount","=",costAccount));
		DynamicObject calSysctrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod.id currentperiod",
				periodfilter.toArray());
		return calSysctrlEntity==null ? 0L : calSysctrlEntity.getLong("currentperiod");
	}
	
	/**
	 * 返回报表需要权限控制的表单标识
	 */
	protected String getBillEntityId() {
		// The entity name of this report's own model is used as the permission and log key in each
		// helper call.
		return this.getView().getModel().getDataEntityType().getName();
	}
	
	/**
	 * 查询前进行必填字段校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		DynamicObject costAccount = filter.getDynamicObject("costaccount");
		if(costAccount==null)
			throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。", "CostAnalyzeByMOrgRptPlugin_0", "macc-sca-report", new Object[0]));
		DynamicObject prodOrg = filter.getDynamicObject("prodorg");
		if(prodOrg==null)
			throw new KDBizException(ResManager.loadKDString("请先选择生产组织。", "CostAnalyzeByMOrgRptPlugin_6", "macc-sca-report", new Object[0]));
		DynamicObject compareCostAccount = filter.getDynamicObject("comparecostaccount");
		if(compareCostAccount==null)
			throw new KDBizException(ResManager.loadKDString("请先选择比较成本账簿。", "CostAnalyzeByMOrgRptPlugin_1", "macc-sca-report", new Object[0]));
		DynamicObject compareProdOrg = filter.getDynamicObject("compareprodorg");
		if(compareProdOrg==null)
			throw new KDBizException(ResManager.loadKDString("请先选择比较生产组织。", "CostAnalyzeByMOrgRptPlugin_8", "macc-sca-report", new Object[0]));
		DynamicObject startPeriod = filter.getDynamicObject("startperiod");
		if(startPeriod==null)
			throw new KDBizException(ResManager.loadKDString("请先选择开始期间。", "CostAnalyzeByMOrgRptPlugin_9", "macc-sca-report", new Object[0]));	
		DynamicObject endPeriod = filter.getDynamicObject("endperiod");
		if(endPeriod==null)
			throw new KDBizException(ResManager.loadKDString("请选择结束期间。", "CostAnalyzeByMOrgRptPlugin_10", "macc-sca-report", new Object[0]));
		DynamicObjectCollection mulProduct = filter.getDynamicObjectCollection("mulproduct");
		if(CadEmptyUtils.isEmpty(mulProduct))
			throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostAnalyzeByMOrgRptPlugin_11", "macc-sca-report", new Object[0]));
		DynamicObject currency = filter.getDynamicObject("currency");
		if (currency == null)
			throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "CostAnalyzeByMOrgRptPlugin_12", "macc-sca-report", new Object[0]));

		// The material group standard is read from the model rather than from the query filter,
		// unlike the earlier checks.
		DynamicObject materialGrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
		if(materialGrpstd == null)
			throw new KDBizException(ResManager.loadKDString("请选择物料分类标准。", "CostAnalyzeByMOrgRptPlugin_13", "macc-sca-report", new Object[0]));
		return super.verifyQuery(queryParam);
	}
	
	/**
	 * 动态表头
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		List<AbstractReportColumn> columns = event.getColumns();
		boolean onlymaterialtype = this.getModel().getDataEntity().getBoolean("onlymaterialtype");
		boolean  sumbyperiod = this.getModel().getDataEntity().getBoolean("sumbyperiod");
		for(AbstractReportColumn col : columns){
			if(!(col instanceof ReportColumn)) continue;
			ReportColumn reportColumn = (ReportColumn)col;
			String key = reportColumn.getFieldKey();
			if("material".equals(key) || "materialbaseunit".equals(key)
						|| "materialnumber".equals(key)|| "materialname".equals(key) || "materialmodelnum".equals(key)
					){
				reportColumn.setHide(onlymaterialtype);
			}
			if("entryperiod".equals(key)){
				reportColumn.setHide(sumbyperiod);
			}
		}
		super.afterCreateColumn(event);
	}
	
	/**
	 * Fills both book fields from the org's single initialized book. When the org has zero books
	 * or several, it clears both books and both orgs, so that no guessed book is left selected.
	 */
	private void setCostAccount(Object org,String appnum) {
		if(org == null){
			this.getModel().setValue("costaccount",null);
			this.getModel().setValue("currency",null);
			this.getModel().setValue("comparecostaccount",null);
			return;
		}
		// 成本账簿和核算组织为一一对应
		Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject)org).getLong("id"),appnum);
		if (mainBookId != 0)	{
			this.getModel().setValue("costaccount", mainBookId);
			this.getModel().setValue("comparecostaccount", mainBookId);
		}
		else	{
			this.getModel().setValue("costaccount",null);
			this.getModel().setValue("comparecostaccount",null);
			this.getModel().setValue("org", null);
			this.getModel().setValue("compareorg", null);
			this.getView().updateView("org");
			this.getView().updateView("compareorg");

		}
		this.getView().updateView("costaccount");
		this.getView().updateView("comparecostaccount");
	}
	
	
	/**
	 * Finds the cad_sysparam row of the given book with restoredimension "B" for the current app,
	 * and writes its org into setField. It clears the field when there is no such row, and does
	 * nothing when the book is null.
	 */
	private void setOrg(Object costAccount,String setField) {
		if(costAccount == null)	return;
		QFilter orgFilter =  new QFilter("costaccount","=",((DynamicObject)costAccount).getLong("id"));
		orgFilter.and(new QFilter("restoredimension","=","B"));
		orgFilter.and(new QFilter("appnum","=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
		
		DynamicObject sysparams  = BusinessDataServiceHelper.loadSingleFromCache("cad_sysparam","org", new QFilter[] { orgFilter });
		
		if(sysparams == null)
			this.getModel().setValue(setField,null);
		else
			this.getModel().setValue(setField,sysparams.getDynamicObject("org").getLong("id"));
		
		this.getView().updateView(setField);
	}
	
	/**
	 * 获取有标准成本初始化的成本账簿
	 * @param costAccount
	 */
	private List<Long> getCostAccountF7By(DynamicObject costAccount){
		// Permitted accounting organizations limit the sysparam rows. Each row carries the book's
		// period type and currency through its cost policy, so they can be compared below.
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		QFilter orgFilter = new QFilter("org", "in", permAccountOrgIds);
		orgFilter.and(new QFilter("restoredimension","=","B"));
		orgFilter.and(new QFilter("appnum","=",AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
		DynamicObjectCollection sysparams = QueryServiceHelper.query("cad_sysparam",
				"org,costaccount,costaccount.calpolicy.periodtype periodtype,costaccount.calpolicy.currency currency",
                new QFilter[] { orgFilter });
		// 可选成本账簿集合
		List<Long> costAccountIds = new ArrayList(100);
				
				
		//  使用标准成本的成本账簿集合
		List<Long> useStdCostAccountIds = getUseStdCostAccount(permAccountOrgIds);
		// retainAll on a List keeps the duplicates of costAccountIds. A book listed in several
		// sysparam rows therefore stays repeated in the returned ids.
		if(costAccount==null){  // 未得到成本账簿
			sysparams.stream().forEach(p->costAccountIds.add(p.getLong("costaccount")));
			costAccountIds.retainAll(useStdCostAccountIds);
			return costAccountIds;
		}
		
		DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "periodtype,currency",
				new QFilter[] { new QFilter("id", "=", calpolicy == null ? 0L : calpolicy.getLong("id")) });
		// When the policy or its row is missing, both keys are 0. Only sysparams whose period type
		// and currency are both 0 can then match.
		Long periodtype = result==null?0L:result.getLong("periodtype");
		Long currency = result==null?0L:result.getLong("currency");
		// Example: a given book's policy has period type 7 and currency 3. Only sysparam rows with
		// exactly 7 and 3 add their book before the standard cost intersection.
		for (DynamicObject sysparam : sysparams) {
			if(sysparam.getLong("periodtype")==periodtype && sysparam.getLong("currency")==currency )
				costAccountIds.add(sysparam.getLong("costaccount"));
		}
		// 如果成本账簿无标准成本初始化的不再显示
		costAccountIds.retainAll(useStdCostAccountIds);
		return costAccountIds;
	}
	
	/**
	 * 根据核算组织与成本帐簿确定的唯一性，返回唯一成本账簿Id
	 * 核算组织--成本账簿：一对一
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId,String appnum) {
		QFilter orgFilter = new QFilter("org", "=", accountOrgId);
		orgFilter.and(new QFilter("restoredimension","=","B"));
		orgFilter.and(new QFilter("appnum","=",appnum));
		DynamicObjectCollection sysparams = QueryServiceHelper.query("cad_sysparam","org,costaccount", new QFilter[] { orgFilter });
		List<Long> costAccountIds = new ArrayList(10);
		sysparams.stream().forEach(p -> costAccountIds.add(p.getLong("costaccount")));
		
		//  使用标准成本的成本账簿集合
		List<Long> useStdCostAccountIds = getUseStdCostAccount(Collections.singletonList(accountOrgId));
		
		costAccountIds.retainAll(useStdCostAccountIds);
		if(costAccountIds.size()==0){
			return 0L;
		}else if(costAccountIds.size()==1){
			return costAccountIds.get(0);
		}else{
			return 0L;
		}
	}
	
	/**
	 * 获取有标准成本初始化的成本账簿
	 * @param accountOrgIds
	 */
	private List<Long> getUseStdCostAccount(List<Long> accountOrgIds){
		// Lists the books in sca_startstdcost entries that are enabled and initialized for these
		// orgs and the current app. The ismainaccount column is selected but not read here.
		QFilter orgFilter = new QFilter("org", "in", accountOrgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = new QFilter("entryentity.isinit","=",true);
		String appId = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		QFilter appNumQF = new QFilter("appnum", "=",appId);
        QFilter[] filters = {orgFilter, isEnabledFilter,isInitFilter,appNumQF };
        DynamicObjectCollection results = QueryServiceHelper.query(
             "sca_startstdcost", "entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filters);
        List<Long> useStdCostAccountIds = new ArrayList<Long>(100);
        // The ids are kept as a List, so a book in several entries appears more than once. Callers
        // only use the list through retainAll.
        results.stream().forEach(p->useStdCostAccountIds.add(p.getLong("id")));
		return useStdCostAccountIds;
	}

   /**
	* 兼容 成本账簿存在币种证明时，根据成本账簿取对应币种（成本账簿--核算参数--币种）
	*/
	public void setCurrency(){
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if(costaccount==null){
			this.getModel().setValue("currency",null);
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if(calpolicy==null){
			this.getModel().setValue("currency",null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		if(result==null){
			this.getModel().setValue("currency",null);
			return;
		}
		Long currency = result.getLong("currency");
		this.getModel().setValue("currency",currency);
		this.getView().updateView("currency");
	}
	
	/**
	 * 修改开始期间自动调整结束期间
	 * @param startPeriod
	 */
	private void adjustEndPeriodByStartPeriod(Object startPeriod) {
		// Period ids are compared as numbers, which treats id order as period order. Example:
		// start 105 with end 103 moves the end to 105, while start 101 leaves it unchanged.
		if(startPeriod==null) return;
		DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
		if(endPeriod==null) return;
		long endPeriodId = endPeriod.getLong("id");
		long startPeriodId = ((DynamicObject)startPeriod).getLong("id");
		if(startPeriodId>endPeriodId){
			this.getModel().setValue("endperiod", startPeriodId);
			this.getView().updateView("endperiod");
		}
	}
	
	/**
	 * 修改结束期间早于开始期间时，将结束期间调整为开始期间
	 * @param endPeriod
	 */
	private void adjustEndPeriodByEndPeriod(Object endPeriod) {
		// An end earlier than the start is raised to the start rather than being rejected.
		// Example: start 105 with a new end of 103 sets the end back to 105.
		if(endPeriod==null) return;
		DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
		if(startPeriod==null) return;
		long startPeriodId = startPeriod.getLong("id");
		long endPeriodId = ((DynamicObject)endPeriod).getLong("id");
		if(endPeriodId<startPeriodId){
			this.getModel().setValue("endperiod", startPeriodId);
			this.getView().updateView("endperiod");
		}
	}
	
	/**
	 * 初始化数据
	 */
	private void init() {
		// Defaults apply only while org is empty, so binding data again does not overwrite an
		// organization that was already chosen.
		DynamicObject org =  this.getModel().getDataEntity().getDynamicObject("org");
		if(!CadEmptyUtils.isEmpty(org) )
            return;
	    long currentOrgId = RequestContext.getOrCreate().getOrgId(); //获取当前登录组织id
	    // The login organization becomes the default only when it passes the function check with
	    // code "10" and is in the permitted accounting organization list.
	    boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
	    List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
	    if (isaccount && permAccountOrgIds.contains(currentOrgId))  {
	    	this.getModel().setValue("org", currentOrgId);
	    	this.getModel().setValue("compareorg", currentOrgId);
			this.getView().updateView("org");
			this.getView().updateView("compareorg");
	    }
	    // org is read again because the block above may have just set it. The next three calls
	    // depend on each other in order: the currency and the periods are derived from the book
	    // that setCostAccount picks.
	    org = this.getModel().getDataEntity().getDynamicObject("org");
	    String appnum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
	    setCostAccount(org, appnum);
	    setCurrency();
	    setStartAndEndPeriod();
	}
	
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// Logs the query operation and its success text under this report's entity and app number,
		// after the base afterQuery has run.
		String opType = ResManager.loadKDString("查询", "CostAnalyzeByMOrgRptPlugin_14", "macc-sca-report", new Object[0]);
		String checkType = ResManager.loadKDString("查询成功", "CostAnalyzeByMOrgRptPlugin_16", "macc-sca-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
				this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	}
}
