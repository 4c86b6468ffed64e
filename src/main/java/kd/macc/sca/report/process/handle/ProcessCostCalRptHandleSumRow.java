/*
 * Builds the roll-up rows for a processing-cost calculation report from a distributed data set.
 * doTransform first reads product quantities from sca_calcresult (getCbDataSetX), then
 * afterUnionDeal fixes material groups, sums value columns and, in detail mode, adds per-process
 * sum rows. afterSumDeal then adds cost-object, cost-center, production-org, period and
 * grand-total rows and sorts the result. Each roll-up level is marked by a datatype code and a set
 * of "numo" flag columns, which getSortField uses to order totals after detail rows. Both steps
 * change the shared ctx show-column lists, so they must run in this order.
 */
package kd.macc.sca.report.process.handle;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.report.common.ReportRptHelper;
import kd.macc.sca.report.process.model.ProcessCostCalParam;
import kd.macc.sca.report.process.query.ProcessCostCalRptSourceCf;

import org.apache.commons.lang3.StringUtils;

/**
 * 加工成本计算表报表 - 产成品(合计行)数据处理
 */
public class ProcessCostCalRptHandleSumRow implements IDataXTransform{

    /**
     * Report query parameters. afterUnionDeal adds to its material group id list while it runs.
     */
    private ProcessCostCalParam reportParam;
    /**
     * Report context whose show-key and show-quantity column sets are changed in place by
     * afterUnionDeal.
     */
    private ReportDataCtx ctx;

    /**
     * Material group columns that are replaced when a join supplies group data.
     */
    private static final String[] groupFields = {"materialgroup","materialgroupnum"};

    private static final Log logger = LogFactory.getLog(ProcessCostCalRptHandleSumRow.class);

    /**
     * Holds the parameters and the context; no query runs until doTransform is called.
     */
    public ProcessCostCalRptHandleSumRow(ProcessCostCalParam reportParam,ReportDataCtx ctx){
        this.ctx = ctx;
        this.reportParam = reportParam;
    }


    /**
     * Runs the two stages in sequence, with the calculation-result product data shared by both.
     */
    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        // The same condition decides whether getCbDataSetX selects materialgroup and
        // materialgroupnum, which the system-standard branch of afterUnionDeal needs.
        boolean groupQuery = ctx.getShowKeyCols().contains("materialgroup") &&
                MaterialGroupHelper.SYS_STD == reportParam.getMaterialgrpstd();
        //处理需要关联处理的数据
        DataSetX cbDataSetX = getCbDataSetX(groupQuery);

        // Must run before afterSumDeal, because it trims ctx's column sets and adds the numo
        // columns that afterSumDeal and sorting depend on.
        srcDataDsx = afterUnionDeal(srcDataDsx,cbDataSetX);

        return afterSumDeal(srcDataDsx,cbDataSetX);
    }


    /**
     * Adds each higher summary level on top of the lower one. Each level's key set removes the
     * keys below that level, using getDownKeyCols. Every level is appended to the source rows, and
     * the result is sorted last.
     */
    public DataSetX afterSumDeal(DataSetX srcDataDsx,DataSetX cbDataSetX){
        //汇总的分组字段不包含数据类型
        Set<String> groupCols = new HashSet<>(ctx.getShowKeyCols());
        // datatype is set as a constant on each summary level, so it cannot be a grouping key.
        groupCols.remove("datatype");

        DataSetX processDsx = srcDataDsx;
        //明细时只用工序汇总行参与上层汇总
        if(reportParam.isShowDetail()){
            // In detail mode only the datatype '1' per-process sum rows are counted, so element
            // and material detail rows are not added twice.
            processDsx = processDsx.filter("datatype='1'");
        }

        //计算成本对象汇总
        List<String> inKeys = getDownKeyCols("costobject");
        // Example: with key order period, costcenter, costobject, oprno, material, the group keys
        // for the cost-object level drop oprno and material.
        groupCols.removeAll(inKeys);
        // Opening, current, stock and ending quantities are left out of the sum here. They come
        // from the calculation result through the join that follows, so values repeated on several
        // process rows are not added together.
        Set<String> qtyFields = new HashSet<>(ctx.getShowQtyCols());
        //--过滤掉非汇总字段--//
        qtyFields.removeAll(Arrays.asList("pcstartqty","pccurrqty","pcstockqty","pcendqty","pccomqty","pcstockdiffqty","pcdiffqty","pccarryamt","pccomamt","pcdiffamt"));
        //--汇总--//
        DataSetX costObjectDsx = groupSumQtyField(processDsx,groupCols,qtyFields,"2",0,1,0,0,0,0);
        // Fills the four left-out quantities by period and cost object. A cost object with no
        // match gets no values.
        costObjectDsx = costObjectDsx.leftJoin(cbDataSetX)
                .on("period", "period")
                .on("costobject", "costobject")
                .select(costObjectDsx.getRowMeta().getFieldNames(),
                        new String[]{"pcstartqty","pccurrqty","pcstockqty","pcendqty"});
        // Appends the cost-object sum rows to the output set.
        srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx,costObjectDsx);

        // When product is shown without detail, the product's unit is looked up through the
        // product-to-material column of cbDataSetX.
        if(!reportParam.isShowDetail() && ctx.getShowKeyCols().contains("product")) {
            //--按产品关联单位--//
            DataSetX materialDsx = cbDataSetX.distinct(new String[]{"material", "unit"});
            // Each source row gets a unit from the distinct material/unit pairs, matched on
            // product.
            srcDataDsx = srcDataDsx.leftJoin(materialDsx)
                    .on("product", "material")
                    .select(srcDataDsx.getRowMeta().getFieldNames(),
                            new String[]{"unit"});
        }
        // Runs after the cost-object rows are appended, so those rows get a unit as well.
        srcDataDsx = relaMaterialInfo(srcDataDsx);

        // The levels above the cost object do sum the opening, current, stock and ending
        // quantities. Only the completion, difference, carry and amount columns are excluded.
        qtyFields = new HashSet<>(ctx.getShowQtyCols());
        qtyFields.removeAll(Arrays.asList("pccomqty","pcstockdiffqty","pcdiffqty","pccarryamt","pccomamt","pcdiffamt"));
        DataSetX costcenterDsx = null;
        // The cost-center level exists only while costcenter is still a group key, so it is still
        // above the levels already removed.
        if(groupCols.contains("costcenter")){
            inKeys = getDownKeyCols("costcenter");
            groupCols.removeAll(inKeys);
            //--汇总--//
            costcenterDsx = groupSumQtyField(costObjectDsx,groupCols,qtyFields,"4",0,0,1,0,0,0);
            srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx,costcenterDsx);
        }

        DataSetX manuorgDsx = null;
        // The production-org level builds on the cost-center rows when they exist, and otherwise
        // on the cost-object rows.
        if(groupCols.contains("manuorg")){
            inKeys = getDownKeyCols("manuorg");
            groupCols.removeAll(inKeys);
            if(costcenterDsx != null) {
                //--汇总--//
                manuorgDsx = groupSumQtyField(costcenterDsx,groupCols,qtyFields,"5",0,0,0,1,0,0);
            }else{
                //--汇总--//
                manuorgDsx = groupSumQtyField(costObjectDsx,groupCols,qtyFields,"5",0,0,0,1,0,0);
            }
            srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx,manuorgDsx);
        }

        DataSetX periodDsx = null;
        // The period level builds on the production-org rows when they exist, and otherwise
        // directly on the cost-object rows.
        if(groupCols.contains("period")){
            inKeys = getDownKeyCols("period");
            groupCols.removeAll(inKeys);
            if(manuorgDsx != null) {
                //--汇总--//
                periodDsx = groupSumQtyField(manuorgDsx,groupCols,qtyFields,"6",0,0,0,0,1,0);
            }else{
                //--汇总--//
                periodDsx = groupSumQtyField(costObjectDsx,groupCols,qtyFields,"6",0,0,0,0,1,0);
            }
            srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx,periodDsx);
        }

        //汇总总计
        DataSetX totalDsx = null;
        // The grand total is summed from the period rows, else from the cost-center rows, else
        // from the cost-object rows. The production-org rows are not used as its source.
        if(periodDsx != null){
            totalDsx = periodDsx;
        }else if(costcenterDsx != null){
            totalDsx = costcenterDsx;
        }else{
            totalDsx = costObjectDsx;
        }
        // The grand total is grouped by currency only, so there is one total row per currency. The
        // allo flag set to 1 sorts these rows last.
        Set<String> groupFields = new HashSet<>(16);
        groupFields.add("currency");
        totalDsx = groupSumQtyField(totalDsx,groupFields,qtyFields,"7",0,0,0,0,0,1);

        srcDataDsx = DataSetXHelper.unionIfRowDiff(srcDataDsx,totalDsx);

        //增加供排序用的字段
        srcDataDsx = srcDataDsx.addFields(
                new Field[]{new Field("oprnoorder", DataType.IntegerType)},
                new Object[]{0});

        // Copies a numeric oprno into oprnoorder so operations sort by number rather than by text.
        // For example "0010" becomes 10, so it sorts before "20".
        srcDataDsx = srcDataDsx.map(new MapFunction() {

            @Override
            public RowX map(RowX rowX) {

                // Summary rows have no oprno. They keep the default 0 added just above.
                String oprno = rowX.getString(sourceRowMeta.getFieldIndex("oprno"));
                if (StringUtils.isEmpty(oprno)) {
                    return rowX;
                }
                try {
                    // A non-numeric oprno makes parseInt throw. The error is logged, and the row
                    // keeps oprnoorder 0 instead of failing the job.
                    int val = Integer.parseInt(oprno);
                    rowX.set(sourceRowMeta.getFieldIndex("oprnoorder"), val);
                }catch (Exception ex){
                    logger.error("转换失败",ex);
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });



        //排序
        List<String> orderFields = getSortField();
        // Sorts by allo first, then by shown upper keys with their numo flags, then by operation.
        // This places each summary row after the rows it covers.
        return srcDataDsx.orderBy(orderFields.toArray(new String[0]));
    }
    /**
     * 处理物料组、汇总数值字段并按工序汇总
     *
     * @return
     */
    public DataSetX afterUnionDeal(DataSetX srcData,DataSetX cbDataSets) {
        //过滤出产品求和，产品的数据需要单独设置
        DataSetX productDs = null;
        // In detail mode, rows of datatype '5' from datasrc 'lc' are kept aside with their
        // quantities. They are joined back onto the per-process sum rows later and removed from
        // the main flow.
        if(reportParam.isShowDetail()){
            productDs = srcData.filter("datatype='5' and datasrc='lc'")
                    .select(new String[]{"period","costobject","pcmprocessentryid","pcstartqty"
                            ,"pccurrqty","pccomqty","pcstockqty","pcendqty"});
            srcData = srcData.filter("datatype<>'5'");
        }

        // ProcessCostCalcUnionDealFunction processes each row before grouping.
        srcData = srcData.map(new ProcessCostCalcUnionDealFunction(reportParam));
        //处理产品的物料组
        if(ctx.getShowKeyCols().contains("materialgroup")){
            // For a non-system material group standard, groups come from MaterialGroupHelper's
            // classified set. Product rows (material 0) match on product, and component rows match
            // on material.
            if(MaterialGroupHelper.SYS_STD != reportParam.getMaterialgrpstd()) {
                DataSet materialDs = MaterialGroupHelper.getClassifiedMaterialDataSet(reportParam.getMaterialgrpstd(), reportParam.getMatGroupIds());
                materialDs = materialDs.select("material,materialgroup,materialgroupnumber as materialgroupnum");
                DataSetX groupDsx = ctx.getCurrentJob().fromInput(new DataSetInput(materialDs));
                DataSetX productDsx = srcData.filter("material=0");
                DataSetX subMaterialDsx = srcData.filter("material>0");
                productDsx = productDsx.leftJoin(groupDsx)
                        .on("product", "material")
                        .select(ReportRptHelper.getRemoveFields(
                                productDsx.getRowMeta().getFieldNames(), groupFields), groupFields);
                subMaterialDsx = subMaterialDsx.leftJoin(groupDsx)
                        .on("material", "material")
                        .select(ReportRptHelper.getRemoveFields(
                                subMaterialDsx.getRowMeta().getFieldNames(), groupFields), groupFields);
                srcData = productDsx.union(subMaterialDsx);
            }else{
                // For the system standard, groups come from cbDataSets, which has these columns
                // only when groupQuery was true. Only product rows are joined, and component rows
                // keep their own groups.
                DataSetX groupDsx = cbDataSets.distinct(new String[]{"material","materialgroup","materialgroupnum"});
                DataSetX productDsx = srcData.filter("material=0");
                DataSetX subMaterialDsx = srcData.filter("material>0");
                productDsx = productDsx.leftJoin(groupDsx)
                        .on("product", "material")
                        .select(ReportRptHelper.getRemoveFields(
                                srcData.getRowMeta().getFieldNames(),groupFields),groupFields);
                srcData = DataSetXHelper.union(productDsx,subMaterialDsx);
            }
            // When group ids are selected, the list is widened with the groups that
            // MaterialGroupHelper.getGroupFilter matches under the same standard, using their long
            // numbers. Rows are then limited to that list.
            if (!CadEmptyUtils.isEmpty(reportParam.getMatGroupIds())) {
                QFilter filter = new QFilter("id", "in", reportParam.getMatGroupIds());
                DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "id,parent,longnumber", filter.toArray());

                QFilter groupFilter = new QFilter("standard", "=", reportParam.getMaterialgrpstd());
                groupFilter.and(MaterialGroupHelper.getGroupFilter(materialgroup, false, "longnumber"));
                materialgroup = QueryServiceHelper.query("bd_materialgroup", "id", groupFilter.toArray());
                for (DynamicObject dyn : materialgroup) {
                    // Adds to reportParam's own list, so later readers of getMatGroupIds see the
                    // widened ids, and repeated ids may appear.
                    reportParam.getMatGroupIds().add(dyn.getLong("id"));
                }
                StringBuilder groupIds = new StringBuilder();
                for (Long groupId : reportParam.getMatGroupIds()) {
                    groupIds.append(",").append(groupId);
                }
                // substring(1) drops the leading comma. For example, ids 3 and 7 give
                // "materialgroup in(3,7)".
                srcData = srcData.filter(String.format("materialgroup in(%s)", groupIds.substring(1)));
            }
        }
        //--删除标准的数量字段--//
        ctx.getShowQtyCols().remove("pcendstdqty");
        // Standard quantity and amount columns, datasrc and the parameter's clear fields are
        // removed from ctx. The grouping below and every later stage then no longer see them.
        ctx.getShowQtyCols().remove("pcendstdamt");
        //--删除数据来源字段--//
        ctx.getShowKeyCols().remove("datasrc");
        //删除不需要展示的key
        ctx.getShowKeyCols().removeAll(reportParam.getNeedClearFields());
        //汇总数值字段
        srcData = ReportRptHelper.groupSumAndMaxDeal(srcData,
                ctx.getShowKeyCols().toArray(new String[0]), ctx.getShowQtyCols().toArray(new String[0]),null);

        // Every grouped row starts with all numo flags at 0, marking it as a base row. The summary
        // levels set one flag to 1.
        srcData = srcData.addFields(new Field[]{
                new Field("processnumo", DataType.IntegerType),
                new Field("costobjectnumo", DataType.IntegerType),
                new Field("costcenternumo", DataType.IntegerType),
                new Field("manuorgnumo", DataType.IntegerType),
                new Field("periodnumo", DataType.IntegerType),
                new Field("allo", DataType.IntegerType),
        },
        new Object[]{0,0,0,0,0,0});

        // A copy, so removing lower keys does not change ctx's key set.
        Set<String> groupCols = new HashSet<>(ctx.getShowKeyCols());
        //根据工序求和
        DataSetX processDsx = null;
        if(reportParam.isShowDetail()) {
            // Per-process sums keep keys down to oprno and pcmprocessentryid's level, and drop the
            // lower ones such as element or material.
            List<String> inKeys = getDownKeyCols("oprno");
            groupCols.removeAll(inKeys);
            groupCols.remove("datatype");
            // The operation quantities are not summed, because the set-aside product rows supply
            // them through the join below.
            Set<String> qtyFields = new HashSet<>(ctx.getShowQtyCols());
            //--过滤掉非汇总字段--//
            qtyFields.removeAll(
                    Arrays.asList("pcstartqty","pccurrqty","pccomqty","pcstockqty","pcendqty",
                            "pcstockdiffqty","pcdiffqty","pccarryqty")
            );
            //--汇总--//
            processDsx = groupSumQtyField(srcData, groupCols, qtyFields, "1", 1, 0, 0, 0, 0, 0);
            // Joins on the process entry id as well as period and cost object, so each operation
            // gets only its own quantities.
            processDsx = processDsx.leftJoin(productDs)
                    .on("period", "period")
                    .on("costobject", "costobject")
                    //同时按工序分录关联
                    .on("pcmprocessentryid", "pcmprocessentryid")
                    .select(processDsx.getRowMeta().getFieldNames(),
                    new String[]{"pcstartqty","pccurrqty","pccomqty","pcstockqty","pcendqty"});
            srcData = DataSetXHelper.unionIfRowDiff(srcData,processDsx);
        }

        //不展示单据工序分录
        ctx.getShowKeyCols().remove("pcmprocessentryid");
        // The entry id is needed only for the join above, so it is removed from both the shown
        // keys and the data.
        srcData = srcData.removeFields("pcmprocessentryid");

        return srcData;
    }

    /**
     * 获取有关联的其它成本对象的基础数据
     * @return
     */
    private DataSetX getCbDataSetX(boolean groupQuery){
        // Uses the same org, account, period and status filters as the rest of the report, so the
        // quantities line up with the source rows.
        List<QFilter> commonFilters = getBaseFilter();
        // Entries are limited to caltype 5, and to the selected products when any are given.
        if(!CadEmptyUtils.isEmpty(reportParam.getProductIds())){
            commonFilters.add(new QFilter("entryentity.obj.material","in",reportParam.getProductIds()));
        }
        //产品
        commonFilters.add(new QFilter("entryentity.caltype","in","5"));

        // Opening, current, completed and ending quantities are aliased to the report's pc column
        // names, so they can be selected directly in the joins.
        OrmInput dataSet = new OrmInput("SCA_CALCRESULT","sca_calcresult",
                "entryentity.obj costobject,period,entryentity.obj.material material,entryentity.obj.material.baseunit unit,"+
                    (groupQuery?"entryentity.obj.material.group materialgroup,entryentity.obj.material.group.number materialgroupnum,":"")+
                        "entryentity.pdstartqty pcstartqty,entryentity.pdcurrqty pccurrqty,entryentity.pdcompqty pcstockqty,entryentity.pdendqty pcendqty",
                        commonFilters.toArray(new QFilter[0])
        );

        // Loaded lazily as an input of the current job and used by afterSumDeal and
        // afterUnionDeal.
        return ctx.getCurrentJob().fromInput(dataSet);
    }

    /***
     * 为数据关联物料的单位
     * @param srcData
     * @return
     */
    private DataSetX relaMaterialInfo(DataSetX srcData){
        //--未展示物料时不需要关联--//
        if(!ctx.getShowKeyCols().contains("material")) {
            // Without the material column no unit is attached, and the set is returned unchanged.
            return srcData;
        }

        // 获取产品及子件物料id
        DataSet dataSet = QueryServiceHelper.queryDataSet("SCA_CALCRESULT", "sca_calcresult",
                "entryentity.obj.material material,entryentity.material submaterial",
                getFixedFilter().toArray(new QFilter[0]), null);
        // distinct removes repeated product/component pairs before the ids are collected. Empty
        // ids are skipped.
        dataSet = dataSet.distinct();

        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : dataSet) {
            Long material = row.getLong("material");
            Long submaterial = row.getLong("submaterial");

            if(!CadEmptyUtils.isEmpty(material)){
                materialIds.add(material);
            }
            if(!CadEmptyUtils.isEmpty(submaterial)){
                materialIds.add(submaterial);
            }
        }

        // Loads the base unit of every product and component material found, so one lookup serves
        // both kinds of rows.
        QFilter matFilter = new QFilter("id","in",materialIds);
        OrmInput matDataSet = new OrmInput("BD_MATERIAL","bd_material","id mat_id,baseunit unit"
                ,matFilter.toArray());
        DataSetX matDataSetX = ctx.getCurrentJob().fromInput(matDataSet);

        // The source's own unit column is removed from the selection, so the looked-up unit
        // replaces it instead of clashing.
        Set<String> fields = new HashSet<>(10);
        Collections.addAll(fields,srcData.getRowMeta().getFieldNames());
        fields.remove("unit");
        //结构需要根据合计和分明细进行分开
        if(ctx.getShowKeyCols().contains("product")) {
            // With product shown, datatype '3' rows take the unit of their material. Every other
            // row, summary rows included, takes the unit of its product.
            DataSetX detailDsx = srcData.filter("datatype='3'");
            DataSetX totalDsx = srcData.filter("datatype<>'3'");

            detailDsx = detailDsx.leftJoin(matDataSetX)
                    .on("material","mat_id")
                    .select(fields.toArray(new String[0]),new String[]{"unit"});

            totalDsx = totalDsx.leftJoin(matDataSetX)
                    .on("product","mat_id")
                    .select(fields.toArray(new String[0]),new String[]{"unit"});
            srcData = detailDsx.union(totalDsx);
        }else{
            // Without product, each row's unit comes from its material.
            srcData = srcData.leftJoin(matDataSetX)
                    .on("material","mat_id")
                    .select(fields.toArray(new String[0]),new String[]{"unit"});
        }

        //明细行物料为空时单位设为默认值
        srcData = srcData.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX row) {

                Long materialId = row.getLong(sourceRowMeta.getFieldIndex("material"));
                String datatype = row.getString(sourceRowMeta.getFieldIndex("datatype"));
                // A datatype '3' row with no material would have no unit from the join, so it gets
                // the constant 9.
                if("3".equals(datatype) && CadEmptyUtils.isEmpty(materialId)){
                    row.set(sourceRowMeta.getFieldIndex("unit"),9L);
                }
                return row;
            }
        });

        return srcData;
    }

    /**
     * Shared filters on sca_calcresult: org, cost account and an inclusive start-to-end period
     * range. Cost object and cost center filters are added only when those lists are not empty.
     */
    private List<QFilter> getBaseFilter(){
        List<QFilter> commonFilters = new ArrayList<>(10);
        commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
        commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
        if(!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())){
            commonFilters.add(new QFilter("costobject", "in", reportParam.getCostobjectIds()));
        }
        if(!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())){
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));
        }
        // Any bizstatus other than A or B adds no status filter.
        if("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())){
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
        }

        return commonFilters;
    }

    /**
     * 构建取数过滤的固定条件:固定部分
     *
     * @return
     */
    private List<QFilter> getFixedFilter() {
        // Extends the base filters with optional product and component material limits. It is used
        // only to collect material ids for unit lookup.
        List<QFilter> commonFilters = getBaseFilter();
        if(!CadEmptyUtils.isEmpty(reportParam.getProductIds())){
            commonFilters.add(new QFilter("entryentity.obj.material","in",reportParam.getProductIds()));
        }

        if(!CadEmptyUtils.isEmpty(reportParam.getMaterials())){
            commonFilters.add(new QFilter("entryentity.material","in",reportParam.getMaterials()));
        }
        return commonFilters;
    }

    /**
     * Builds the orderBy list from the shown upper key columns, that is, the keys before
     * processsnum or processsnumnum in getAllKeyCols. Those keys come first, and the operation and
     * detail orders follow.
     */
    private List<String> getSortField(){
        // If neither processsnum nor processsnumnum is among the key columns, every key column is
        // collected.
        List<String> inKeys = getUpKeyCols("processsnum");
        List<String> orderFields = new ArrayList<>(10);
        //增加按合计和明细进行排序，明细放前面，合计放后面
        orderFields.add("allo asc");

        // Keys that are not used for sorting here. producttype is in this list, so its descending
        // rule below is never applied.
        List<String> notSortField = Arrays.asList("currency","datatype","workcenter","workcenternum",
                "bizstatus","producttype");

        //在这几个key值的位置后面需要追加一个XXnumo asc,排序是根据处理后的字段进行排序
        List<String> hasOrderField = Arrays.asList("period","costcenter","manuorg","costobject");
        //投料类型需要从大到小排
        List<String> descField = Arrays.asList("producttype");

        // Hidden keys and element or subelement keys are skipped. The loop stops at oprno because
        // operation ordering is added after the loop.
        for(String key : inKeys){
            if(!ctx.getShowKeyCols().contains(key) ||
                    notSortField.contains(key) || key.startsWith("element") || key.startsWith("subelement")){
                continue;
            }
            //工序及其后的字段不在此排序
            if("oprno".equals(key)){
                break;
            }

            // Keys in ADD_NUM_FIELDS get no order of their own. Their numo flag is still added
            // below when they have one.
            if(!ProcessCostCalRptSourceCf.ADD_NUM_FIELDS.contains(key)) {
                if(descField.contains(key)){
                    orderFields.add(key + " desc");
                }else {
                    orderFields.add(key + " asc");
                }
            }
            //追加对应的排序字段
            if(hasOrderField.contains(key)){
                // Placing "period" before "periodnumo asc" puts the base rows of a period (flag 0)
                // before its period total (flag 1).
                orderFields.add(key+"numo asc");
            }
        }

        //按工序排序
        orderFields.add("oprnoorder asc");
        //工序汇总行排在前面
        orderFields.add("processnumo desc");

        // Element, subelement and material numbers break ties only among detail rows.
        if(reportParam.isShowDetail()){
            if(ctx.getShowKeyCols().contains("elementnum")){
                orderFields.add("elementnum asc");
            }

            if(ctx.getShowKeyCols().contains("subelementnum")){
                orderFields.add("subelementnum asc");
            }

            if(ctx.getShowKeyCols().contains("materialnum")){
                orderFields.add("materialnum asc");
            }
        }
        return orderFields;
    }

    /**
     * 根据某个字段获取它之后（下层）的所有字段，不含它本身
     * @param inkey
     * @return
     */
    private List<String> getDownKeyCols(String inkey){
        // Set at the first match. Every later column is collected after that, and the matched
        // column itself is not.
        boolean isNeedJd = false;
        List<String> inKeys = new ArrayList<>(10);
        for(String col : reportParam.getAllKeyCols()){
            // Matching both inkey and inkey+"num" skips a key's number column too. For example,
            // "costobject" skips both costobject and costobjectnum.
            if(inkey.equals(col) || (inkey+"num").equals(col)){
                isNeedJd = true;
            }else if(isNeedJd){
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * 根据某个字段获取它之前（上层）的所有字段，不含它本身
     * @param inkey
     * @return
     */
    private List<String> getUpKeyCols(String inkey){
        // Collects columns until the first match of inkey or inkey+"num". A later match of the
        // other name is not added either.
        boolean isNeedJd = false;
        List<String> inKeys = new ArrayList<>(10);
        for(String col : reportParam.getAllKeyCols()){
            if(inkey.equals(col) || (inkey+"num").equals(col)){
                isNeedJd = true;
            }else if(!isNeedJd){
                inKeys.add(col);
            }
        }
        return inKeys;
    }

    /**
     * 对数值字段进行求和
     * @param srcDsx 需要求和的数据
     * @param groupFields 求和需要分组的字段
     * @param qtyFields 求和的数值型字段
     * @param datatype 数据类型
     * @param processnumo 是否以工序做为排序依据
     * @param costobjectnumo 是否以成本对象做为排序依据
     * @param costcenternumo 是否以成本中心做为排序依据
     * @param manuorgnumo 是否以生产组织做为排序依据
     * @param periodnumo 是否以期间做为排序依据
     * @param allo 用于大汇总总排序
     * @return
     */
    private DataSetX groupSumQtyField(DataSetX srcDsx,Set<String> groupFields,
                                      Set<String> qtyFields,String datatype,
                                      int processnumo,int costobjectnumo,
                                      int costcenternumo,int manuorgnumo,
                                      int periodnumo,int allo){
        // Built lazily, because Grouper.sum starts the aggregation and each further sum then adds
        // one column to it.
        DataSetX sumDsx = null;
        // The output keeps only the group fields and the summed columns. Every other column,
        // datatype and the numo flags included, is added back as a constant below.
        Grouper grouper = srcDsx.groupBy(groupFields.toArray(new String[0]));
        for(String showQtyCol : qtyFields){
            if(sumDsx == null){
                sumDsx = grouper.sum(showQtyCol);
                continue;
            }
            sumDsx = sumDsx.sum(showQtyCol);
        }
        // With no quantity fields there is nothing to aggregate. The "1!=1" filter returns an
        // empty set with the source's row structure.
        if(sumDsx == null){
            sumDsx = srcDsx.filter("1!=1");
        }
        // Marks every row of this level with its datatype code and numo flags. For example, the
        // cost-object level gets "2" with costobjectnumo 1 and all other flags 0.
        return sumDsx.addFields(
                new Field[]{
                        new Field("datatype", DataType.StringType),
                        new Field("processnumo", DataType.IntegerType),
                        new Field("costobjectnumo", DataType.IntegerType),
                        new Field("costcenternumo", DataType.IntegerType),
                        new Field("manuorgnumo", DataType.IntegerType),
                        new Field("periodnumo", DataType.IntegerType),
                        new Field("allo", DataType.IntegerType)
                },
                new Object[]{datatype,processnumo,costobjectnumo,costcenternumo,manuorgnumo,periodnumo,allo});
    }


}
