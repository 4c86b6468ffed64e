/*
 * Drives the filter panel of a production execution cost report: it narrows each lookup list to
 * the chosen accounting org, cost account, production org and materials, and fills default values
 * before the form binds. Field changes cascade through propertyChanged; for example, changing the
 * org clears the dependent fields and picks a default cost account, and the cost account decides
 * the currency and whether the process-split option is shown. Before a query runs, verifyQuery
 * checks the required fields and turns the panel into a ProExecutionCostAnalParam, stored in the
 * query's custom parameters under that class's name. Most lookups and the order-number picker need
 * the org chosen first, and a click on a bill-number link opens the WIP accumulation report.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;

/**
 * 生产执行成本分析表
 */
public class ProExecutionCostAnalRptPlugin extends AbstractReportFormPlugin
    implements BeforeF7SelectListener, HyperLinkClickListener {

  /**
   * Used only by afterQuery to write a log entry after each successful query.
   */
  private ILogService logService = ServiceFactory.getService(ILogService.class);
  private static String[] CLEAR_STR_MAT = {"costobjectnumber", "costobject", "bizstatus", "srcbillnumber", "srcbillrow", "tracknumber"};

  /**
   * Returns the form's entity type name; the org, permission and cost-center helpers receive it so
   * that their results are scoped to this report form.
   */
  protected String getBillEntityId() {
    return getView().getModel().getDataEntityType().getName();
  }
  /**
   * Registers click listeners on two fields, which are handled in click(), and F7 listeners on six
   * lookup fields, which are handled in beforeF7Select. The report grid gets a hyperlink listener
   * for bill-number links.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    //单据类型
    ComboEdit srcBillTypeControl = this.getControl("srcbilltype");
    // Clicks on the bill-type combo also reach click(), where only the missing-org and
    // missing-type tips can apply to them.
    srcBillTypeControl.addClickListener(this);
    //生产订单编号
    TextEdit numberText = getView().getControl("probillno");
    numberText.addClickListener(this);
    //核算组织
    BasedataEdit orgInput = this.getControl("org");
    orgInput.addBeforeF7SelectListener(this);
    //生产组织
    BasedataEdit manuOrg = this.getControl("manuorg");
    manuOrg.addBeforeF7SelectListener(this);
    //成本账簿
    BasedataEdit costAccount = this.getControl("costaccount");
    costAccount.addBeforeF7SelectListener(this);
    // 过滤成本中心
    BasedataEdit costCenter = this.getView().getControl("qcostcenter");
    costCenter.addBeforeF7SelectListener(this);
    // 物料
    MulBasedataEdit mulMaterial = this.getControl("mulmaterial");
    mulMaterial.addBeforeF7SelectListener(this);
    //配置规格型号
    MulBasedataEdit configuredCodeEdit = this.getControl("mulconfiguredcode");
    configuredCodeEdit.addBeforeF7SelectListener(this);

    ReportList control = this.getView().getControl("reportlistap");
    control.addHyperClickListener(this);
  }

  // 超链接点击
  @Override
  public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    // Delegates to a protected method, so a subclass may change what a link opens without touching
    // listener wiring.
    hyperLinkBillNoClick(hyperLinkClickEvent);
  }

  /**
   * Each case adds QFilters to the lookup list's filter parameter before the list opens. Cases
   * that depend on the accounting org cancel the lookup and show a tip when the org is empty. The
   * configured-code case does not need the org and depends only on the selected materials.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String name = beforeF7SelectEvent.getProperty().getName();
    DynamicObject org = this.getModel().getDataEntity()
        .getDynamicObject("org");
    ListShowParameter param = (ListShowParameter) beforeF7SelectEvent
        .getFormShowParameter();
    switch (name) {
      // 过滤有权限的核算组织
      case "org":
        // Orgs the current user may account for in this form and app; the same list decides the
        // default org in setOrg.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
            this.getView().getFormShowParameter().getAppId());
        ListFilterParameter filterParameter = param.getListFilterParameter();
        filterParameter.getQFilters().add(new QFilter("id", "in", orgIds));
        break;
      case "manuorg":
        if (org == null) {
          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
              "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        // Production orgs are limited to those linked to the chosen accounting org for which the
        // user has permission.
        List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "in",
            ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(),
                this.getView().getFormShowParameter().getAppId())));
        break;
      case "qcostcenter":
        if (org == null) {
          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
              "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        DynamicObject costaccount = this.getModel().getDataEntity()
            .getDynamicObject("costaccount");
        if (costaccount == null){
          this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。",
                  "ProExecutionCostAnalRptPlugin_8", "macc-sca-report", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        // Evaluated before the branches but only used when the cost account is not an
        // elimination-price account.
        boolean multiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        List<QFilter> costCenterQFilters = param.getListFilterParameter().getQFilters();
        // Branch priority: an elimination-price cost account wins first, then a multi-factory org,
        // and otherwise the default cost-center filter for the org. The orgduty filter below is
        // added in all three branches.
        if (costaccount != null && GroupCostHelper.isEliminPrice(costaccount.getLong("id"))){
          //是集团成本组织则只取成本账簿下属成本中心
          QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costaccount.getLong("id"), this.getView().getFormShowParameter().getAppId(), getBillEntityId());
          costCenterQFilters.add(grpFilter);
        }else if (multiFactory){
          DynamicObject manuorg = this.getModel().getDataEntity()
            .getDynamicObject("manuorg");
          // A multi-factory org needs a production org, because its cost centers come from the
          // org-to-production-org mapping entity.
          if (CadEmptyUtils.isEmpty(manuorg)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择生产组织。",
                    "ProExecutionCostAnalRptPlugin_7", "macc-sca-report", new Object[0]));
            beforeF7SelectEvent.setCancel(true);
            return;
          }
          //当前核算组织的生产组织
          QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
          //当前选择的生产组织
          QFilter manuorgFilter = new QFilter("manuorg", "=", manuorg.getLong("id"));
          //当前核算组织当前生产组织下的成本中心
          DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter.id",
                  new QFilter[]{orgFilter, manuorgFilter});

          // Collects the distinct cost-center ids from every mapping row that matches both the org
          // and the production org.
          Set<Long> costCenterIds = dynamicObjectCollection.stream().map(d -> d.getLong("entryentity.costcenter.id")).collect(Collectors.toSet());
          costCenterQFilters.add(new QFilter("id", "in", costCenterIds));
        }else {
          QFilter costCenterFilter = CostCenterHelper.getCostCenterFilter(org.getLong("id"), null,this.getView().getFormShowParameter().getAppId(),getBillEntityId());
          costCenterQFilters.add(costCenterFilter);
        }
        QFilter showOrgDutyFilter = new QFilter("orgduty", "=", 4L);//过滤生产中心
        costCenterQFilters.add(showOrgDutyFilter);
        break;
      case "costaccount":
        if (org == null) {
          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
              "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        List<QFilter> costAccountQFilters = param.getListFilterParameter().getQFilters();
        Long acctOrgId = org.getLong("id");
        // Cost accounts are limited to those the helper reports as enabled for this accounting org
        // and app.
        costAccountQFilters.add(StartCostHelper.getEnabledCostAccountIdsFilter(acctOrgId,
            this.getView().getFormShowParameter().getAppId()));
        break;

      case "mulmaterial":
        if (org == null) {
          this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
              "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
          beforeF7SelectEvent.setCancel(true);
          return;
        }
        // A one-element set holding the accounting org id, copied into a list for the material
        // base-data filter helper.
        Set<Long> orgSet = new HashSet(16);
        orgSet.add(org.getLong("id"));
        List<QFilter> materialQFilters = param.getListFilterParameter().getQFilters();
        materialQFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
        break;

      case "mulconfiguredcode":
        // Collects the master ids of the materials already picked in the multi-select field. If no
        // material is picked, no filter is added and the configured-code list is not restricted.
        DynamicObjectCollection materials = this.getModel().getDataEntity()
            .getDynamicObjectCollection("mulmaterial");
        Set<Long> matIds = new HashSet(16);
        for (DynamicObject material : materials) {
          DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
          matIds.add(matObj.getLong("masterid"));
        }
        if (!CadEmptyUtils.isEmpty(matIds)) {
          List<Object> configCodeIds = ConfigTrackHelper
              .getConfigCodeIdsByMaterial(matIds);
          List<QFilter> configCodeQFilters = param.getListFilterParameter().getQFilters();
          configCodeQFilters.add(new QFilter("id", "in", configCodeIds));
        }
        break;
    }

  }

  /**
   * Opens the production-order picker when the order-number field is clicked. The picker lists
   * only orders that have cost objects under the chosen org and, when they are set, the chosen
   * cost center and production org.
   */
  @Override
  public void click(EventObject evt) {
    Control source = (Control) evt.getSource();
    String fieldKey = source.getKey();
    DynamicObject org = this.getModel().getDataEntity()
        .getDynamicObject("org");
    DynamicObject manuOrg = this.getModel().getDataEntity()
        .getDynamicObject("manuorg");
    DynamicObject costCenter = this.getModel().getDataEntity()
        .getDynamicObject("qcostcenter");
    if (org == null) {
      this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。",
          "ProExecutionCostAnalRptPlugin_0", "macc-sca-report", new Object[0]));
      return;
    }
    String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
    if(CadEmptyUtils.isEmpty(srcBillType)){
      this.getView().showTipNotification(ResManager.loadKDString("请选择工单类型。","ProExecutionCostAnalRptPlugin_9","macc-aca-report",new Object[]{}));
      return;
    }
    // Bill type codes map to order entities: PB to pom_mftorder, WPB to om_mftorder, PPB to
    // prop_mftorder. Any other code leaves the entity name empty.
    String proBillEntity = "";
    if ("PB".equals(srcBillType)){
      proBillEntity = "pom_mftorder";
    } else if ("WPB".equals(srcBillType)){
      proBillEntity = "om_mftorder";
    } else if ("PPB".equals(srcBillType)){
      proBillEntity = "prop_mftorder";
    }
    if ("probillno".equals(fieldKey)) {
      QFilter orgqf = new QFilter("org", "=", org.getLong("id"));
      // Only WPB (om_mftorder) sets the isoutsource filter to true; PB and PPB set it to false.
      boolean isOutSourceValue = "om_mftorder".equals(proBillEntity);
      orgqf.and("isoutsource", "=", isOutSourceValue);
      if (!CadEmptyUtils.isEmpty(costCenter)) {
        orgqf.and("costcenter", "=",costCenter.getLong("id"));
      }
      if (!CadEmptyUtils.isEmpty(manuOrg)) {
        orgqf.and("manuorg", "=", manuOrg.getLong("id"));
      }
      // Reads the probill id of every matching cost object. The DataSet is iterated once and then
      // closed.
      DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo",
          "cad_costobject", "probill", orgqf.toArray(), null);
      Set<Long> probills = new HashSet(16);
      rows.forEach(s -> probills.add(s.getLong("probill")));
      rows.close();
      // The collected probill ids are matched against the order's tree entry ids, not its header
      // id.
      QFilter probillFilter = new QFilter("treeentryentity.id", "in", probills);
      ListShowParameter listShowParameter = ShowFormHelper
          .createShowListForm(proBillEntity, true, 0);
      // The action id must match the one checked in closedCallBack, where the picked rows are
      // turned into bill numbers.
      listShowParameter.setCloseCallBack(new CloseCallBack(this, "probillno"));
      List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
      // Only orders whose billstatus is C are offered.
      filters.add(new QFilter("billstatus", "=", "C"));
      filters.add(probillFilter);
      this.getView().showForm(listShowParameter);
    }
  }

  /**
   * Turns the rows picked in the order list into a ';'-joined string of bill numbers. The entity
   * is derived again from srcbilltype and must match the one click() opened. Each row is loaded on
   * its own; for example, rows with numbers A, B and C give "A;B;C" with no trailing separator.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    if ("probillno".equals(e.getActionId())){
      String srcBillType = this.getModel().getDataEntity().getString("srcbilltype");
      String proBillEntity = "";
      if ("PB".equals(srcBillType)){
        proBillEntity = "pom_mftorder";
      } else if ("WPB".equals(srcBillType)){
        proBillEntity = "om_mftorder";
      } else if ("PPB".equals(srcBillType)){
        proBillEntity = "prop_mftorder";
      }
      StringBuffer billNos = new StringBuffer();
      if (e.getReturnData() != null
          && e.getReturnData() instanceof ListSelectedRowCollection) {
        ListSelectedRowCollection col = (ListSelectedRowCollection) e
            .getReturnData();
        int rowIndex = 0;
        for (ListSelectedRow row : col) {
          DynamicObject proBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), proBillEntity,
              "billno");
          billNos.append(proBill.getString("billno"));
          // The separator is skipped after the last row, so a single pick gives just that number.
          if (rowIndex + 1 < col.size()) {
            billNos.append(";");
          }
          rowIndex++;
        }
        // The joined string is the same format that propertyChanged and buildQueryParam split on
        // ';'.
        getModel().setValue("probillno", billNos);
      }
    }
  }

  /**
   * When the report is opened with a JSON "param" custom parameter, each filter field is copied
   * from it and refreshed, and the search runs at once. Missing keys fall back to today's date for
   * both dates, ALL for qbizstatus, true for showstandardcost and false for the other three flags.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    FormShowParameter fsp = this.getView().getFormShowParameter();
    String paramStr = (String) fsp.getCustomParam("param");
    if (!CadEmptyUtils.isEmpty(paramStr)) {
      Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
          .fromJsonString(paramStr,
              Map.class);
      getModel().setValue("org", paramMap.get("org"));
      getModel().setValue("manuorg", paramMap.get("manuorg"));
      getModel().setValue("costaccount", paramMap.get("costaccount"));
      getModel().setValue("probillno", paramMap.get("probillno"));
      getModel().setValue("currency",paramMap.get("currency"));
      getModel().setValue("startdate",paramMap.getOrDefault("startdate",new Date()));
      getModel().setValue("enddate",paramMap.getOrDefault("enddate",new Date()));
      getModel().setValue("qbizstatus",paramMap.getOrDefault("qbizstatus","ALL"));
      getModel().setValue("showstandardcost",paramMap.getOrDefault("showstandardcost",true));
      getModel().setValue("showsum",paramMap.getOrDefault("showsum",false));
      getModel().setValue("showplancost",paramMap.getOrDefault("showplancost",false));
      getModel().setValue("showbulk",paramMap.getOrDefault("showbulk",false));
      this.getView().updateView("org");
      this.getView().updateView("manuorg");
      this.getView().updateView("costaccount");
      this.getView().updateView("currency");
      this.getView().updateView("startdate");
      this.getView().updateView("enddate");
      this.getView().updateView("qbizstatus");
      this.getView().updateView("showstandardcost");
      this.getView().updateView("probillno");
      this.getView().updateView("showsum");
      this.getView().updateView("showplancost");
      this.getView().updateView("showbulk");
      // Searching goes through verifyQuery, so the copied values must include every required field
      // or the search stops with a tip.
      ReportFilter filter = this.getControl("reportfilterap");
      filter.search();
    }
  }

  /**
   * For the srcbillnumber column, builds a filter for the WIP accumulation report from the panel's
   * org, cost account and currency plus the row's bill number. For any other column, formId stays
   * empty and no filter items are added before showForm is called.
   */
  protected void hyperLinkBillNoClick(HyperLinkClickEvent evt) {
    String fieldName = evt.getFieldName();
    //当前行数据
    DynamicObject row = evt.getRowData();
    // 核算组织
    DynamicObject org = (DynamicObject) getModel().getValue("org");
    // 成本账簿
    DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
    // 本位币
    DynamicObject currency = (DynamicObject) getModel().getValue("currency");

    String formId = "";
    // 查询参数
    ReportQueryParam queryParam = new ReportQueryParam();
    // Filter items are added to the FilterInfo owned by queryParam, so they travel with it into
    // the opened report.
    FilterInfo filterInfo = queryParam.getFilter();
    //生产订单编号
    if ("srcbillnumber".equals(fieldName)) {
      formId = "sca_wipaccumamtrpt";
      // 核算组织
      filterInfo.addFilterItem("org",org.getLong("id"),"=");
      // 成本账簿
      filterInfo.addFilterItem("costaccount",costAccount.getLong("id"),"=");
      // 本位币
      filterInfo.addFilterItem("currency",currency.getLong("id"),"=");
      // 业务类型
      filterInfo.addFilterItem("bustype","ALL","=");
      // 当前期间
      DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
      if(curPeriod != null){
        filterInfo.addFilterItem("period",curPeriod.getLong("id"),"=");
      }
      // 单据编号
      filterInfo.addFilterItem("probillno",row.getString("srcbillnumber"),"=");
    }

    ReportShowParameter showParameter = new ReportShowParameter();
    showParameter.setFormId(formId);
    // The target report opens in a new main tab with its right flag set to true.
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setQueryParam(queryParam);
    showParameter.setHasRight(true);
    this.getView().showForm(showParameter);
  }

  /**
   * Cascades changes between filter fields. Org and cost account changes re-derive their
   * dependents. Choosing order numbers fills the material, configured-code and track-number
   * selections, and showsum and showprocess switch each other off.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propertyName = e.getProperty().getName();
    DynamicObject org = (DynamicObject) this.getModel()
        .getValue("org");
    switch(propertyName) {
      // setOther empties the cost account among other fields, and setCostAccount then sets the
      // org's default account. setManuorg only toggles the production org's visibility before the
      // field is cleared.
      case "org":
        setOther();
        setCostAccount();
        setManuorg();
        this.getModel().setValue("manuorg",null);
        break;
      case "costaccount":
        this.setCurrency();
        this.showProcess();
        break;
      case "srcbilltype":
        // A new bill type makes the chosen order numbers meaningless, so they are cleared.
        this.getModel().setValue("probillno",null);
        break;
      // Splits the numbers on ';', so "MO1;MO2" becomes two values. It then reads the material,
      // configuration and track number of every cost object with those source bill numbers under
      // the org.
      case "probillno":
        if (org == null) {
          return;
        }
        Object propBillNo = this.getModel().getValue("probillno");
        if (propBillNo != null) {
          String[] split = String.valueOf(propBillNo).split(";");
          QFilter qFilter = new QFilter("org", "=", org.getLong("id"));
          //选择单据编号时，根据编号过滤
          qFilter.and("srcbillnumber", "in", Arrays.asList(split));
          //查询工单编号所有的物料，配置，追踪号
          DataSet rows = QueryServiceHelper.queryDataSet("getCostObjectInfo", "cad_costobject",
              "material,configuredcode,tracknumber", qFilter.toArray(), null);
          // Hash sets drop duplicate ids coming from several cost objects that share a material or
          // configuration.
          Set<Long> materialIds = new HashSet(16);
          Set<Long> configuredCodeIds = new HashSet(16);
          Set<Long> trackNumberIds = new HashSet(16);

          rows.forEach(s -> {
            materialIds.add(s.getLong("material"));
            configuredCodeIds.add(s.getLong("configuredcode"));
            trackNumberIds.add(s.getLong("tracknumber"));
          });
          rows.close();
          // 物料
          DynamicObjectCollection mulmaterial = this.getModel().getDataEntity()
              .getDynamicObjectCollection("mulmaterial");
          DynamicObjectCollection mulconfiguredcode = this.getModel().getDataEntity()
              .getDynamicObjectCollection("mulconfiguredcode");
          DynamicObjectCollection multracknumber = this.getModel().getDataEntity()
              .getDynamicObjectCollection("multracknumber");
          //查询的编号的结合与界面上已选择的结合合并并去重为一个结合
          mulmaterial.forEach(s -> materialIds.add(s.getDynamicObject("fbasedataid").getLong("id")));
          mulconfiguredcode.forEach(s -> configuredCodeIds.add(s.getDynamicObject("fbasedataid").getLong("id")));
          multracknumber.forEach(s -> trackNumberIds.add(s.getDynamicObject("fbasedataid").getLong("id")));
          //赋值至字段
          getModel().setValue("mulmaterial", materialIds.toArray());
          getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
          getModel().setValue("multracknumber", trackNumberIds.toArray());

        }
        break;
      case "showkeycols":
        this.setShowKeyCols();
        break;
      case "showsum":
        //不可与拆分标识联动
        boolean showsum = this.getModel().getDataEntity().getBoolean("showsum");
        // Only switching showsum on clears showprocess; switching it off leaves showprocess as it
        // is.
        if (showsum){
          this.getModel().setValue("showprocess",false);
        }
        break;
      case "showprocess":
        //不可与汇总标识联动
        boolean showprocess = this.getModel().getDataEntity().getBoolean("showprocess");
        // Mirror of the showsum rule: turning showprocess on clears showsum.
        if (showprocess){
          this.getModel().setValue("showsum",false);
        }
        break;
    }
  }

  /**
   * 设置显示字段
   */
  private void setShowKeyCols(){
    String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
    Set<String> selectSet = this.getSelectKeyHashSet(selectKeyVal);
    //字段必有项目，目标成本对象，单据号和单据行 （否则单据号无法穿透）
    if (!selectSet.contains("product") || !selectSet.contains("costobject") || !selectSet.contains("srcbillnumber") || !selectSet.contains("srcbillrow")){
      selectSet.add("product");
      selectSet.add("costobject");
      selectSet.add("srcbillnumber");
      selectSet.add("srcbillrow");
      //将字段回显
      this.setShowCol(selectSet);
    }
  }

  /**
   * 设置字段
   */
  private void setShowCol(Set<String> selectSet){
    StringBuilder sb = new StringBuilder();
    for (String field : selectSet) {
      sb.append(field).append(",");
    }
    this.getModel().setValue("showkeycols",sb.toString());
    this.getView().updateView("showkeycols");
  }

  /**
   * Shows the process-split option only when the cost account has process costing enabled.
   * Otherwise the option is forced to false before it is hidden, so buildQueryParam never reads a
   * hidden true value.
   */
  private void showProcess(){
    DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
    //是否显示拆分工序
    boolean showProcess = false;
    if (costAccountObj != null){
      showProcess = ProcessCostHelper.isEnableProcessCost((Long)costAccountObj.getPkValue());
    }
    if (showProcess){
      this.getView().setVisible(true,new String[]{"showprocess"});
    }else {
      this.getModel().setValue("showprocess",false);
      this.getView().setVisible(false,new String[]{"showprocess"});
    }
  }

  /**
   * Fills defaults before the first bind: the org from the login org, and the cost account and
   * currency only when no cost account is set yet. It also sets the production org's visibility
   * and the dates, then the required columns, the process option and the business status field's
   * visibility for the current app.
   */
  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    //核算组织
    setOrg();
    //成本账簿
    DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
    if (costAccount == null){
      setCostAccount();
      //本位币
      this.setCurrency();
    }

    setManuorg();
    FormShowParameter fsp = this.getView().getFormShowParameter();
    String paramStr = (String) fsp.getCustomParam("param");
    // With a launch param, the dates come from it here and are set again in afterBindData. Without
    // one, only empty dates are set to the current system date.
    if (!CadEmptyUtils.isEmpty(paramStr)) {
      Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils
              .fromJsonString(paramStr,
                      Map.class);
      getModel().setValue("startdate",paramMap.getOrDefault("startdate",new Date()));
      getModel().setValue("enddate",paramMap.getOrDefault("enddate",new Date()));

    }else{
      //开始结束日期
      Date date = DateUtils.getCurrentSystemDate();
      if (getModel().getValue("startdate") == null){
        getModel().setValue("startdate",date);
      }
      if (getModel().getValue("enddate") == null){
        getModel().setValue("enddate",date);
      }
    }

    //设置显示字段
    this.setShowKeyCols();
    //设置是否显示拆分工序
    this.showProcess();
    setVisiable(this.getView().getFormShowParameter().getAppId());
  }

  /**
   * In the aca app, qbizstatus is set to a single space and hidden; in every other app it is
   * shown.
   */
  private void setVisiable(String appNum) {
    if("aca".equals(appNum)){
      this.getModel().setValue("qbizstatus"," ");
      this.getView().setVisible(Boolean.FALSE, new String[]{"qbizstatus"});
    }else {
      this.getView().setVisible(Boolean.TRUE, new String[]{"qbizstatus"});
    }
  }

  /**
   * Export is cancelled with an error when the user lacks the report's export permission for the
   * selected org. With no org selected, no permission check is made.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate source = (FormOperate) args.getSource();
    String operateKey = source.getOperateKey();
    DynamicObject org = (DynamicObject) this.getModel()
        .getValue("org");
    if (org == null) {
      return;
    }
    if ("exportexcel".equals(operateKey)) {
      if (!PermItemCheckHelper.isPerm("sca_proexecostanalrpt", "4730fc9f000004ae", this.getView().getFormShowParameter().getAppId(), org.getLong("id"))) {
        this.getView().showErrorNotification(ResManager.loadKDString("无“生产执行成本分析表”的“导出”权限，请联系管理员。", "ProExecutionCostAnalRptPlugin_6", "macc-sca-report", new Object[0]));
        args.setCancel(true);
        return;
      }
    }
  }

  /**
   * Blocks the query when a required field is empty. A production org becomes required when the
   * org has multiple factories. When every required field is filled, it builds the query parameter
   * and puts it into the custom parameters under ProExecutionCostAnalParam's class name.
   */
  @Override
  public boolean verifyQuery(final ReportQueryParam queryParam) {
    super.verifyQuery(queryParam);
    // 核算组织、成本账簿、币别、日期范围为必填项
    List<String> pros = Lists
        .newArrayList("org", "costaccount", "currency", "startdate", "enddate");
    DynamicObject org = (DynamicObject) this.getModel()
        .getValue("org");
    if (org != null) {
      boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
      if (enableMulFactory) {
        pros.add("manuorg");   //启用多工厂，生产组织是必填的
      }
    }
    boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
    if (!isPass) {
      this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。",
          "ProExecutionCostAnalRptPlugin_2", "macc-sca-report", new Object[0]));
      return false;
    }

    // buildQueryParam reads org, cost account, currency and, for multi-factory orgs, the
    // production org without null checks, and relies on the required-field check above.
    ProExecutionCostAnalParam queryPram = buildQueryParam(getModel().getDataEntity());
    this.getQueryParam().getCustomParam()
        .put(ProExecutionCostAnalParam.class.getName(), queryPram);
    return true;
  }

  /**
   * Adds nothing to the base row processing.
   */
  @Override
  public void processRowData(String gridPK, DynamicObjectCollection rowData,
      ReportQueryParam queryParam) {
    super.processRowData(gridPK, rowData, queryParam);
  }

  /**
   * Runs when the org changes. Besides clearing org-dependent fields, it resets both dates to
   * today, hides standard cost and shows plan cost. mulconfiguredcode and multracknumber are not
   * cleared here.
   */
  private void setOther() {
    //成本中心
    this.getModel().setValue("qcostcenter",null);
    this.getModel().setValue("costaccount",null);
    this.getModel().setValue("currency",null);
    this.getModel().setValue("manuorg",null);
    this.getModel().setValue("mulmaterial",null);
    //开始结束日期
    Date date = DateUtils.getCurrentSystemDate();
    this.getModel().setValue("startdate",date);
    this.getModel().setValue("enddate",date);
    //显示标准成本
    this.getModel().setValue("showstandardcost",false);
    this.getModel().setValue("showplancost",true);

  }

  /**
   * Copies the panel into the query parameter object. Optional filters are set only when present,
   * and the flags are copied from the model as they stand.
   */
  private ProExecutionCostAnalParam buildQueryParam(DynamicObject dataEntity) {
    ProExecutionCostAnalParam param = new ProExecutionCostAnalParam();
    // 核算组织
    DynamicObject org = dataEntity.getDynamicObject("org");
    param.setOrgId(org.getLong("id"));

    // 成本账簿
    DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
    param.setCostAccountId(costAccount.getLong("id"));

    // 本位币
    DynamicObject currency = dataEntity.getDynamicObject("currency");
    param.setCurrencyId(currency.getLong("id"));
    // The currency's amount precision is passed along so the query can round amounts to it.
    int amtPrecision = currency.getInt("amtprecision");
    param.setAmtPrecision(amtPrecision);
    boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
    if (enableMulFactory) {
      //启用了多工厂，生产组织是必填的
      DynamicObject manuorg = dataEntity.getDynamicObject("manuorg");
      param.setManuOrgId(manuorg.getLong("id"));
    }

    // 开始日期
    Date startDate = dataEntity.getDate("startdate");
    param.setStartDate(startDate);
    // 结束日期
    Date endDate = dataEntity.getDate("enddate");
    //日期时分秒处理
    Calendar c = Calendar.getInstance();
    c.setTime(endDate);
    c.add(Calendar.DAY_OF_YEAR, 1);
    endDate = c.getTime();
    param.setEndDate(endDate);
    // 成本中心
    DynamicObject costCenter = dataEntity.getDynamicObject("qcostcenter");
    if(costCenter != null){
      param.setCostCenterId(costCenter.getLong("id"));
    }

    // 生产订单编号
    String proBillNo = dataEntity.getString("probillno");
    if (!CadEmptyUtils.isEmpty(proBillNo)) {
      // 处理生产订单编号
      param.setProBillNumbers(
          new ArrayList<>(Arrays.asList(proBillNo.split(";"))));
    }

    // 物料
    DynamicObjectCollection mulMaterial = (DynamicObjectCollection) this.getModel()
            .getValue("mulmaterial");
    if(mulMaterial != null){
      param.setMaterialIds(mulMaterial.stream().map(material -> material.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
    }
    // 业务状态
    String bizStatus = (String)getModel().getValue("qbizstatus");
    // An empty status or ALL, compared without regard to case, means no business-status filter is
    // set.
    if (!CadEmptyUtils.isEmpty(bizStatus) && !"ALL".equalsIgnoreCase(bizStatus)){
      param.setBizStatus(bizStatus);
    }


    // 标准成本
    Boolean showStandardCost = (Boolean) this.getModel().getValue("showstandardcost");
    param.setShowStandardCost(showStandardCost);
    // 显示计划成本
    Boolean showPlanCost = (Boolean) this.getModel().getValue("showplancost");
    param.setShowPlanCost(showPlanCost);
    Boolean showBulk = (Boolean) this.getModel().getValue("showbulk");
    param.setShowBulk(showBulk);
    //是否汇总
    boolean showsum = dataEntity.getBoolean("showsum");
    param.setShowsum(showsum);
    //配置规格型号
    DynamicObjectCollection mulConfiguredCode = (DynamicObjectCollection) this.getModel()
            .getValue("mulconfiguredcode");
    if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
      List<Long> configuredCodeIds = mulConfiguredCode.stream()
              .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
              .collect(Collectors.toList());
      param.setConfiguredCodeIds(configuredCodeIds);
    }else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())){
      //物料不为空、配置规格型号为空时，逻辑规则：过滤出非配置视图的数据   赋值0时，query不选择配置规格型号这一列时，数据库sql查询where语句出现 and configuredcode in (0) 过滤出非配置数据
      param.setConfiguredCodeIds(Collections.singletonList(0L));
    }
    //追踪号
    DynamicObjectCollection mulTracknumber = (DynamicObjectCollection) this.getModel()
            .getValue("multracknumber");
    if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
      List<Long> trackNumberIds = mulTracknumber.stream()
              .map(obj -> obj.getDynamicObject("fbasedataid").getLong("id"))
              .collect(Collectors.toList());
      param.setTrackNumberIds(trackNumberIds);
    }else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())){
      // Same rule as for configured codes: when materials are chosen but no track numbers, a
      // single 0 id is passed.
      param.setTrackNumberIds(Collections.singletonList(0L));
    }
    //是否拆工序
    param.setShowProcess((Boolean)this.getModel().getValue("showprocess"));
    // The app id travels with the parameter so the query side can tell which app launched the
    // report.
    param.setAppNum(getView().getFormShowParameter().getAppId());
    return param;
  }

  @Override
  public void afterQuery(ReportQueryParam queryParam) {
    super.afterQuery(queryParam);
    String opType = ResManager.loadKDString("查询","ProExecutionCostAnalRptPlugin_3","macc-sca-report",new Object[0]);
    String checkType = ResManager.loadKDString("查询成功","ProExecutionCostAnalRptPlugin_5","macc-sca-report",new Object[0]);
    // Writes the query log with the localized operation and result texts for this report.
    WriteLogUtils.writeLog(logService, RequestContext.get(),opType,checkType,"sca_proexecostanalrpt",this.getModel());
    }

  /**
   * Removes from the common filter grid every column whose field path begins with one of the
   * hidden keys in filterGrid. For example, "baseunit.name" is dropped and "material.number" is
   * kept.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    FilterGrid filterGrid = this.getView().getControl("commonfs");
    List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
    List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
    String fieldName = null;
    for (Map<String, Object> info : filterColumns) {
      fieldName = (String) info.get("fieldName");
      if(filterGrid(fieldName)){
        cols.add(info);
      }
    }
    filterGrid.setFilterColumns(cols);
  }

  /**
   * Returns true to keep a column. Only the part of the field name before the first dot is
   * compared, so a top-level key hides all of its sub-fields.
   */
  private boolean filterGrid(String fieldName){
    String[] split = fieldName.split("\\.");
    Set<String> selectSet=new HashSet<>(10);
    selectSet.add("producttype");
    selectSet.add("baseunit");
    selectSet.add("mainproobj");
    selectSet.add("probill");
    selectSet.add("costobject");
    selectSet.add("unit");
    selectSet.add("matunit");
    //需要隐藏的
    return !selectSet.contains(split[0]);
  }

  /**
   * Splits a comma-joined key list into a set and drops empty entries, such as the leading one in
   * ",a". A null or empty string gives an empty set.
   */
  private Set<String> getSelectKeyHashSet(String selectKey){
    Set<String> selectSet=null;
    if (!StringUtils.isEmpty(selectKey)){
      selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
      selectSet.remove("");
    } else {
      selectSet=new HashSet<>(10);
    }
    return selectSet;
  }

  /**
   * The production org field is visible only when the selected org has multiple factories enabled,
   * and it is hidden when no org is chosen.
   */
  private void setManuorg() {
    Object org = this.getModel().getValue("org");
    if (!ObjectUtils.isEmpty(org)) {
      DynamicObject orgData = (DynamicObject)org;
      boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory((Long)orgData.getPkValue());
      this.getView().setVisible(enableMulFactory, new String[]{"manuorg"});
    } else {
      this.getView().setVisible(false, new String[]{"manuorg"});
    }

  }

  /**
   * Fills the org only while it is empty. The login org is used only when it passes the
   * org-function check and appears in the orgs the user may account for in this form.
   */
  private void setOrg() {
    if (getModel().getValue("org") == null){
      //登录组织
      Long orgId = RequestContext.get().getOrgId();
      //是否为核算组织
      boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId,"10");
      if (!isAccounting){
        return;
      }
      //核算组织
      List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
              this.getView().getFormShowParameter().getAppId());
      if (orgIds.contains(orgId)){
        getModel().setValue("org",orgId);
        this.getView().updateView("org");
      }

    }
  }
  private void setCostAccount() {
    Object org = getModel().getValue("org");
    if (org == null) {
      return;
    }
    // The helper returns 0 when the org has no default cost account; the field is then cleared.
    Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(
        ((DynamicObject) org).getLong("id"), this.getView().getFormShowParameter().getAppId());
    if (mainBookId != 0) {
      getModel().setValue("costaccount", mainBookId);
    } else {
      getModel().setValue("costaccount", null);
    }
    this.getView().updateView("costaccount");
  }
  /**
   * The currency is taken from the cost account through CurrencyHelper and is cleared when there
   * is no cost account.
   */
  private void setCurrency(){

    DynamicObject costAccountObj = (DynamicObject)this.getModel().getValue("costaccount");
    if (CadEmptyUtils.isEmpty(costAccountObj)){
      this.getModel().setValue("currency",null);
    }else {
      this.getModel().setValue("currency", CurrencyHelper.getCurrency(costAccountObj));
    }
  }
}
