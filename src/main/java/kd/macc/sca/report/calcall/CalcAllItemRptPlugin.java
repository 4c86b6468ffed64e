/*
 * Drives the filter panel of a cost calculation report: it limits each lookup field's choices,
 * keeps dependent fields in step, checks the query and hides report columns. When a lookup opens,
 * beforeF7Select narrows its list from the organisation, cost account and other values already
 * chosen, and cancels it with a tip if a prerequisite field is empty. Changing the organisation or
 * cost account fills in the cost account, currency and period and clears the fields that depend on
 * them. On load, the form can be pre-filled from one of three custom parameter sets and then
 * searched at once. verifyQuery packs the filter into a CalcAllItemRptParam stored on the query,
 * and afterCreateColumn hides columns by the two display switches.
 */
package kd.macc.sca.report.calcall;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

public class CalcAllItemRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

  /**
   * Used only in afterQuery, to record a failure to write the operation log.
   */
  protected static final Log logger = LogFactory.getLog(CalcAllItemRptPlugin.class);
  /**
   * Taken from the service factory once per plugin instance and passed to WriteLogUtils after each
   * query.
   */
  private ILogService logService = ServiceFactory.getService(ILogService.class);

  @Override
  public void registerListener(EventObject e) {
    // The same listener, this plugin, goes on all ten lookup fields, so beforeF7Select tells them
    // apart by property name. The field keys must match the form layout, or getControl's result is
    // null and the listener call fails.
    super.registerListener(e);
    BasedataEdit org = this.getControl("org");
    org.addBeforeF7SelectListener(this);
    BasedataEdit manuorg = this.getControl("fmanuorg");
    manuorg.addBeforeF7SelectListener(this);
    BasedataEdit costaccount = this.getControl("costaccount");
    costaccount.addBeforeF7SelectListener(this);
    BasedataEdit costcenter = this.getControl("fcostcenter");
    costcenter.addBeforeF7SelectListener(this);
    BasedataEdit profitCenter = this.getControl("profitcenter");
    profitCenter.addBeforeF7SelectListener(this);
    BasedataEdit costobject = this.getControl("fcostobject");
    costobject.addBeforeF7SelectListener(this);
    BasedataEdit period = this.getControl("fperiod");
    period.addBeforeF7SelectListener(this);
    BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
    materialgrpstd.addBeforeF7SelectListener(this);
    // This field is a multi-select lookup, so it is fetched as MulBasedataEdit and not
    // BasedataEdit.
    MulBasedataEdit mulmaterialgroup = this.getControl("fmulmaterialgroup");
    mulmaterialgroup.addBeforeF7SelectListener(this);
    BasedataEdit materials = this.getControl("fmulgroupmaterial");
    materials.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    // Each case adds QFilters to the list that the lookup will open with. Cancelling the event
    // with a tip stops the list from opening when a field it depends on is still empty.
    String name = beforeF7SelectEvent.getProperty().getName();
    ListShowParameter listShowParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
    // Organisation and cost account are read once here and shared by most cases below. Their
    // values are as they stand when the lookup is opened.
    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
    DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
    switch (name) {
    case "org":
      // Only organisations on which the user has permission for this entity and app can be picked.
      List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
          getView().getFormShowParameter().getAppId());
      QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
      listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
      break;
    case "fmanuorg":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      // Factories are limited to those the user may access under the chosen accounting
      // organisation.
      List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(),
          getBillEntityId());
      QFilter filter = new QFilter("id", "in", manuOrg);
      listShowParameter.getListFilterParameter().getQFilters().add(filter);
      break;
    case "costaccount":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      listShowParameter.getListFilterParameter().getQFilters()
          .add(StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
      break;
    case "fcostcenter":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
            "CalcAllItemRptPlugin_3", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      } else if (costAccount == null) {
        getView()
        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CalcAllItemRptPlugin_1",
            "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      } else if (GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
        QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"), getView().getFormShowParameter().getAppId(), getBillEntityId());
        listShowParameter.getListFilterParameter().getQFilters().add(grpFilter);
        return;
      }
      // An empty factory selection gives an empty id list, which is passed on as it is to
      // CostCenterHelper.
      DynamicObjectCollection manuOrgs = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
      List<Long> manuOrgList = manuOrgs.stream().map(dy -> {
        return dy.getLong("fbasedataid.id");
      }).collect(Collectors.toList());
      QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), manuOrgList,
          getView().getFormShowParameter().getAppId(), getBillEntityId());
      // Restricts cost centres to rows whose orgduty number is "4", on top of the helper's filter.
      QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
      listShowParameter.getListFilterParameter().getQFilters().add(costCenterFilter);
      listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
      break;
    case "fcostobject":
      List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
      DynamicObject dataEntity = this.getModel().getDataEntity();
      // The selected cost centres decide which branch below builds the cost object filter.
      DynamicObjectCollection costcenters = dataEntity.getDynamicObjectCollection("fcostcenter");
      DynamicObjectCollection selectedManuOrgs = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
      List<Long> selectedManuOrgIds = selectedManuOrgs.stream().map(dy -> {
        return dy.getLong("fbasedataid.id");
      }).collect(Collectors.toList());
      // These checks run after the factory ids are collected, so an empty factory field only
      // yields an empty list and never cancels the lookup.
      if (CadEmptyUtils.isEmpty(org)) {
        getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。",
            "CalcAllItemRptPlugin_3", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      } else if (CadEmptyUtils.isEmpty(costAccount)) {
        getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。","CalcAllItemRptPlugin_1","macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      } else if (org != null && costAccount != null &&
          GroupCostHelper.isEliminPrice(costAccount.getLong("id"))) {
        QFilter costObjectFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(org.getLong("id"), costAccount.getLong("id"), "cad_costobject");
        qFilters.add(costObjectFilter);
      } else if (org != null && costAccount != null && CollectionUtils.isEmpty(costcenters)) {
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter costAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue()).or("costaccount", "=", 0L);
        qFilters.add(orgFilter);
        qFilters.add(costAccountFilter);
        // The factory filter is only added when at least one factory was picked. An empty "in"
        // list is never sent.
        if (!selectedManuOrgIds.isEmpty()) {
          QFilter manuOrgFilter = new QFilter("manuorg", "in", selectedManuOrgIds);
          qFilters.add(manuOrgFilter);
        }
      } else {
        // With cost centres chosen, cost objects are filtered by those centres' values. Each value
        // is read from position 2 of the row, not by name.
        List<Object> ids = costcenters.stream().map(e -> (e.get(2))).collect(Collectors.toList());
        QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
        QFilter costAccountFilter = null;
        if (costAccount != null) {
          costAccountFilter = new QFilter("costaccount", "=", costAccount.getPkValue());
        }
        qFilters.add(costcenterFilter);
        qFilters.add(costAccountFilter);
        if (!selectedManuOrgIds.isEmpty()) {
          QFilter manuOrgFilter = new QFilter("manuorg", "in", selectedManuOrgIds);
          qFilters.add(manuOrgFilter);
        }
      }
      break;
    case "fperiod":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      } else if (costAccount == null) {
        getView()
        .showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CalcAllItemRptPlugin_1",
            "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
      qFilters = filterParameter.getQFilters();
      // 期间按期间类型过滤
      qFilters.add(StartCostHelper.getPeriodTypeFilter(
          getView().getFormShowParameter().getAppId(),
          Long.valueOf(String.valueOf(org.getPkValue())), 
          Long.valueOf(String.valueOf(costAccount.getPkValue()))));
      break;
    case "materialgrpstd":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      List<Long> createOrgIds = new ArrayList<>(1);
      createOrgIds.add(org.getLong("id"));
      // The bd service returns the ids of material group standards usable by the given
      // organisations. The single organisation is wrapped in a list because the service takes a
      // list.
      Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
          "IMasterDataStandardService", "getGroupStandardByOrgs",
          new Object[] { "bd_material", createOrgIds, Boolean.TRUE });
      idFilter = new QFilter("id", "in", ids);
      ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
      qFilters = listFilterParameter.getQFilters();
      qFilters.add(idFilter);
      break;
    case "fmulmaterialgroup":
      DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
      if (materialgrpstdObj == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
            "CalcAllItemRptPlugin_2", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      createOrgIds = new ArrayList<>(1);
      createOrgIds.add(org.getLong("id"));
      // The bd service builds the whole group filter from the organisation list and the chosen
      // standard. It is cast to QFilter and added as returned.
      QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
          "IMasterDataStandardService", "getGroupByOrgs",
          new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.TRUE });
      qFilters = listShowParameter.getListFilterParameter().getQFilters();
      qFilters.add(serviceResponse);
      // The same organisation list and standard are also passed to the lookup as custom
      // parameters, for whatever the opened list does with them.
      Map<String, Object> params = new HashMap<>(2);
      params.put("useOrgs", createOrgIds);
      listShowParameter.setCustomParams(params);
      listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
      // Sets the lookup's F7ClickByFilter flag to false.
      listShowParameter.setF7ClickByFilter(Boolean.FALSE);
      break;
    case "fmulgroupmaterial":
      if (org == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
            "CalcAllItemRptPlugin_0", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
      if (materialgrpstdObj == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。",
            "CalcAllItemRptPlugin_2", "macc-sca-report"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      Set<Long> orgSet = new HashSet<Long>(1);
      orgSet.add(org.getLong("id"));
      listFilterParameter = listShowParameter.getListFilterParameter();
      qFilters = listFilterParameter.getQFilters();
      // The base material filter uses the chosen organisation only. The HashSet of one id is
      // turned into a list for the helper.
      qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<Long>(orgSet)));
      DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
      DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("fmulmaterialgroup");
      // With no groups picked and the standard equal to MaterialGroupHelper.SYS_STD, only the base
      // filter applies. Otherwise the helper adds a filter for materials in the chosen groups, or
      // in the chosen standard when no group is picked.
      if (CollectionUtils.isEmpty(mulmaterialGroup)
          && materialGroupStandard.getLong("id") == MaterialGroupHelper.SYS_STD) {
        return;
      } else {
        qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup,
            Boolean.FALSE, materialGroupStandard));
      }
      break;
    case "profitcenter":
      // Unlike the other cases, this one needs only the cost account and not the organisation.
      if (costAccount == null) {
        getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
            "CalcDetailItemFormPlugin_1", "macc-sca-form"));
        beforeF7SelectEvent.setCancel(true);
        return;
      }
      // The choice is limited to the profit centres that the helper returns for the chosen cost
      // account.
      List<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIdsByCostAccount(costAccount.getLong("id"));
      listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", profitCenterIds));
      break;
    default:
    }

  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String propertyname = e.getProperty().getName();
    // Only the first entry of the change set is read. The org and costaccount cases pass its new
    // value on as the new organisation or account object.
    Object newValue = e.getChangeSet()[0].getNewValue();
    switch (propertyname) {
    case "org":
      // setCostAccount runs first and fills cost account, currency and period. configManuOrg then
      // clears factories and profit centre for the new organisation.
      setCostAccount(newValue);
      configManuOrg();
      break;
    case "costaccount":
      // 设置币别，期间
      setCurrencyAndPeriod(newValue);
      // Currency and period are refreshed before profit centre visibility is reset for the new
      // account.
      setVisiableByCostAccount(newValue);
      break;
    case "materialgrpstd":
      // Groups and materials were chosen under the old standard, so both are cleared.
      this.getModel().setValue("fmulmaterialgroup", null);
      this.getModel().setValue("fmulgroupmaterial", null);
      break;
    case "fmulmaterialgroup":
      this.getModel().setValue("fmulgroupmaterial", null);
      break;
    case "showgroup":
      Boolean showgroup = (Boolean) this.getModel().getValue("showgroup");
      // showgroup and isshowdetail exclude each other. Setting isshowdetail to false comes before
      // the setVisible calls, so if that change raises its own event and hides the material
      // fields, the show calls here still have the last word.
      if (showgroup) {
        this.getModel().setValue("isshowdetail", Boolean.FALSE);
        this.getView().setVisible(Boolean.TRUE, new String[] { "materialgrpstd" });
        this.getView().setVisible(Boolean.TRUE, new String[] { "fmulmaterialgroup" });
      } else {
        this.getView().setVisible(Boolean.FALSE, new String[] { "materialgrpstd" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "fmulmaterialgroup" });
        this.getModel().setValue("fmulmaterialgroup", null);
      }
      break;
    case "isshowdetail":
      Boolean isshowdetail = (Boolean) this.getModel().getValue("isshowdetail");
      // Detail mode shows all three material fields. It switches showgroup off first, for the same
      // ordering reason as in the showgroup case.
      if (isshowdetail) {
        this.getModel().setValue("showgroup", Boolean.FALSE);
        this.getView().setVisible(Boolean.TRUE, new String[] { "materialgrpstd" });
        this.getView().setVisible(Boolean.TRUE, new String[] { "fmulmaterialgroup" });
        this.getView().setVisible(Boolean.TRUE, new String[] { "fmulgroupmaterial" });
      } else {
        this.getView().setVisible(Boolean.FALSE, new String[] { "materialgrpstd" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "fmulmaterialgroup" });
        this.getView().setVisible(Boolean.FALSE, new String[] { "fmulgroupmaterial" });
        this.getModel().setValue("fmulmaterialgroup", null);
        this.getModel().setValue("fmulgroupmaterial", null);
      }
      break;
    }
  }

  private void setVisiableByCostAccount(Object costAccount) {
    Object value = getModel().getValue("org");
    // Each flag is false when its object is null, so a missing organisation or account hides the
    // field without a helper call.
    Boolean enableProfitCenter = value != null
        && ProfitCenterHelper.isEnableProfitCenter(((DynamicObject) value).getLong("id"));
    Boolean profitCenterCostAccount = costAccount != null
        && ProfitCenterHelper.isProfitCenterCostAccount(((DynamicObject) costAccount).getLong("id"));
    if (enableProfitCenter && profitCenterCostAccount) {
      getView().setVisible(true, "profitcenter");
    } else {
      // The value is cleared as well as hidden, so a hidden profit centre never reaches
      // buildCalcAllItemRptParam.
      getModel().setValue("profitcenter", null);
      getView().setVisible(false, "profitcenter");
    }
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // initOrg may have filled the organisation already, for example from hpParam in
    // beforeBindData. The material fields start hidden until a display switch shows them.
    initOrg();
    hideMaterialCondition();
    ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
    Map<String, Object> customParams = reportShowParameter.getCustomParams();
    // The fromCalcResultRpt flag is enough to pre-fill the filter. The keys below are each applied
    // only when present, and all are written between beginInit and endInit.
    if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
      this.getModel().beginInit();
      Object org = customParams.get("org");
      if (org != null) {
        this.getModel().setValue("org", org);
        this.getView().updateView("org");
      }
      Object manuOrg = customParams.get("fmanuorg");
      if (manuOrg != null) {
        // The factory value is turned into JSON and back into a List, then into an array, so the
        // model gets an array whatever type the parameter had.
        this.getModel().setValue("fmanuorg",
            SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(manuOrg), List.class).toArray());
        this.getView().updateView("fmanuorg");
      }
      Object costAccount = customParams.get("costaccount");
      if (costAccount != null) {
        this.getModel().setValue("costaccount", costAccount);
        this.getView().updateView("costaccount");
      }
      Object currency = customParams.get("currency");
      if (currency != null) {
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
      }
      // 克隆成本计算结果明细表设置的期间为集合类型。
      Object fperiod = customParams.get("fperiod");
      if (fperiod != null) {
        JSONArray period = (JSONArray) fperiod;
        this.getModel().setValue("fperiod", period.toArray());
        this.getView().updateView("fperiod");
      }
      Object fcostcenter = customParams.get("fcostcenter");
      // Cost centres are applied only when a period was passed too.
      if (fcostcenter != null && fperiod != null) {
        JSONArray costcenter = (JSONArray) fcostcenter;
        this.getModel().setValue("fcostcenter", costcenter.toArray());
        this.getView().updateView("fcostcenter");
      }
      Object fcostObject = customParams.get("fcostobject");
      if (fcostObject != null) {
        JSONArray costObject = (JSONArray) fcostObject;
        this.getModel().setValue("fcostobject", costObject.toArray());
        this.getView().updateView("fcostobject");
      }
      // The incoming key is "fbizstatus" but the model field is "bizstatus".
      Object fbizstatus = customParams.get("fbizstatus");
      if (fbizstatus != null) {
        this.getModel().setValue("bizstatus", fbizstatus);
        this.getView().updateView("bizstatus");
      }
      Object materialgrpstd = customParams.get("materialgrpstd");
      // When no standard is passed, the standard with id MaterialGroupHelper.SYS_STD is loaded
      // from cache and set. When one is passed it is not copied into the model.
      if (materialgrpstd == null) {
        materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(MaterialGroupHelper.SYS_STD, "bd_materialgroupstandard");
        this.getModel().setValue("materialgrpstd", materialgrpstd);
        this.getView().updateView("materialgrpstd");
      }
      this.getModel().endInit();
      ReportFilter reportFilter = this.getControl("reportfilterap");
      // Runs the report at once with the pre-filled filter, so verifyQuery applies to it as to a
      // manual search.
      reportFilter.search();
    }
    // The cost-confirmation pre-fill runs even after the calculation-result one, so if both flags
    // are present its values are written last.
    initFormCostConfirm();
    DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
    // Profit centre visibility is set from the account finally in the model, whichever path filled
    // it.
    setVisiableByCostAccount(costAccount);
  }

  private void hideMaterialCondition() {
    this.getView().setVisible(Boolean.FALSE, new String[] { "materialgrpstd" });
    this.getView().setVisible(Boolean.FALSE, new String[] { "fmulmaterialgroup" });
    this.getView().setVisible(Boolean.FALSE, new String[] { "fmulgroupmaterial" });
  }

  private void initFormCostConfirm() {
    ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();
    Map<String, Object> customParams = reportShowParameter.getCustomParams();
    // Works like the calculation-result pre-fill, but period, cost centre and cost object come as
    // single values and are each wrapped into a one-element array for the multi-select fields.
    if (customParams != null && customParams.get("fromCostConfirm") != null) {
      IReportView view = this.getView();
      IDataModel model = this.getModel();
      model.beginInit();
      Object org = customParams.get("org");
      if (org != null) {
        model.setValue("org", org);
        view.updateView("org");
      }
      Object costAccount = customParams.get("costaccount");
      if (costAccount != null) {
        model.setValue("costaccount", costAccount);
        view.updateView("costaccount");
      }
      Object currency = customParams.get("currency");
      if (currency != null) {
        model.setValue("currency", currency);
        view.updateView("currency");
      }
      Object period = customParams.get("fperiod");
      if (period != null) {
        model.setValue("fperiod", new Object[] { period });
        view.updateView("fperiod");
      }
      Object costcenter = customParams.get("fcostcenter");
      if (costcenter != null) {
        model.setValue("fcostcenter", new Object[] { costcenter });
        view.updateView("fcostcenter");
      }
      Object costObject = customParams.get("fcostobject");
      if (costObject != null) {
        model.setValue("fcostobject", new Object[] { costObject });
        view.updateView("fcostobject");
      }
      // Here the incoming key is "bizstatus", the same as the model field.
      Object bizstatus = customParams.get("bizstatus");
      if (bizstatus != null) {
        model.setValue("bizstatus", bizstatus);
        view.updateView("bizstatus");
      }
      Object materialgrpstd = customParams.get("materialgrpstd");
      if (materialgrpstd == null) {
        materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(MaterialGroupHelper.SYS_STD, "bd_materialgroupstandard");
        this.getModel().setValue("materialgrpstd", materialgrpstd);
        this.getView().updateView("materialgrpstd");
      }
      model.endInit();
      ReportFilter reportFilter = this.getControl("reportfilterap");
      reportFilter.search();
    }
  }

  private void initOrg() {
    DynamicObject org = (DynamicObject) getModel().getValue("org");
    if (org != null) {
      // An organisation set earlier, for example from hpParam, is kept, and nothing else is reset.
      return;
    }
    long currentOrgId = RequestContext.getOrCreate().getOrgId();
    // The current organisation is used only if checkOrgFunction accepts it for function "10".
    // Otherwise the field stays empty.
    boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
    if (isaccount) {
      getModel().setValue("org", currentOrgId);
      getView().updateView("org");
    }
    org = (DynamicObject) this.getModel().getValue("org");
    // These run even when no organisation was set. Then configManuOrg hides factories and
    // setCostAccount returns at once.
    configManuOrg();
    setCostAccount(org);
  }

  @Override
  public boolean verifyQuery(ReportQueryParam queryParam) {
    // Every missing field sets the flag, so all are checked and a single tip is shown for any
    // number of gaps. Each filter item is read without a null check, so all four keys must exist
    // in the filter.
    boolean isPass = Boolean.TRUE;
    FilterInfo filterInfo = queryParam.getFilter();
    FilterItemInfo itemInfo = null;
    itemInfo = filterInfo.getFilterItem("org");
    Object org = itemInfo.getValue();
    if (org == null) {
      isPass = Boolean.FALSE;
    }

    itemInfo = filterInfo.getFilterItem("costaccount");
    Object costAccount = itemInfo.getValue();
    if (costAccount == null) {
      isPass = Boolean.FALSE;
    }

    itemInfo = filterInfo.getFilterItem("currency");
    Object currency = itemInfo.getValue();
    if (currency == null) {
      isPass = Boolean.FALSE;
    }

    itemInfo = filterInfo.getFilterItem("fperiod");
    Object period = itemInfo.getValue();
    if (period == null) {
      isPass = Boolean.FALSE;
    }
    
    FormShowParameter fsp = this.getView().getFormShowParameter();
    String source = (String)fsp.getCustomParam("source");
    // A material group standard is required unless the form was opened with custom parameter
    // source equal to "HyperLink".
    if(!"HyperLink".equals(source)) {
      DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
      if(materialgrpstd == null) {
        isPass = Boolean.FALSE;
      }
    }

    if (!isPass) {
      this.getView()
          .showTipNotification(ResManager.loadKDString("有必填内容未填写。",
              "CalcAllItemRptPlugin_4", "macc-sca-report"));
      return Boolean.FALSE;
    }
    // The parameter is built from the model's data entity, not from the FilterInfo just checked.
    // It is stored under the class's full name for the report's query side.
    CalcAllItemRptParam param = buildCalcAllItemRptParam(getModel().getDataEntity());
    getQueryParam().getCustomParam().put(CalcAllItemRptParam.class.getName(), param);
    return Boolean.TRUE;
  }

  private CalcAllItemRptParam buildCalcAllItemRptParam(DynamicObject dataEntity) {
    CalcAllItemRptParam param = new CalcAllItemRptParam();
    param.setOrgId(getDynId(dataEntity, "org"));
    param.setCostAccountId(getDynId(dataEntity, "costaccount"));
    DynamicObject currency = dataEntity.getDynamicObject("currency");
    if (currency != null) {
      param.setCurrencyId(currency.getLong("id"));
      // Amount and price precisions are read from the currency row. With no currency the three
      // currency values are never set.
      param.setAmtprecision(currency.getInt("amtprecision"));
      param.setPricePrecision(currency.getInt("priceprecision"));
    }

    param.setPeriodIds(this.getDynValues(dataEntity, "fperiod"));

    param.setManuOrgIds(getDynValues(dataEntity, "fmanuorg"));
    param.setCostCenterIds(getDynValues(dataEntity, "fcostcenter"));
    param.setCostObjectIds(getDynValues(dataEntity, "fcostobject"));
    param.setBizStatus(dataEntity.getString("bizstatus"));
    param.setMaterialgrpstd(getDynId(dataEntity, "materialgrpstd"));
    param.setMatGroupIds(getDynValues(dataEntity, "fmulmaterialgroup"));
    param.setMulgroupmaterial(getDynValues(dataEntity, "fmulgroupmaterial"));
    // Both display switches are passed on so that the query side sees the same modes that
    // afterCreateColumn uses to hide columns.
    param.setIsshowdetail(dataEntity.getBoolean("isshowdetail"));
    param.setShowgroup(dataEntity.getBoolean("showgroup"));
    param.setProfitCenterId(getDynId(dataEntity, "profitcenter"));
    return param;
  }

  private List<Long> getDynValues(DynamicObject dataEntity, String key) {
    // Returns null when the collection is null, and an empty list when nothing is selected.
    // Callers of the param must handle both.
    DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
    if (objDyns == null) {
      return null;
    }
    return objDyns.stream().map(t -> {
      // Multi-select rows hold the picked record under fbasedataid, so the id is read one level
      // down.
      return t.getDynamicObject("fbasedataid").getLong("id");
    }).collect(Collectors.toList());
  }

  private Long getDynId(DynamicObject dataEntity, String key) {
    DynamicObject objDyn = dataEntity.getDynamicObject(key);
    // A null result means the field is empty. Zero is not used for that.
    if (objDyn == null) {
      return null;
    }
    return objDyn.getLong("id");
  }

  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    // A logging failure is caught and written to the log, so it does not affect the finished
    // query.
    try {
      String id = this.getView().getEntityId();
      // Each text comes from a resource key and is then passed through loadResFormat with a second
      // key.
      String opName = ResManager.loadResFormat(ResManager.loadKDString("查询","CalcAllItemRptPlugin_5","macc-sca-report"),"CalcDetailItemFormPlugin_10","macc-sca-report");
      String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功","CalcAllItemRptPlugin_6","macc-sca-report"),"CalcDetailItemFormPlugin_11","macc-sca-form");
      // 添加日志
      WriteLogUtils.writeLog(logService, RequestContext.get(),
          opName, opDescription, id, getModel());
    } catch (Exception ex) {
      logger.error("查询失败", ex);
    }
  }
  
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    FormShowParameter fsp = this.getView().getFormShowParameter();
    // The hpParam value is a JSON form of CalcAllItemRptParam. Because this runs before
    // afterBindData, initOrg finds the organisation already set and keeps it.
    String openParamStr = (String)fsp.getCustomParam("hpParam");
    if(!CadEmptyUtils.isEmpty(openParamStr)) {
      CalcAllItemRptParam param = SerializationUtils.fromJsonString(openParamStr, CalcAllItemRptParam.class);
      // Ids are written straight into the model. Display switches, profit centre and precisions
      // carried in the param are not restored here.
      this.getModel().setValue("org", param.getOrgId());
      this.getModel().setValue("costaccount", param.getCostAccountId());
      this.getModel().setValue("currency", param.getCurrencyId());
      this.getModel().setValue("fperiod", param.getPeriodIds());
      this.getModel().setValue("fmanuorg", param.getManuOrgIds());
      this.getModel().setValue("fcostcenter", param.getCostCenterIds());
      this.getModel().setValue("fcostobject", param.getCostObjectIds());
      this.getModel().setValue("bizstatus", param.getBizStatus());
      this.getModel().setValue("materialgrpstd", param.getMaterialgrpstd());
      this.getModel().setValue("fmulmaterialgroup", param.getMatGroupIds());
      this.getModel().setValue("fmulgroupmaterial", param.getMulgroupmaterial());
    }
  }

  // 隐藏不需要显示的列。
  @Override
  public void afterCreateColumn(CreateColumnEvent e) {
    super.afterCreateColumn(e);
    List<AbstractReportColumn> cols = e.getColumns();
    Iterator<AbstractReportColumn> it = cols.iterator();
    // Standard quantity is hidden, not removed, inside column groups when detail is off.
    List<String> groupHideFields = Collections.singletonList("stdqty");
    // These detail columns are removed from the top level when detail display is off.
    List<String> hideDetailFields = Arrays.asList("material", "materialnum", "materialname", "modelnum", "unit",
        "matversion", "auxpty", "resource", "resourcenum", "resourcename", "costlevel", "diffqty", "diffamount");
    boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");
    boolean isShowGroup = this.getModel().getDataEntity().getBoolean("showgroup");

    // Columns are removed through the iterator to avoid a ConcurrentModificationException. The key
    // sets checked below do not overlap, so each column is removed at most once. A second remove
    // for the same element would throw IllegalStateException.
    while (it.hasNext()) {
      // 列分两种，一个一个单列，或者由多个列组成一个列组，处理时，需要将两种都要处理。
      Object column = it.next();
      if (column instanceof ReportColumn) {
        ReportColumn reportColumn = (ReportColumn) column;
        String fieldKey = reportColumn.getFieldKey();
        // 显示明细（是）：移除差异列
        if (isShowDetail) {
          if ("diff".equals(fieldKey)) {
            it.remove();
          }
        }
        // 显示明细（否）：单列，移除物料、资源等明细列。
        if (!isShowDetail) {
          if (hideDetailFields.contains(fieldKey)) {
            it.remove();
          }
        }
        // 单列：显示模式（否）且分类（否）：隐藏物料分类、物料分类名称、物料分类编码
        if (!isShowGroup && !isShowDetail) {
          if ("materialgroup".equals(fieldKey) || "materialgroupname".equals(fieldKey)
              || "materialgroupnumber".equals(fieldKey)) {
            it.remove();
          }
        }

      } else if (column instanceof ReportColumnGroup) {
        // 处理要隐藏的列组里面的单列。
        ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;
        // Group children are hidden or renamed in place and never removed, so the group keeps its
        // full set of children.
        List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
        for (int index = 0; index < reportColumns.size(); index++) {
          Object childColumn = reportColumns.get(index);
          if (childColumn instanceof ReportColumn) {
            ReportColumn col = (ReportColumn) childColumn;
            String key = col.getFieldKey();
            // 显示明细（否）：隐藏标准用量
            if (!isShowDetail) {
              if (groupHideFields.contains(key)) {
                col.setHide(Boolean.TRUE);
              }
            }
            if (isShowDetail) {
              // In detail mode the total quantity column is relabelled with the actual-usage
              // caption.
              if ("totalqty".equals(col.getFieldKey())) {
                col.setCaption(new LocaleString(
                    ResManager.loadKDString("实际用量", "CalcAllItemRptPlugin_7", "macc-sca-report")));
              }
            }
          }
        }
      }
    }
    // Refreshes the report list so the changed columns are shown.
    getView().updateView("reportlistap");
  }

  private void configManuOrg() {
    DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
    if (org == null) {
      // With no organisation the factory field is hidden but its value is not cleared here.
      this.getView().setVisible(Boolean.FALSE, new String[] { "fmanuorg" });
    } else {
      // Factories are shown only for organisations that run more than one factory. Either way the
      // old selection is cleared, since it belonged to the previous organisation.
      boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
      if (!enableMul) {
        this.getView().setVisible(Boolean.FALSE, new String[] { "fmanuorg" });
        this.getModel().setValue("fmanuorg", null);
      } else {
        this.getView().setVisible(Boolean.TRUE, new String[] { "fmanuorg" });
        this.getModel().setValue("fmanuorg", null);
      }
    }
    // Profit centre is cleared on every organisation change, because its choices depend on the
    // organisation's settings.
    this.getModel().setValue("profitcenter", null);
  }

  private void setCostAccount(Object org) {
    if (org == null) {
      return;
    }
    // Finds the organisation's main cost account for this app. Both null and 0 count as having
    // none.
    Long mainBookId = OrgHelper.getCostAccountByOrg(((DynamicObject) org).getLong("id"),
        this.getView().getFormShowParameter().getAppId());
    if (mainBookId == null || mainBookId == 0) {
      // With no account the period is cleared too, because periods are chosen per organisation and
      // account.
      this.getModel().setValue("costaccount", null);
      this.getModel().setValue("fperiod", null);
      this.getView().updateView("fperiod");
    } else {
      this.getModel().setValue("costaccount", mainBookId);
    }
    this.getView().updateView("costaccount");
    // The account is read back from the model so that setCurrencyAndPeriod gets the loaded object,
    // not the bare id that was set.
    DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
    if (costAccount != null) {
      // 设置币别，期间
      setCurrencyAndPeriod(costAccount);
    }
  }

  private void setCurrencyAndPeriod(Object costAccount) {
    if (costAccount == null) {
      return;
    }
    DynamicObject calpolicy = ((DynamicObject) costAccount).getDynamicObject("calpolicy");
    // Currency comes from the account's calculation policy. A missing policy is queried as id 0,
    // and when no row is found the currency is left unchanged.
    DynamicObject policyRow = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", 
        new QFilter[] { new QFilter("id", "=", calpolicy == null ? 0L : calpolicy.getPkValue())});
    if (policyRow != null) {
      this.getModel().setValue("currency", policyRow.get("currency"));
      this.getView().updateView("currency");
    }
    // fperiod
    setPeriod();
  }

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
    // Reads the current period from the system control row for this organisation and account.
    DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[] {qfOrg, qfCostAccount });
    if(res != null) {
      Long currentperiod = res.getLong("currentperiod");
      // The single current period becomes the only value of the multi-select period field. With no
      // control row the period is left as it was.
      this.getModel().setValue("fperiod", new Object[] {currentperiod});
      this.getView().updateView("fperiod");
    }
  }

  /**
   * 获取单据实体标识
   */
  protected String getBillEntityId() {
    // The name of the form's data entity type. It serves as the entity id in the permission
    // lookups for organisations, factories and cost centres.
    return this.getView().getModel().getDataEntityType().getName();
  }
}
