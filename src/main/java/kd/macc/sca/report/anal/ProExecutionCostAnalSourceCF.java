/*
 * Narrows and shapes the data of a production execution cost analysis report. setupCtx must run
 * first, because it takes the shared ProExecutionCostAnalParam from the context and every later
 * step reads or writes that object. modifyBlocks replaces the filter of each cost object source
 * block with an id list. That list holds the cost objects that pass the parameter filters, plus
 * any cost objects whose mainproobj points at one of those that has a product group. The matching
 * cost object and production bill ids are stored back on the parameter. After grouping, a row
 * transform gets the same parameter, and buildShowColumn hides, renames and formats the columns.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProExecutionCostAnalSourceCF implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(ProExecutionCostAnalSourceCF.class);
    /**
     * Column keys hidden in every case, before any other column rule is checked.
     */
    private Set<String> HideProps = Sets.newHashSet("mainproobj","currency");
    /**
     * Hidden when plan cost is off; the two plan-versus-standard difference keys are also in
     * standardHideProps, so they are hidden if either plan or standard cost is off.
     */
    private Set<String> planHideProps = Sets.newHashSet("planqty","planamt","planamtdiff","planqtydiff","planstandardqtydiff","planstandardamtdiff");
    private Set<String> standardHideProps = Sets.newHashSet("standardqty","standardamt","standardamtdiff","standardqtydiff","planstandardqtydiff","planstandardamtdiff");
    /**
     * Quantity and amount column keys that get unit or currency formatting in buildShowColumn; a
     * key not listed in one of these keeps its default formatting.
     */
    private List<String> qtyProps = Lists.newArrayList("planqty","standardqty","actualqty","standardqtydiff","planqtydiff","planstandardqtydiff");
    private List<String> amtProps = Lists.newArrayList("planamt","planamtdiff","standardamt","standardamtdiff","actualamt","planstandardamtdiff");
    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        IReportDataHandle.super.setupCtx(ctx);
        logger.info("开始设置上下文");
        // Every later method dereferences this field, so none of them can run before setupCtx has
        // set it.
        this.proExecutionCostAnalParam = (ProExecutionCostAnalParam)ctx.getParam(ProExecutionCostAnalParam.class.getName());
        ctx.setShowBlockEntity(false);
        ctx.getShowKeyCols().add("product");
        ctx.getShowKeyCols().add("unit");
        ctx.getShowKeyCols().add("mainproobj");
        ctx.getShowKeyCols().add("probill");
        ctx.getShowKeyCols().add("costobjectnumber");
        ctx.getShowKeyCols().add("costobject");
        ctx.getShowKeyCols().add("srcbillnumber");
        ctx.getShowKeyCols().add("srcbillrow");

    }


    /**
     * Each block keeps its own filter unless its source entity is cad_costobject; that block's
     * filter becomes "id in" the collected cost object ids, and its original filter is only used
     * to build that list.
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx){
        logger.info("修改固定数据块");
        Iterator blockIterator = blockCollector.iterator();

        while(blockIterator.hasNext()) {
            SrcBlockConf blockConf = (SrcBlockConf)blockIterator.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            if("cad_costobject".equals(srcEntity)){
                // Maps the report column costobject to the source column costobject and its full
                // source column to id, so the report key matches the ids used in the new filter.
                Map<String, String> srcColMap = blockConf.getRepoColSrcColMap();
                srcColMap.put("costobject","costobject");
                blockConf.setRepoColSrcColMap(srcColMap);
                Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
                repoColFullSrcColMap.put("costobject","id");
                blockConf.setRepoColFullSrcColMap(repoColFullSrcColMap);

                // Besides returning the filters, getFixedFilter sets the cost type and the common
                // filters on the parameter, so that side effect happens once per cost object
                // block.
                List<QFilter> filters = this.getFixedFilter();
                if(dataFs != null) {
                    filters.add(dataFs);
                }

                DataSet cbResultDs = QueryServiceHelper.queryDataSet("cbQuery", "cad_costobject","id,productgroup,probill",
                    filters.toArray(new QFilter[0]), null);
                // These lists are not deduplicated: a production bill shared by several cost
                // objects is added once per cost object.
                List<Long> costobjectIds = new ArrayList(10);
                List<Long> hasJoinSideCbIds = new ArrayList(10);
                List<Long> probillIds = new ArrayList(10);
                Iterator rowIterator = cbResultDs.iterator();
                while(rowIterator.hasNext()){
                    Row row = (Row)rowIterator.next();
                    costobjectIds.add(row.getLong("id"));
                    probillIds.add(row.getLong("probill"));
                    // Only rows with a non-empty productgroup become keys for the second query
                    // below.
                    if(!CadEmptyUtils.isEmpty(row.getLong("productgroup"))){
                        hasJoinSideCbIds.add(row.getLong("id"));
                    }
                }
                cbResultDs.close();
                // add the cost objects whose main product object belongs to a product group
                if(!hasJoinSideCbIds.isEmpty()) {
                    // This query selects by mainproobj alone; the org, date and other parameter
                    // filters are not applied to it.
                    QFilter filter = new QFilter("mainproobj", "in", hasJoinSideCbIds);
                    DataSet cbJoinResultDs = QueryServiceHelper.queryDataSet("cbQuery", "cad_costobject", "id,probill", filter.toArray(), null);
                    Iterator joinRowIterator = cbJoinResultDs.iterator();
                    while(joinRowIterator.hasNext()){
                        Row row = (Row)joinRowIterator.next();
                        costobjectIds.add(row.getLong("id"));
                        probillIds.add(row.getLong("probill"));
                    }
                    cbJoinResultDs.close();
                }
                // Both lists include the ids found through mainproobj, and the parameter holds the
                // lists from the last cost object block processed.
                this.proExecutionCostAnalParam.setCostObjectIds(costobjectIds);
                this.proExecutionCostAnalParam.setProBillIds(probillIds);
                dataFs = new QFilter("id", "in", costobjectIds);
            }
            // For blocks of other entities this writes back the filter they already had.
            blockConf.setDataFs(dataFs);
        }
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        IReportDataHandle.super.beforeGroupData(ctx);
        // Setting the group plans to null means no grouping plan is applied to the report.
        ctx.setGroupPlans(null);
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transFormAfterGroup(transCollector, ctx);
        logger.info("处理数据，关联入库数量、完工数量、实际成本、计划成本、标准成本");
        // The row transform gets the parameter filled in by modifyBlocks, including the cost
        // object and production bill ids.
        transCollector.add(new ProExecutionNewHandleDataRow(this.proExecutionCostAnalParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        IReportDataHandle.super.transformResult(transCollector, ctx);
    }


    /**
     * Every column must be a ReportColumn or the cast throws. The four hide checks run first and
     * end with continue, so a hidden column is never renamed or formatted.
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        // These are unboxed in the checks below, so a null flag on the parameter throws there.
        Boolean showPlanCost = proExecutionCostAnalParam.getShowPlanCost();
        Boolean showStandardCost = proExecutionCostAnalParam.getShowStandardCost();
        Iterator columnIterator = cols.iterator();
        while(columnIterator.hasNext()){
            AbstractReportColumn col = (AbstractReportColumn)columnIterator.next();
            ReportColumn repCol = (ReportColumn)col;
            String fieldKey = repCol.getFieldKey();
            if("aca".equals(this.proExecutionCostAnalParam.getAppNum()) && "bizstatus".equals(fieldKey)){
                repCol.setHide(true);
                continue;
            }
            if(HideProps.contains(fieldKey)){
                repCol.setHide(true);
                continue;
            }
            // For example, with plan cost shown and standard cost hidden, planstandardqtydiff
            // passes this check but is hidden by the next one.
            if(!showPlanCost && planHideProps.contains(fieldKey)){
                repCol.setHide(true);
                continue;
            }
            if(!showStandardCost && standardHideProps.contains(fieldKey)){
                repCol.setHide(true);
                continue;
            }
            // Captions are compared with strings loaded from the resource bundle, so the match
            // works in the user's current language; each matching caption is replaced with a
            // shorter localized caption.
            String caption = repCol.getCaption().getLocaleValue();
            if(ResManager.loadKDString("产品编码.名称", "ProExecutionCostAnalSourceCF_2", "macc-sca-report",new Object[0]).equals(caption)){
                repCol.setCaption(new LocaleString(ResManager.loadKDString("产品名称", "ProExecutionCostAnalSourceCF_3", "macc-sca-report",new Object[0])));
            }
            if(ResManager.loadKDString("成本要素编码.名称", "ProExecutionCostAnalSourceCF_4", "macc-sca-report",new Object[0]).equals(caption)){
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本要素名称", "ProExecutionCostAnalSourceCF_5", "macc-sca-report",new Object[0])));
            }
            if(ResManager.loadKDString("成本子要素编码.名称", "ProExecutionCostAnalSourceCF_6", "macc-sca-report",new Object[0]).equals(caption)){
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本子要素名称", "ProExecutionCostAnalSourceCF_7", "macc-sca-report",new Object[0])));
            }
            if(ResManager.loadKDString("跟踪号编码", "ProExecutionCostAnalSourceCF_8", "macc-sca-report",new Object[0]).equals(caption)){
                repCol.setCaption(new LocaleString(ResManager.loadKDString("跟踪号", "ProExecutionCostAnalSourceCF_9", "macc-sca-report",new Object[0])));
            }

            // When the app number is aca, the matresource and matresourcenum columns also get
            // their own localized captions.
            if("aca".equals(this.proExecutionCostAnalParam.getAppNum())){
                if("matresource".equals(fieldKey)){
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("子物料名称", "ProExecutionCostAnalSourceCF_10", "macc-sca-report",new Object[0])));
                }
                if("matresourcenum".equals(fieldKey)){
                    repCol.setCaption(new LocaleString(ResManager.loadKDString("子物料编码", "ProExecutionCostAnalSourceCF_11", "macc-sca-report",new Object[0])));
                }
            }
            if(qtyProps.contains(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                // With showsum the quantity unit comes from the unit column, otherwise from
                // baseunit; getShowsum is also unboxed here.
                if(this.proExecutionCostAnalParam.getShowsum()){
                    repCol.setMeasureUnitField("unit");
                } else {
                    repCol.setMeasureUnitField("baseunit");
                }
                repCol.setNoDisplayScaleZero(false);
            }
            if(amtProps.contains(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                // Amounts use the currency column for their currency even though that column is
                // itself hidden through HideProps.
                repCol.setCurrencyField("currency");
            }



        }
        return cols;
    }



    /**
     * Builds two lists. filters holds the org, manufacturing org, cost account, date, bill number,
     * cost center and status conditions, and only this list is stored on the parameter. The
     * returned list also adds the material, configured code and track number conditions and
     * producttype C. The method also sets the cost type on the parameter.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> filters = new ArrayList(10);
        List<QFilter> commonFilters = new ArrayList(10);
        Long manuOrgId = this.proExecutionCostAnalParam.getManuOrgId();
        if(!CadEmptyUtils.isEmpty(manuOrgId)){
            filters.add(new QFilter("manuorg", "=", manuOrgId));
        }
        filters.add(new QFilter("org", "=", this.proExecutionCostAnalParam.getOrgId()));
        // Cost objects with cost account 0 match as well as those of the selected account.
        filters.add(new QFilter("costaccount", "in", new Long[]{0L, this.proExecutionCostAnalParam.getCostAccountId()}));
        Date startDate = this.proExecutionCostAnalParam.getStartDate();
        if(startDate != null) {
            // The start date is inclusive and the end date exclusive, so the period is the
            // half-open range from start to end.
            filters.add(new QFilter("bookdate", ">=", startDate));
        }

        Date endDate = this.proExecutionCostAnalParam.getEndDate();
        if(endDate != null) {
            filters.add(new QFilter("bookdate", "<", endDate));
        }

        List<String> proBillNumbers = this.proExecutionCostAnalParam.getProBillNumbers();
        if(!CadEmptyUtils.isEmpty(proBillNumbers)) {
            filters.add(new QFilter("srcbillnumber", "in", proBillNumbers));
        }

        Long costCenterId = this.proExecutionCostAnalParam.getCostCenterId();
        if(!CadEmptyUtils.isEmpty(costCenterId)) {
            filters.add(new QFilter("costcenter", "=", costCenterId));
        }

        String bizStatus = this.proExecutionCostAnalParam.getBizStatus();
        if(!CadEmptyUtils.isEmpty(bizStatus)) {
            filters.add(new QFilter("bizstatus", "=", bizStatus));
        }

        List<Long> materialIds = this.proExecutionCostAnalParam.getMaterialIds();
        if(!CadEmptyUtils.isEmpty(materialIds)) {
            commonFilters.add(new QFilter("material", "in", materialIds));
        }

        List<Long> configuredCodeIds = this.proExecutionCostAnalParam.getConfiguredCodeIds();
        if(!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        List<Long> trackNumberIds = this.proExecutionCostAnalParam.getTrackNumberIds();
        if(!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        // The producttype condition is added only to the returned list, after the shared filters.
        commonFilters.addAll(filters);
        commonFilters.add(new QFilter("producttype", "=", "C"));
        // The aca app reads the cost type from the plan cost setting; any other app takes it from
        // the cost type helper, which also sets the inventory org.
        if("aca".equals(this.proExecutionCostAnalParam.getAppNum())){
            this.proExecutionCostAnalParam.setCostTypeId(getMnCostTypeId(this.proExecutionCostAnalParam.getOrgId(), this.proExecutionCostAnalParam.getCostAccountId()));
        }else{
            this.proExecutionCostAnalParam.setCostTypeId(this.getCostTypeId());
        }

        this.proExecutionCostAnalParam.setCommonFilters(filters);
        return commonFilters;
    }

    /**
     * With multiple factories enabled and a manufacturing org given, the inventory org is the
     * manufacturing org itself if it is in the list from getAllToOrg, else the list's first entry,
     * else 0. For example, with list [11, 12] a manufacturing org of 12 gives 12 and one of 13
     * gives 11. Without both conditions the inventory org is 0 and the manufacturing org is not
     * passed to the lookup.
     */
    private Long getCostTypeId() {
        Long orgId = this.proExecutionCostAnalParam.getOrgId();
        boolean enableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
        Long manuOrgId = this.proExecutionCostAnalParam.getManuOrgId();
        Long costAccountId = this.proExecutionCostAnalParam.getCostAccountId();
        if(enableMulFactory && manuOrgId != null) {
            long invOrg = 0L;
            List invList = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
            if(!CadEmptyUtils.isEmpty(invList)) {
                if(Sets.newHashSet(invList).contains(manuOrgId)) {
                    invOrg = manuOrgId.longValue();
                } else {
                    invOrg = ((Long)invList.get(0)).longValue();
                }
            }

            this.proExecutionCostAnalParam.setInvOrg(invOrg);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, manuOrgId);
        } else {
            this.proExecutionCostAnalParam.setInvOrg(0L);
            return CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(costAccountId, orgId, null);
        }
    }


    /**
     * Returns 0 when no plan cost setting exists for the org and cost account, when its costtype
     * is empty, or when that cost type is not enabled or has no default entry with costtypeattr 1.
     * Otherwise it returns the cost type referenced by that entry, not the setting's cost type id.
     */
    private Long getMnCostTypeId(Long org,Long costAccount){
        QFilter configFilter = new QFilter("org", "=", org);
        configFilter.and("costaccount", "=", costAccount);
        DynamicObject dynamicObject  = QueryServiceHelper.queryOne("cad_plancost_setting", "costtype", new QFilter[]{configFilter});
        if (dynamicObject == null || CadEmptyUtils.isEmpty(dynamicObject.getLong("costtype"))){
            return 0L;
        }

        QFilter costTypeFilter = new QFilter("id", "=", dynamicObject.getLong("costtype"));
        costTypeFilter.and("enable", "=", "1");
        costTypeFilter.and("costtypeentry.costtypeattr", "=","1");
        costTypeFilter.and("costtypeentry.default", "=", true);
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "id,costtypeentry.costtype.id as mulCostId", new QFilter[]{costTypeFilter});
        if (costType == null){
            return 0L;
        }
        return costType.getLong("mulCostId");
    }

}
