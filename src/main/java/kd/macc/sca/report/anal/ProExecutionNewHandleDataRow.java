/*
 * Builds the rows of a production-order execution analysis report from source rows keyed by cost
 * object. It attaches actual cost lines, optional plan and standard figures and optional process
 * and route columns. The "aca" path reads calculation results; every other app number reads
 * material allocation, resource absorption and absorption adjustment bills. doTransform then
 * groups per main project object through a reduce function, either collapses to a summary or
 * re-sums by the report's key columns, drops all-zero rows, adds difference columns and sorts.
 * ctx's show-key-column set is mutated along the way and serves as the group key inside the detail
 * builders, so the order in which columns are added matters. Sub-element ids of type "001" are
 * queried once and cached for the material-versus-resource decisions.
 */
package kd.macc.sca.report.anal;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * <pre>
 *
 * 工单执行分析表处理数据
 */
public class ProExecutionNewHandleDataRow implements IDataXTransform {

    private static final long serialVersionUID = 1L;
    private final Log logger = LogFactory.getLog(ProExecutionNewHandleDataRow.class);


    /**
     * Group key for actual cost lines in relaActualDataSetX: costobject and pcmprocessentryid plus
     * the detail dimensions, so actuals from all three sources are summed per cost object, process
     * entry and element/material/resource before joining.
     */
    private static final String[] feedetailFields = {"costobject",
            "pcmprocessentryid", //工序
            "mfgelementnum",
            "mfgelement",
            "mfgsubelementnum",
            "mfgsubelement",
            "mat",
            "resource",
            "matresource",
            "matresourcenum",
            "baseunit",
            "precision",
    };

    /**
     * Process and route columns copied from getProcessInfo's dataset; they join the show keys only
     * when showProcess is on, and doTransform always treats them as detail columns to clear or
     * drop.
     */
    private static final String[] processFields = {
            "routenumber",        //工艺路线编码
            "processsnum",
            "processseq",//工序号
            "oprno", //作业号
            "workcenter"
    };


    /**
     * Per-line cost dimensions that doTransform always adds to the show keys; together with
     * processFields they form clearFields, the columns the summary view removes.
     */
    private static final String[] detailFields = {
            "mfgelementnum",
            "mfgelement",
            "mfgsubelementnum",
            "mfgsubelement",
            "mat",
            "resource",
            "matresource",
            "matresourcenum",
            "baseunit",
            "precision",
    };
    /**
     * Supplies every filter (org, cost account, cost type, order entries, cost objects, dates) and
     * every display switch read in this class.
     */
    private ProExecutionCostAnalParam proExecutionCostAnalParam;

    /**
     * Report context; its show-key-column set is both changed here and used as a group key, and
     * its current job turns ORM and DataSet inputs into DataSetX.
     */
    private ReportDataCtx ctx;

    /**
     * Lazy cache for getMatSubElementIds; null means the query has not run yet, so the lookup
     * happens at most once per instance.
     */
    private Set<Long> matSubElementIds =null;


    /**
     * Only stores the arguments; all queries run later inside doTransform.
     */
    public ProExecutionNewHandleDataRow(ProExecutionCostAnalParam proExecutionCostAnalParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.proExecutionCostAnalParam = proExecutionCostAnalParam;


    }

    /**
     * Fills empty mainproobj first because both reduce branches group by it. It adds the key
     * columns before building detail data, since getDetailData and getAcaDetailData group by
     * ctx.getShowKeyCols(). Then it picks the SCA or ACA path, reduces per main project object and
     * reshapes for the summary or detail view. It filters zero rows, computes differences and
     * sorts. The sort keys depend on showsum and showProcess.
     */
    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //处理多维调整单主项目成本对象字段

        srcData = setMainCostobjectInfo(srcData);

        // Adding the process columns only here means they become group keys, and so split lines
        // per process, only when the process view is requested.
        if (proExecutionCostAnalParam.getShowProcess()) {
            ctx.getShowKeyCols().addAll(Arrays.asList(processFields));
        }
        ctx.getShowKeyCols().addAll(Arrays.asList(detailFields));
        ctx.getShowKeyCols().add("costobject");
        ctx.getShowKeyCols().add("tradetype");

        // Accounting periods are used only by the non-ACA path, where they limit the bills read
        // for actual costs.
        Set<Long> periodIds = getPeriodIds();

        DataSetX resultDsx = null;
        // ACA takes actuals from calculation results, and other apps from allocation, absorption
        // and adjustment bills; both return lines carrying the same measure columns for the reduce
        // step.
        if ("aca".equals(proExecutionCostAnalParam.getAppNum())) {
            resultDsx = getAcaDetailData(srcData);//实际数据，计划数据，标准数据

        } else {
            resultDsx = getDetailData(srcData,periodIds);//实际数据，计划数据，标准数据
        }


        // clearFields collects the line-level dimensions, and productCols is what remains of the
        // show keys without them and without tradetype, i.e. the product-level columns; both sets
        // are handed to the reduce function.
        Set<String> clearFields = new HashSet<>(10);
        clearFields.addAll(Arrays.asList(processFields));
        clearFields.addAll(Arrays.asList(detailFields));
        Set<String> productCols = new HashSet<>(ctx.getShowKeyCols());
        productCols.removeAll(clearFields);
        productCols.remove("tradetype");

        // Fills or reuses the cached material sub-element ids so the reduce function can tell
        // material lines from resource lines.
        Set<Long> matSubElementIds = getMatSubElementIds();

        if ("aca".equals(proExecutionCostAnalParam.getAppNum())) {
            // Grouping by mainproobj sends every line of a main project object and all its
            // subordinate cost objects to one reduceGroup call, with the amount precision for
            // rounding.
            resultDsx = resultDsx.groupBy(new String[]{"mainproobj"}).
                    reduceGroup(new AcaProExecutonCalcTradeDealFunction(
                            proExecutionCostAnalParam.getAmtPrecision(),
                            clearFields, productCols,matSubElementIds));

        } else {
            resultDsx = resultDsx.groupBy(new String[]{"mainproobj"}).
                    reduceGroup(new ProExecutonCalcTradeDealFunction(
                            proExecutionCostAnalParam.getAmtPrecision(),
                            clearFields, productCols,matSubElementIds));
        }

       // Summary view: keeps only rows whose tradetype is empty, '3' or '4', and removes the
       // detail columns plus probill, outputqty and outputamount.
       if(proExecutionCostAnalParam.getShowsum()){ //投入汇总
           resultDsx = resultDsx.filter("tradetype in('','3','4')");
           // Intersecting with the current field names limits the removal to detail columns the
           // dataset actually has, for example process columns when showProcess is off.
           Set<String> resultFieldNames =new HashSet<>(Arrays.asList(resultDsx.getRowMeta().getFieldNames()));
           clearFields.add("probill");
           clearFields.add("outputqty");
           clearFields.add("outputamount");
           resultFieldNames.retainAll(clearFields);
           resultDsx=resultDsx.removeFields(resultFieldNames.toArray(new String[0]));
       }else{
           // Detail view: optionally tags lines whose material is a bulk material, then re-sums
           // the six measures by the reduced show keys.
           if(proExecutionCostAnalParam.getShowBulk()){//显示散装物料
               // Passing null leaves out the material filter, so every bulk material visible to
               // the org is read.
               DataSetX matBluk = getBulkMatDataSet(null);
               // Left join on mat = masterid keeps every line; isbulk is filled only for materials
               // found by getBulkMatDataSet and is null otherwise.
               resultDsx =resultDsx.leftJoin(matBluk).on("mat","masterid").select(resultDsx.getRowMeta().getFieldNames(),new String[]{"isbulk"});
               // isbulk becomes a group key so bulk and non-bulk lines stay on separate rows in
               // the re-sum below.
               ctx.getShowKeyCols().add("isbulk");
           }
           // 分组去掉
           ctx.getShowKeyCols().remove("unit");
           // Dropping unit, mat, resource and probill from the shared key set makes the following
           // groupBy merge lines that differ only in these columns; this change to ctx stays
           // visible to later users of the context.
           ctx.getShowKeyCols().remove("mat");
           ctx.getShowKeyCols().remove("resource");
           ctx.getShowKeyCols().remove("probill");
           // 重新分组求和
           resultDsx = resultDsx.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                   .sum("actualqty").sum("actualamt")
                   .sum("planqty").sum("planamt")
                   .sum("standardqty").sum("standardamt");
       }


        //过滤数量金额全0的行
        resultDsx= resultDsx.filter("planqty !=0 or planamt !=0 or actualqty !=0 or actualamt !=0 or standardqty!=0 or standardamt!=0 or tradetype in('0','3','4')");//过滤数量金额都为0的数据

        //差异计算节点

        resultDsx =resultDsx.addFields(new Field[]{
                new Field("planqtydiff", DataType.BigDecimalType),//实际数量-计划数量分析
                new Field("planamtdiff", DataType.BigDecimalType),//实际金额-计划金额分析
                new Field("standardqtydiff", DataType.BigDecimalType),//实际-标准分析
                new Field("standardamtdiff", DataType.BigDecimalType),//实际-标准分析
                new Field("planstandardqtydiff", DataType.BigDecimalType),//计划-标准分析
                new Field("planstandardamtdiff", DataType.BigDecimalType),//计划-标准分析
                new Field("currency",DataType.LongType),//币别
        }, new Object[]{
                BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,proExecutionCostAnalParam.getCurrencyId()
        });

        // The six difference columns and currency were added just above with zero defaults and the
        // parameter's currency id, so ProExecutionDiffCalcFunction can overwrite them row by row.
        resultDsx =resultDsx.map(new ProExecutionDiffCalcFunction());

        //排序
        if(proExecutionCostAnalParam.getShowsum()){
            // Summary rows have no process or material columns left, so they sort only by main
            // object, source bill, trade type and bill row.
            return resultDsx.orderBy(new String[]{"mainproobj", "srcbillnumber", "tradetype", "srcbillrow"});
        }else{
            // With process columns present, lines sort by process number, sequence and operation
            // before sub-element and material number.
            if (proExecutionCostAnalParam.getShowProcess()) {
                return resultDsx.orderBy(new String[]{
                        "mainproobj", "srcbillnumber", "tradetype", "srcbillrow", "processsnum", "processseq", "oprno","mfgsubelementnum","matresourcenum"});
            }
            return resultDsx.orderBy(new String[]{
                    "mainproobj", "srcbillnumber", "tradetype", "srcbillrow", "mfgsubelementnum","matresourcenum"});
        }



    }



    /**
     * 查询时间段的会计期间id
     *
     * @return 会计期间id
     */
    private Set<Long> getPeriodIds() {
        // Collects the accounting-period ids from the period containing the start date up to the
        // cost account's current period. Only periods of the period type in the account's calc
        // policy count, and adjustment periods are excluded.
        Long costaccountId = proExecutionCostAnalParam.getCostAccountId();
        DynamicObject beginPeriod = PeriodHelper.getPeriodByDate(proExecutionCostAnalParam.getStartDate(), costaccountId);
        DynamicObject endPeriod = PeriodHelper.getCurrentPeriod(costaccountId);

        QFilter filter = new QFilter("id", "=", costaccountId);
        String fields = "calpolicy,calpolicy.periodtype";
        // The period type comes from the cost account's calc policy; a missing account makes the
        // filter periodtype = 0.
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", fields, new QFilter[]{filter});

        // A missing current period sets the upper bound to 0, so only ids at most 0 qualify; a
        // missing start period sets the lower bound to 0, which leaves the range open downward.
        QFilter endPeriodFilter = new QFilter("id", "<=", endPeriod == null ? Long.valueOf(0) : endPeriod.get("id"));
        QFilter beginPeriodFilter = new QFilter("id", ">=", beginPeriod == null ? Long.valueOf(0) : beginPeriod.get("id"));
        QFilter periodTypeFilter = new QFilter("periodtype", "=", costAccount == null ? 0L : costAccount.getLong("calpolicy.periodtype"));
        QFilter adjustPeriodFilter = new QFilter("isadjustperiod", "=", Boolean.FALSE);

        Set<Long> periodIds = new HashSet<>();
        // Only the id column is read from the period query; name and number are fetched but not
        // used.
        DataSet ds = QueryServiceHelper.queryDataSet("ProExecutionHandleDataRow-algo", "bd_period", "id,name,number", new QFilter[]{endPeriodFilter, beginPeriodFilter, periodTypeFilter, adjustPeriodFilter}, null);
        for (Row row : ds) {
            periodIds.add(row.getLong("id"));
        }
        // The dataset is closed after its ids are copied into the set.
        ds.close();
        return periodIds;
    }

    /**
     * 组装列表明细数据
     *
     * @param srcData 数据集
     * @param periodIds 期间
     */
    private DataSetX getDetailData(DataSetX srcData,Set<Long> periodIds) {


        //关联工艺路线信息
        DataSetX  processDataSetX =getProcessInfo();
        //完工数据
        DataSetX factDataSetX = getFactDataSetX(srcData, processDataSetX);
        //1-实际数据
        DataSetX actualDataSetX = relaActualDataSetX(srcData, processDataSetX,periodIds);
        //2-计划数据
        DataSetX planDataSetX = null;
        // Plan rows are built only when the plan switch is on; otherwise planDataSetX stays null,
        // and the union below is guarded by the same switch.
        if (proExecutionCostAnalParam.getShowPlanCost()) {
            planDataSetX = relaPlanDataSetX(srcData, processDataSetX);
        }



        //将价格和数据整合到一个表
        DataSetX resultDsx = actualDataSetX.addFields(new Field[]{
                new Field("outputqty", DataType.BigDecimalType),
                new Field("outputamount", DataType.BigDecimalType),
                new Field("productplanqty",DataType.BigDecimalType),
                new Field("planqty", DataType.BigDecimalType),
                new Field("planamt", DataType.BigDecimalType),
                new Field("standardqty", DataType.BigDecimalType),
                new Field("standardamt", DataType.BigDecimalType),
                new Field("tradetype", DataType.StringType)
        }, new Object[]{
                BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO," ",

        });
        // Actual lines carry zero plan, standard and output columns and a one-space tradetype; the
        // plan and standard lines are merged in with DataSetXHelper.unionIfRowDiff.
        if(proExecutionCostAnalParam.getShowPlanCost()){
            resultDsx= DataSetXHelper.unionIfRowDiff(resultDsx,planDataSetX);
        }
        // 完工和计划产量列
        DataSetX productRow = null;

        //是否比对标准差异还是标准差异和计划比对 标准 、标准计划 参与单位差异计算
        if (proExecutionCostAnalParam.getShowStandardCost()) {
            // With standard cost shown, getFactDataSetX returns source rows joined with standard
            // lines, so they are merged as ordinary lines rather than used as a side table.
            resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, factDataSetX);

            // Output and plan quantities are taken as the per-cost-object maximum over all merged
            // lines: actual lines carry 0 and fact lines the real output, e.g. max(0, 50) = 50.
            productRow = resultDsx.groupBy(new String[]{"costobject"})
                    .max("outputqty")
                    .max("productplanqty")
                    .max("outputamount");
        } else if(proExecutionCostAnalParam.getShowPlanCost()){

            // Plan only: plan output comes from the plan lines, and output quantity and amount are
            // joined from getFactDataSetX, which in this mode returns one summed row per cost
            // object.
            productRow = resultDsx.groupBy(new String[]{"costobject"})
                    .max("productplanqty");
            productRow = productRow.leftJoin(factDataSetX).on("costobject", "costobject")
                    .select(productRow.getRowMeta().getFieldNames(), new String[]{"outputqty","outputamount"});
        }
        else {
            // Neither plan nor standard: the per-cost-object fact rows serve as the product rows,
            // with plan output fixed to zero.
            productRow = factDataSetX.addFields(new Field[]{
                    new Field("productplanqty",DataType.BigDecimalType),
            }, new Object[]{
                    BigDecimal.ZERO
            });
        }


        // Scales plan and standard quantities of resource lines by 1/60 with 10 decimals, half-up;
        // e.g. 90 becomes 1.5000000000 and 100 becomes 1.6666666667. Actual quantity is left
        // unchanged.
        resultDsx = resultDsx.map(new MapFunction() { // 增加表达算法
            @Override
            public RowX map(RowX rowX) {
                Long resource = rowX.getLong(sourceRowMeta.getFieldIndex("resource"));
                if (!CadEmptyUtils.isEmpty(resource)) { //如果是资源，标准数量和计划数量要除以60
                    rowX.set(sourceRowMeta.getFieldIndex("standardqty"), rowX.getBigDecimal(
                            getSourceRowMeta().getFieldIndex("standardqty")).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
                    rowX.set(sourceRowMeta.getFieldIndex("planqty"), rowX.getBigDecimal(
                            getSourceRowMeta().getFieldIndex("planqty")).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });



        // Re-sums the six measures by the current show keys; output and plan-output columns are
        // not keys, so they are dropped here and re-attached below.
        resultDsx=resultDsx.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                .sum("actualqty").sum("actualamt")   //实际
                .sum("planqty").sum("planamt")       //计划
                .sum("standardqty").sum("standardamt");//标准

        // Output figures are joined per cost object after the sum, so two lines of one cost object
        // each show output 50 instead of a summed 100.
        return resultDsx.leftJoin(productRow).on("costobject","costobject").
                select(resultDsx.getRowMeta().getFieldNames(),   new String[]{"outputqty","productplanqty","outputamount"});

    }



    /**
     * 组装列表明细数据(ACA查询)
     *
     * @param srcData 数据集
     */

    private DataSetX  getAcaDetailData(DataSetX srcData){

        // Returns null unless showProcess is on; every later process join checks for null.
        DataSetX  processDataSetX =getProcessInfo();
        // getAcaCalcResultDataSetX adds the main material ids to this set only when standard or
        // plan is shown; getStdDataSetX then reads standards for them.
        Set<Long> materialIds = new HashSet<>(10);

        //1-实际数据
        DataSetX actualDataSetX = getAcaCalcResultDataSetX(srcData,processDataSetX,materialIds);
        //2-计划数据
        DataSetX planDataSetX = null;
        if (proExecutionCostAnalParam.getShowPlanCost()) {
            planDataSetX = relaPlanDataSetX(srcData, processDataSetX);
        }
        //3-标准数据 需要按子物料来 取和实际数据一样的结构
        DataSetX stdDataSetX  = null;
        DataSetX unitStdDataSetX = null;
        // Standard lines are also needed for plan-only reports, because the per-cost-object
        // standard totals feed the standardcost column joined onto the product rows.
        if (proExecutionCostAnalParam.getShowStandardCost() || proExecutionCostAnalParam.getShowPlanCost()) {
            stdDataSetX = getStdDataSetX(actualDataSetX, materialIds);
            unitStdDataSetX = stdDataSetX.groupBy(new String[]{"costobject"}).sum("standardamt","standardcost");
        }
        // Only when standard cost itself is shown are the standard lines reshaped and matched to
        // process columns so they can sit beside the actual lines.
        if (proExecutionCostAnalParam.getShowStandardCost()) {
            //匹配子物料 ID
            stdDataSetX = relaStdDataSetX(stdDataSetX,processDataSetX);
        }
        //将价格和数据整合到一个表
        DataSetX resultDsx = actualDataSetX.addFields(new Field[]{
                new Field("productplanqty", DataType.BigDecimalType),
                new Field("planqty", DataType.BigDecimalType),
                new Field("planamt", DataType.BigDecimalType),
                new Field("tradetype", DataType.StringType),
                new Field("standardqty", DataType.BigDecimalType),
                new Field("standardamt", DataType.BigDecimalType)

        }, new Object[]{
                BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO," ",BigDecimal.ZERO,BigDecimal.ZERO,

        });
        // Plan and standard lines are merged onto the actual lines, which carry zeros and a
        // one-space tradetype in the added columns.
        if(proExecutionCostAnalParam.getShowPlanCost()){
            resultDsx= DataSetXHelper.unionIfRowDiff(resultDsx,planDataSetX);
        }

        if (proExecutionCostAnalParam.getShowStandardCost()) {
            resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx,stdDataSetX);
        }

        // Resource lines lose their material name and number first, so the next check treats them
        // as empty-name lines. Every line with an empty matresource is marked resource 1L, and its
        // plan and standard quantities are divided by 60 (10 decimals, half-up), e.g. 120 becomes
        // 2.0000000000.
        resultDsx = resultDsx.map(new MapFunction() { // 增加表达算法
            @Override
            public RowX map(RowX rowX) {

                Long resource = rowX.getLong(sourceRowMeta.getFieldIndex("resource"));
                if (!CadEmptyUtils.isEmpty(resource)) { //如果是资源，清空物料名称和编码

                    rowX.set(sourceRowMeta.getFieldIndex("matresource"),"");
                    rowX.set(sourceRowMeta.getFieldIndex("matresourcenum"),"");
                }
                if (CadEmptyUtils.isEmpty(rowX.getString(sourceRowMeta.getFieldIndex("matresource")))){
                    rowX.set(sourceRowMeta.getFieldIndex("resource"),1L);
                    rowX.set(sourceRowMeta.getFieldIndex("standardqty"),rowX.getBigDecimal(
                            getSourceRowMeta().getFieldIndex("standardqty")).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
                    rowX.set(sourceRowMeta.getFieldIndex("planqty"), rowX.getBigDecimal(
                            getSourceRowMeta().getFieldIndex("planqty")).divide(new BigDecimal("60"), 10, RoundingMode.HALF_UP));
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

        //按成本对象取计划产量
        DataSetX productPlanQtyRow = resultDsx.groupBy(new String[]{"costobject"}).max("productplanqty");
        //取每个计算对象的主物料的完工数量然后在求最大值
        DataSetX   productRow = resultDsx.filter("mfgsubelement = 0L").groupBy(new String[]{"costobject"}).max("outputqty").max("outputamount");

        // Output is the maximum over main-material lines (mfgsubelement 0) per cost object. The
        // inner join with plan output drops cost objects that have no main-material line.
        productRow =productRow.join(productPlanQtyRow).on("costobject","costobject").
                select(productRow.getRowMeta().getFieldNames(),
                        new String[]{"productplanqty"});

        // Without plan or standard data there is no standard table, so standardcost is added as
        // zero; otherwise it is left-joined per cost object.
        if (!proExecutionCostAnalParam.getShowStandardCost() && !proExecutionCostAnalParam.getShowPlanCost()) {
            productRow = productRow.addFields(new Field[]{
                    new Field("standardcost", DataType.BigDecimalType)
            }, new Object[]{
                    BigDecimal.ZERO
            });
        }else{
            productRow = productRow.leftJoin(unitStdDataSetX).on("costobject","costobject").
                    select(productRow.getRowMeta().getFieldNames(),
                            new String[]{"standardcost"});
        }


         // Resource handling is delegated to ProExecutionDealReourceFunction with the cached
         // material sub-element ids, before the regrouping by show keys.
         resultDsx = resultDsx.map(new ProExecutionDealReourceFunction(getMatSubElementIds()));//处理资源

         // Sums the six measures per show-key combination; output, plan output and standardcost
         // are re-attached per cost object afterwards so they are not summed across lines.
         resultDsx = resultDsx.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                 .sum("actualqty").sum("actualamt")   //实际
                 .sum("planqty").sum("planamt")       //计划
                 .sum("standardqty").sum("standardamt");//标准


         resultDsx = resultDsx.leftJoin(productRow).on("costobject","costobject").
                 select(resultDsx.getRowMeta().getFieldNames(),
                         new String[]{"outputqty","productplanqty","outputamount","standardcost"});//标准金额



         // Lines without a base unit are removed, and then lines whose six measures are all zero;
         // unlike doTransform's filter, this one keeps no tradetype exception.
         resultDsx= resultDsx.filter("baseunit is not null");
         resultDsx = resultDsx.filter("planqty !=0 or planamt !=0 or actualqty !=0 or actualamt !=0 or standardqty!=0 or standardamt!=0");

        return resultDsx;

    }

    /**
     * 匹配ACA物料标准价格数据，复制并设置行内容
     *
     * @param actualDataSetX 主物料数据
     * @param materialIds  物料ids
     * @return 子物料标准成本数据集
     */
    private DataSetX getStdDataSetX(DataSetX actualDataSetX,Set<Long> materialIds) {
        // getAcaMatSubItemStdDataSet removes from materialIds every id it finds in simulation
        // results, so the caller's set keeps only the ids that needed the fallback query.
        DataSet matCostDs = getAcaMatSubItemStdDataSet( materialIds,proExecutionCostAnalParam.getCostTypeId());
        DataSetX matCostDsx = ctx.getCurrentJob().fromInput(new DataSetInput(matCostDs));

        // Main-material lines (mfgsubelement 0) are reduced to one row per standard record id and
        // order/cost-object context, summing outputqty, to supply context for the standard lines.
        DataSetX mainActualDataSetX = actualDataSetX.filter("mfgsubelement = 0L").
                select(new String[]{"id","costobjectnumber", "costobject", "mainproobj","probill",
                        "producttype", "bizstatus",
                        "srcbillnumber", "srcbillrow", "product", "unit", "outputqty","mfgsubelement"}).
                groupBy(new String[]{"id","costobjectnumber", "costobject", "mainproobj","probill",
                        "producttype", "bizstatus",
                        "srcbillnumber", "srcbillrow", "product", "unit","mfgsubelement"}).sum("outputqty");
        // The inner join on id drops standard lines with no matching main-material line; one
        // standard record shared by several cost objects yields one copy per cost object.
        matCostDsx = matCostDsx.join(mainActualDataSetX).on("id","id").select(matCostDsx.
                getRowMeta().getFieldNames(),
                new String[]{"costobjectnumber", "costobject", "mainproobj","probill","producttype",
                        "bizstatus",
                        "srcbillnumber", "srcbillrow", "product", "unit","outputqty"});
        return matCostDsx;

    }
    //比对处理结构--》和实际对接 处理资源  资源数量

    private DataSetX relaStdDataSetX(DataSetX matCostDsx,DataSetX processDataSetX) {
        // Null passes straight through, matching callers that skip standard data.
        if (matCostDsx == null) {
            return matCostDsx;
        }

        Set<Long> matSubElementIds  = getMatSubElementIds();

        matCostDsx = matCostDsx.map(new MapFunction() { // 增加表达算法
            @Override
            public RowX map(RowX rowX) {
                Long mfgsubelement = rowX.getLong(sourceRowMeta.getFieldIndex("mfgsubelement"));
                // Lines whose sub-element is not a material sub-element become resource lines: the
                // resource name and number (empty if null) go into the material columns, with unit
                // 10L, precision 2 and mat 0. Material lines get resource 0.
                if (!matSubElementIds.contains(mfgsubelement)) {
                    //拿出资源
                    String matresource = rowX.getString(getSourceRowMeta().getFieldIndex("resourcename"));
                    String matresourcenum = rowX.getString(getSourceRowMeta().getFieldIndex("resourcenum"));
                    rowX.set(sourceRowMeta.getFieldIndex("matresource"), matresource == null ? "" : matresource);
                    rowX.set(sourceRowMeta.getFieldIndex("matresourcenum"), matresourcenum == null ? "" : matresourcenum);
                    rowX.set(sourceRowMeta.getFieldIndex("baseunit"), 10L);
                    rowX.set(sourceRowMeta.getFieldIndex("precision"), 2);
                    rowX.set(sourceRowMeta.getFieldIndex("mat"), 0L);
                } else {
                    rowX.set(sourceRowMeta.getFieldIndex("resource"), 0L);
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

        //关联工序信息
        if (processDataSetX != null) {
            // Process columns are matched on order entry and process route; the left join keeps
            // lines without a match, leaving their process columns empty.
            matCostDsx = matCostDsx.leftJoin(processDataSetX).on("probill", "mftorderentryid")
                    .on("processrouteid", "processrouteid")
                    .select(matCostDsx.getRowMeta().getFieldNames(),processFields);
        }


        // Each standard record id is reduced by ProExectutionStdCalcFunction with the amount
        // precision.
        matCostDsx =matCostDsx.groupBy(new String[]{"id"}).reduceGroup(new ProExectutionStdCalcFunction(proExecutionCostAnalParam.getAmtPrecision()));
        //过滤掉 产量列
        String[] fieldNames = matCostDsx.getRowMeta().getFieldNames();
        // outputqty is dropped so the standard lines carry no output of their own; output reaches
        // lines only through the later per-cost-object join.
        List<String> fieldList = Lists.newArrayList(fieldNames);
        fieldList.remove("outputqty");
        matCostDsx =  matCostDsx.select(fieldList.toArray(new String[0]));

        return matCostDsx;
    }

    /**
     * 处理多维调整单计算对象是多维调整单且主项目成本对象为空的数据，将计算对象值给主项目成本对象
     * @param srcData 需要处理的数据集
     * @return 数据集
     */
    private DataSetX setMainCostobjectInfo(DataSetX srcData) {
        // Rows with an empty mainproobj take their own costobject as main project object, e.g.
        // mainproobj 0 with costobject 123 becomes 123, so the later group by mainproobj gives
        // each such object its own group.
        srcData = srcData.map(new MapFunction() {
            @Override
            public RowX map(RowX rowX) {

                Long mainproobj = rowX.getLong(sourceRowMeta.getFieldIndex("mainproobj"));
                if (CadEmptyUtils.isEmpty(mainproobj)) {
                    rowX.set(sourceRowMeta.getFieldIndex("mainproobj"), rowX.getLong(
                            sourceRowMeta.getFieldIndex("costobject")));
                }

                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });
        return srcData;
    }

    /**
     * 关联计划数据
     *
     * @param srcData 数据集
     * @param processDataSetX 工序
     * @return 数据集
     */
    private DataSetX relaPlanDataSetX(DataSetX srcData,DataSetX processDataSetX) {
        // Plan results are limited to the org, cost type and selected order entries, bill status
        // "B", calcbasis "0" or "1", and the default expiry date from DateUtils.
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", proExecutionCostAnalParam.getOrgId()));
        filters.add(new QFilter("costtype", "=", proExecutionCostAnalParam.getCostTypeId()));
        filters.add(new QFilter("orderentryid", "in", proExecutionCostAnalParam.getProBillIds()));
        filters.add(new QFilter("billstatus", "=", "B"));
        filters.add(new QFilter("entryentity.calcbasis", "in", new String[]{"0", "1"}));
        filters.add(new QFilter("expdate", "=", DateUtils.getDeFaultExpDate()));

        String queryFields = "orderentryid," +
                "planqty productplanqty," +
                "entryentity.manftechentryid pcmprocessentryid," +
                "entryentity.subelement mfgsubelement," +
                "entryentity.subelement.number mfgsubelementnum," +
                "entryentity.submaterial mat," +
                "entryentity.submaterial.name matresource," +
                "entryentity.submaterial.number matresourcenum," +
                "entryentity.submaterial.baseunit baseunit," +
                "entryentity.submaterial.baseunit.precision precision," +
                "entryentity.resource resource," +
                "entryentity.resource.number resourcenum," +
                "entryentity.resource.name resourcename," +
                "entryentity.needqty planqty," +
                "entryentity.needamount planamt," +
                "entryentity.calcbasis calcbasis";
        // Each row is one plan line with the product's plan quantity in productplanqty and the
        // line's needed quantity and amount as planqty and planamt.
        OrmInput ormInputInit = new OrmInput("queryMatDataSetX", "sca_plancostcalcresult", queryFields,
                filters.toArray(new QFilter[]{}));

        DataSetX planDataSetX = ctx.getCurrentJob().fromInput(ormInputInit);


       //资源行设置资源名称、编号和单位


        planDataSetX = planDataSetX.map(new MapFunction() {
            @Override
            public RowX map(RowX rowX) {
                Long mat =rowX.getLong(sourceRowMeta.getFieldIndex("mat"));
                // Lines with calcbasis "0" and no material are resource lines: resource name and
                // number replace the material columns, with unit 10L (marked as minutes) and
                // precision 2.
                if("0".equals(rowX.getString(sourceRowMeta.getFieldIndex("calcbasis"))) && CadEmptyUtils.isEmpty(mat)){
                    rowX.set(sourceRowMeta.getFieldIndex("matresource"),rowX.getString(
                            getSourceRowMeta().getFieldIndex("resourcename")));
                    rowX.set(sourceRowMeta.getFieldIndex("matresourcenum"),rowX.getString(
                                    getSourceRowMeta().getFieldIndex("resourcenum")));
                    rowX.set(sourceRowMeta.getFieldIndex("baseunit"),10L);//分钟
                    rowX.set(sourceRowMeta.getFieldIndex("precision"),2);//精度



                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });


        //关联元素ID

        OrmInput eleRelDataSet = new OrmInput("queryElementRelDataSetX", "cad_elementdetail",
                "element mfgelement," +
                        "element.number mfgelementnum," +
                        "subelement", null);
        // The element id and number are looked up from the sub-element through cad_elementdetail,
        // read without a filter; the left join keeps plan lines with no match.
        DataSetX eleRelDataSetX = ctx.getCurrentJob().fromInput(eleRelDataSet);
        planDataSetX = planDataSetX.leftJoin(eleRelDataSetX).on("mfgsubelement", "subelement")
                .select(planDataSetX.getRowMeta().getFieldNames(), new String[]{"mfgelement", "mfgelementnum"});

        //关联工序信息
        if(processDataSetX !=null){
            // Process columns are matched on both the process entry and the order entry so a
            // process entry is only taken from its own order.
            planDataSetX = planDataSetX.leftJoin(processDataSetX).on("pcmprocessentryid","processentryid").on("orderentryid", "mftorderentryid")
                    .select(planDataSetX.getRowMeta().getFieldNames(),
                            processFields);
        }

        //和完工、实际数据关联
        Set<String> actFields = new HashSet<>(Arrays.asList(planDataSetX.getRowMeta().getFieldNames()));
        // orderentryid is the join key matched by probill, so it is not copied; pcmprocessentryid
        // is kept only when process columns are joined.
        actFields.remove("orderentryid");
        if(processDataSetX == null){
            actFields.remove("pcmprocessentryid");
        }

        // The inner join gives each source row one copy per plan line of its order entry and drops
        // source rows without plan lines.
        srcData = srcData.join(planDataSetX).on("probill", "orderentryid").select(srcData.getRowMeta().getFieldNames(),
                actFields.toArray(new String[]{})
        );

        return srcData;
    }

    //公共取分区子物料ID方法，物料行特殊处理
    private Set<Long> getMatSubElementIds(){
        // Returns the cached set after the first call; later changes to sub-element data are not
        // seen by the same instance.
        if(matSubElementIds!=null){
            return matSubElementIds;
        }
        Set<Long> matIds = new HashSet<>(16);
        // Material sub-elements are the cad_subelement records whose type equals "001".
        QFilter matFilter = new QFilter("type", "=", "001");
        DynamicObjectCollection subElements = QueryServiceHelper.query("cad_subelement", "id", new QFilter[]{matFilter});
        for (DynamicObject subElement : subElements) {
            matIds.add(subElement.getLong("id"));
        }
        matSubElementIds = matIds;
        return matSubElementIds;
    }

    /**
     * 工艺路线信息处理
     *
     * @return 数据集
     */
    private DataSetX getProcessInfo() {
        // Returns null when the process view is off, which every caller checks before joining
        // process columns.
        if (!proExecutionCostAnalParam.getShowProcess()) {
            return null;
        }

        // Route ids are collected from the process structures of the selected orders and then used
        // to read route numbers per process entry.
        QFilter stfilter = new QFilter("mftorderentryid","in", proExecutionCostAnalParam.getProBillIds());

        DataSet routeDs = QueryServiceHelper.queryDataSet("relationProcessInfo", "cad_processstructure",
                "processrouteid", stfilter.toArray(), null);
        Set<Long> routeIds = ScaCalcHelper.getLongIdSetFromDs(routeDs, "processrouteid", false);
        OrmInput routeInfo = new OrmInput("queryRouteProcess", "pdm_route",
                "processentry.id processentryid, number routenumber", new QFilter[]{
                new QFilter("processentry.id", "in", routeIds)});

          // A fresh filter with the same condition is built for the second query on the process
          // structure.
          stfilter = new QFilter("mftorderentryid","in", proExecutionCostAnalParam.getProBillIds());

        OrmInput ormInputInit = new OrmInput("relationProcessInfo", "cad_processstructure",
                "mftorderentryid,id processentryid,processrouteid," +
                        "billno processsnum,workcenter,processseq,oprno,srcprocessid", stfilter.toArray());

         // Cost objects expose probill twice, as mainprobill and as mftorderentryid, so one copy
         // can be replaced by the main project's order below.
         QFilter filter = new QFilter("id","in", proExecutionCostAnalParam.getCostObjectIds());
         OrmInput cbOrmInit = new OrmInput("relationProcessInfo",
                 "cad_costobject",
                 "id costobject,probill as mainprobill,probill as mftorderentryid,mainproobj",
                 filter.toArray());

        DataSetX dataSetX = ctx.getCurrentJob().fromInput(ormInputInit);
        DataSetX routeInfoX = ctx.getCurrentJob().fromInput(routeInfo);

        dataSetX = dataSetX.map(new MapFunction() {

            @Override
            public RowX map(RowX rowX) {
                // Cuts the last two '-' segments from the process number, e.g. "R-10-2-5" becomes
                // "R-10"; with fewer than two dashes, such as "R-10", the number is left
                // unchanged.
                String processnum = rowX.getString(sourceRowMeta.getFieldIndex("processsnum"));
                int lastIndex = processnum.lastIndexOf('-');
                if(lastIndex != -1){
                    String subStr = processnum.substring(0, lastIndex);
                    int secondLastIndex = subStr.lastIndexOf('-');
                    if(secondLastIndex != -1){
                        processnum= subStr.substring(0, secondLastIndex);
                        rowX.set(sourceRowMeta.getFieldIndex("processsnum"), processnum);
                    }
                }

                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

      // 关联编码和查主项目成本对象
       dataSetX = dataSetX.leftJoin(routeInfoX).on("processrouteid", "processentryid")
                .select(dataSetX.getRowMeta().getFieldNames(),
                        new String[]{"routenumber"});

        // Splits cost objects into subordinate ones (mainproobj not 0) and main ones (mainproobj
        // 0).
        DataSetX cbdataSetX = ctx.getCurrentJob().fromInput(cbOrmInit);
        //过滤 计算,等于主项目 成本对象，适配类型 多维调整单

        DataSetX cbjoinSideDsx = cbdataSetX.filter("mainproobj<>0");
        // A subordinate cost object is joined to its main project object's row, so its mainprobill
        // becomes the main object's order while mftorderentryid stays its own order.
        cbjoinSideDsx = cbjoinSideDsx.join(cbdataSetX).on("mainproobj","costobject").
                select(new String[]{"costobject","mftorderentryid","mainproobj"},//计算对象
                        new String[]{"mainprobill"});//主项目完工orderid
        // Main cost objects keep their own order as mainprobill, so the union maps every cost
        // object to the order whose process structure applies.
        DataSetX cbMainDsx = cbdataSetX.filter("mainproobj=0");
        cbMainDsx = DataSetXHelper.union(cbjoinSideDsx,cbMainDsx);

        // Process rows are joined on their order = mainprobill, so each cost object receives the
        // processes of its main project's order, tagged with the cost object's own order in
        // mftorderentryid.
        dataSetX = dataSetX.join(cbMainDsx).on("mftorderentryid","mainprobill").
                select(new String[]{"processentryid",
                                "processrouteid",
                                "processsnum",
                                "workcenter",
                                "processseq",
                                "oprno",
                                "srcprocessid",
                                "routenumber"}, //连接表
                        new String[]{"mftorderentryid","mainprobill"});//主项orderid(避免冲突)

        return dataSetX;
    }

    /**
     * 完工数据处理
     */
    private DataSetX getFactDataSetX(DataSetX srcData,DataSetX processDataSetX) {
        // Reads completed-output bills for the cost account and selected cost objects with status
        // 'C' and app number "sca", plus the group-cost org filter.
        List<QFilter> filters = new ArrayList<>(10);
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, proExecutionCostAnalParam.getCostAccountId(), "cad_factnedoutputbill", false));
        filters.add(new QFilter("appnum", "=", "sca"));
        filters.add(new QFilter("entryentity.costobject", "in", proExecutionCostAnalParam.getCostObjectIds()));
        filters.add(new QFilter("entrycost.costaccount", "=", proExecutionCostAnalParam.getCostAccountId()));
        filters.add(new QFilter("billstatus", "=", Character.valueOf('C')));
        filters.add(new QFilter("appnum", "=", "sca"));

        DataSet resultDs = QueryServiceHelper.queryDataSet("queryFactnedOutPutBill", "cad_factnedoutputbill",
                "id,entryentity.costobject costobject,entryentity.costobject.probill probill," +
                        "entryentity.qty outputqty,entrycost.amount outputamount,entrycost.matcostid matcostid",
                filters.toArray(new QFilter[]{}), null);

        // Within each bill, cost object, order and material-cost id, quantity is taken as the
        // maximum and amount as the sum.
        resultDs = resultDs.groupBy(new String[]{"id", "costobject","probill","matcostid"}).max("outputqty").sum("outputamount").finish();
        DataSetX factDataSetX = null;

        //处理子物料的标准
        if(proExecutionCostAnalParam.getShowStandardCost()){
            // The material-cost ids are read from a copy, so resultDs can still be handed to the
            // job afterwards.
            DataSet copyResutDs = resultDs.copy().select("matcostid");
            Set<Long> matcostids = ScaCalcHelper.getLongIdSetFromDs(copyResutDs, "matcostid", false);
            // getMatSubItemStdDataSet removes from matcostids the ids it finds in effective
            // results and reads the rest from material cost info.
            DataSet matCostDs = getMatSubItemStdDataSet(matcostids);
            factDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(resultDs));
            //完工数量
            DataSetX factQtyDsx = factDataSetX.groupBy(new String[]{"costobject"}).sum("outputqty").sum("outputamount");
            DataSetX costDsx = ctx.getCurrentJob().fromInput(new DataSetInput(matCostDs));

            // Resource standard lines take the resource name and number (empty if null) into the
            // material columns, with unit 10L, precision 2 and mat 0; material lines get resource
            // 0.
            costDsx = costDsx.map(new MapFunction() { // 统一处理前 item 对应的sub
                @Override
                public RowX map(RowX rowX) {
                    Long resource = rowX.getLong(sourceRowMeta.getFieldIndex("resource"));
                    if (!CadEmptyUtils.isEmpty(resource)) {
                        String matresource = rowX.getString(getSourceRowMeta().getFieldIndex("resourcename"));
                        String matresourcenum = rowX.getString(getSourceRowMeta().getFieldIndex("resourcenum"));
                        rowX.set(sourceRowMeta.getFieldIndex("matresource"), matresource == null ? "" : matresource);
                        rowX.set(sourceRowMeta.getFieldIndex("matresourcenum"), matresourcenum == null ? "" : matresourcenum);
                        rowX.set(sourceRowMeta.getFieldIndex("baseunit"), 10L);//分钟
                        rowX.set(sourceRowMeta.getFieldIndex("precision"), 2);//精度
                        rowX.set(sourceRowMeta.getFieldIndex("mat"), 0L);
                    } else {
                        rowX.set(sourceRowMeta.getFieldIndex("resource"), 0L);

                    }
                    return rowX;
                }

                @Override
                public RowMeta getResultRowMeta() {
                    return sourceRowMeta;
                }
            });

            //关联标准成本对应的子物料编号等
            factDataSetX=factDataSetX.join(costDsx).
                    on("matcostid","matcostid")
                    .select(factDataSetX.getRowMeta().getFieldNames(),
                            new String[]{"processrouteid","mat","mfgelement","mfgelementnum","mfgsubelement","mfgsubelementnum",//标准
                                    "standardamt","standardqty",
                                    "resource","matresource","matresourcenum","baseunit","precision"});

            // Each bill id is reduced by ProExectutionStdCalcFunction with the amount precision.
            factDataSetX = factDataSetX.groupBy(new String[]{"id"}).reduceGroup(new ProExectutionStdCalcFunction(proExecutionCostAnalParam.getAmtPrecision()));

            //关联产量
            srcData =srcData.join(factQtyDsx).on("costobject","costobject").
                    select(srcData.getRowMeta().getFieldNames(),
                            new String[]{"outputamount","outputqty"});

            //合并子物料
           factDataSetX= factDataSetX.groupBy(new String[]{"costobject","probill","processrouteid","mat","mfgelement","mfgelementnum",
                   "mfgsubelement","mfgsubelementnum","resource","matresource","matresourcenum","baseunit","precision"}).
                   sum("standardqty").sum("standardamt");

            //关联工序信息
            if(processDataSetX != null){
                // Process columns are matched on order and process route; the left join keeps
                // unmatched lines.
                factDataSetX= factDataSetX.leftJoin(processDataSetX).on("probill","mftorderentryid").on("processrouteid", "processrouteid")
                        .select(factDataSetX.getRowMeta().getFieldNames(),processFields);
            }
            // Join keys and route id are removed from the copied columns so they do not collide
            // with or duplicate the source row's own columns.
            Set<String> actFields = new HashSet<>(Arrays.asList(factDataSetX.getRowMeta().getFieldNames()));
            actFields.remove("orderentryid");
            actFields.remove("processrouteid");
            actFields.remove("costobject");
            actFields.remove("probill");

            // Each source row, already carrying its output, gets one copy per summed standard line
            // of its cost object; cost objects without standard lines drop out.
            srcData =srcData.join(factDataSetX).on("costobject","costobject").
                    select(srcData.getRowMeta().getFieldNames(),
                            actFields.toArray(new String[0]));

            return srcData;
        }

        // Without standard data, only output quantity and amount per cost object are returned.
        resultDs = resultDs.groupBy(new String[]{"costobject"}).sum("outputqty").sum("outputamount").finish();
        factDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(resultDs));
        return factDataSetX;
    }

    /**
     * 返回成本计算的结果信息
     *
     * @param srcData 数据集
     * @param processDataSetX 工序
     * @param materialIds 物料id
     * @return 数据集
     */
    private DataSetX getAcaCalcResultDataSetX(DataSetX srcData,DataSetX processDataSetX,Set<Long> materialIds) {
        List<QFilter> filters = new ArrayList<>(10);
        DataSet resultDs = null;
        Long orgId = proExecutionCostAnalParam.getOrgId();
        // Calculation results are limited by the group-cost org and cost-account filter and, in
        // each branch, by the selected cost objects.
        filters.add(GroupCostHelper.getGroupCropOrgCostaccountQFilter(orgId, proExecutionCostAnalParam.getCostAccountId(), "aca_calcresult", false));
       //判断是否显示工序
        if(proExecutionCostAnalParam.getShowProcess()){
            //根据主项目成本对象，注意 可能存在主项目是成本核算对象的情况


            filters.add(new QFilter("processentry.pcrelacostobject","in",proExecutionCostAnalParam.getCostObjectIds()));
            // Keeps process rows of detail cost objects (producttype "C") and final-result rows of
            // cost objects of type "A" or "B".
            QFilter detailFilter = new QFilter("processentry.pcrelacostobject.producttype", "=", "C");
            QFilter finalFilter =  new QFilter("processentry.pctype","=", "finalResult");
            finalFilter.and(new QFilter("processentry.pcrelacostobject.producttype", "in", new String[]{"A", "B"}));
            QFilter dataTypeFilter = detailFilter.or(finalFilter);
            filters.add(dataTypeFilter);
            // For final results the main item key comes from the related cost object; for other
            // rows it comes from the process row itself.
            resultDs = QueryServiceHelper.queryDataSet("getAcaCalcResultDataSetX", "aca_calcresult",
                    "processentry.pcrelacostobject costobject," + //(工序分类下)关联计算对象
                            "processentry.pcrelacostobject.probill probill," + //(工序分类下)关联计算对象
                            "processentry.pcrelacostobject.material mat," + //(工序分类下)关联计算对象
                            "processentry.pcrelacostobject.auxpty auxpty," + //(工序分类下)关联计算对象
                            "case when processentry.pctype='finalResult' then processentry.pcrelacostobject.calckeycol else processentry.pccalckeycol end calckeycol," + //(工序分类下)关联计算对象的主项
                            "processentry.pcsubmaterial submaterial," +
                            "processentry.pcsubauxpty subauxpty," +
                            "processentry.pcsubmaterial.name matresource," +//物料名称
                            "processentry.pcsubmaterial.number matresourcenum," + //物料编码
                            "processentry.pcsubmaterial.baseunit baseunit," + //基本单位
                            "processentry.pcsubmaterial.baseunit.precision precision," + //物料精度
                            "processentry.pcelement mfgelement,"+ // 元素分类
                            "processentry.pcelement.number mfgelementnum," + // 元素分类
                            "processentry.pcsubelement mfgsubelement," + // 子维度
                            "processentry.pcsubelement.number mfgsubelementnum," + // 子维度编码
                            "processentry.processsubentry.pcscurrqty actualqty,"+ //当前子明细数量
                            "processentry.processsubentry.pcscurramt actualamt,"+ //当前发生额
                            "processentry.processsubentry.pcsfactqty outputqty,"+// 工序完工数量
                            "processentry.processsubentry.pcsfactamt outputamount,"+//工序完工金额
                            "processentry.pcfeetype feetype,"+//工费类型
                            "0L resource"+
                            ",processentry.processsubentry.pcsprocessentryid processentryid",
                    filters.toArray(new QFilter[]{}), null);
        }else{
            // Same selection without process detail: "C" rows plus final results of "A" or "B"
            // objects, whose material, aux property and key come from the related cost object.
            filters.add(new QFilter("entryentity.relacostobject","in",proExecutionCostAnalParam.getCostObjectIds()));
            //根据主项目成本对象，注意 可能存在主项目是成本核算对象的情况
            QFilter detailFilter = new QFilter("entryentity.relaproducttype", "=", "C");
            QFilter finalFilter =  new QFilter("entryentity.type","=", "finalResult");
            finalFilter.and(new QFilter("entryentity.relaproducttype", "in", new String[]{"A", "B"}));
            QFilter dataTypeFilter = detailFilter.or(finalFilter);
            filters.add(dataTypeFilter);
            resultDs = QueryServiceHelper.queryDataSet("getAcaCalcResultDataSetX", "aca_calcresult",
                    "entryentity.relacostobject costobject," + //关联计算对象
                            "entryentity.relacostobject.probill probill," + //关联计算对象
                            "case when entryentity.type='finalResult' then entryentity.relacostobject.material else entryentity.material end mat," + //关联计算对象的主项
                            "case when entryentity.type='finalResult' then entryentity.relacostobject.auxpty else entryentity.auxpty end auxpty," + //关联计算对象的主项
                            "case when entryentity.type='finalResult' then entryentity.relacostobject.calckeycol else entryentity.calckeycol end calckeycol," + //关联计算对象的主项

                            "entryentity.submaterial submaterial," +
                            "entryentity.subauxpty subauxpty," +
                            "entryentity.submaterial.name matresource," +//物料名称
                            "entryentity.submaterial.number matresourcenum," + //物料编码
                            "entryentity.submaterial.baseunit baseunit," + //基本单位
                            "entryentity.submaterial.baseunit.precision precision," + //物料精度
                            "entryentity.element mfgelement,"+ // 元素分类
                            "entryentity.element.number mfgelementnum," + // 元素分类
                            "entryentity.subelement mfgsubelement," + // 子维度
                            "entryentity.subelement.number mfgsubelementnum," + // 子维度编码
                            "entryentity.pdcurrqty actualqty,"+ //当前子明细数量
                            "entryentity.pdcurramount actualamt,"+ //当前发生额

                            "entryentity.currcomqty outputqty,"+//完工数量
                            "entryentity.currcomamount outputamount,"+//完工金额
                            "entryentity.feetype feetype,"+ //费用类型
                            "0L resource"+
                            ",0L processentryid",
                    filters.toArray(new QFilter[]{}), null);
        }

        //名称解释：计算结构中 costobject是关联主项或者计算对象 probill 是关联对象的主项目 mat是主物料 calckeycol 是主物料的keycol

        resultDs = resultDs.select("costobject,probill,mat,auxpty,calckeycol,matresource,matresourcenum,baseunit,precision," +
                "mfgelement,mfgelementnum,mfgsubelement,mfgsubelementnum,outputqty,outputamount,actualqty,actualamt," +
                "case when feetype='materialFee' then resource else 1L end resource,submaterial,subauxpty,processentryid");
        // 统一处理工费子项的处理
        resultDs = resultDs.groupBy(new String[]{"costobject","probill","mat","auxpty","calckeycol","submaterial","subauxpty","matresource","matresourcenum"
                ,"baseunit","precision","mfgelement","mfgelementnum","mfgsubelement","mfgsubelementnum","resource","processentryid",
        }).sum("outputqty").sum("outputamount").
                sum("actualqty").sum("actualamt").
              finish();


        // The row meta lists the group keys and then the four sums in the same order and types the
        // groupBy produces, so it must change together with those group keys.
        DataSetX resultDsx = ctx.getCurrentJob().fromInput(new DataSetInput(resultDs,getAcaCostRowMeta()));


         // Without plan or standard data, only process columns are added; the inner join drops
         // lines whose order and process entry have no process row.
         if (!proExecutionCostAnalParam.getShowStandardCost() && !proExecutionCostAnalParam.getShowPlanCost()) { //处理工序
             if(processDataSetX !=null){
                 resultDsx = resultDsx.join(processDataSetX).on("probill","mftorderentryid").
                         on("processentryid","processentryid").select(resultDsx.getRowMeta().getFieldNames(),
                                 processFields);
             }

         } else {
             // Collects main material ids, records them for getStdDataSetX and queries standard
             // record ids for them.
             DataSet copyResutDs = resultDs.copy().select("mat");
             Set<Long> matIds = ScaCalcHelper.getLongIdSetFromDs(copyResutDs, "mat", false);


             materialIds.addAll(matIds);
             //和计划一样，拿物料为条件查询标准成本数据
            DataSet matCostDs = getAcaMatSubItemStdCostIdDataSet(matIds,
                     proExecutionCostAnalParam.getCostTypeId());

             DataSetX matCostDsx = ctx.getCurrentJob().fromInput(new DataSetInput( matCostDs));

             // The cost account's key columns decide how calc results match standard records: one
             // match with the fallback function when none are set, or keycol first and the
             // fallback second when they exist.
             Set<String> calcKeys = CalcKeycolHelper.getCostaccountReductKeyCols(
                     orgId, proExecutionCostAnalParam.getCostAccountId(), "aca");
             if (CadEmptyUtils.isEmpty(calcKeys)) {
                 //简单的 查询物料ID
                 resultDsx= resultDsx.map(new ProExecutionDealMatKcFunction());
                 // Left join on calckeycol = keycolid adds the standard record id and route,
                 // leaving both null for lines without a standard.
                 resultDsx =  resultDsx.leftJoin(matCostDsx).on("calckeycol", "keycolid").select(resultDsx.getRowMeta().getFieldNames(),
                         new String[]{"id","processrouteid"});

             } else {
                 String[] fieldNames = resultDsx.getRowMeta().getFieldNames();
                 // 未找到价格的列表 resultDsx过滤 id is null 防止造成重复key并且挑出来再处理
                 resultDsx = resultDsx.leftJoin(matCostDsx).on("calckeycol", "keycolid").select(fieldNames,
                         new String[]{"id","processrouteid"});

                 // Lines matched by their own calckeycol are kept; unmatched lines are rewritten
                 // by ProExecutionDealMatKcFunction and matched again.
                 DataSetX kcResultDsx =  resultDsx.filter("id is not null").select(resultDsx.getRowMeta().getFieldNames());

                 DataSetX matResultDsx  = resultDsx.filter("id is null").map( new ProExecutionDealMatKcFunction());

                 matResultDsx = matResultDsx.leftJoin(matCostDsx).
                         on("calckeycol", "keycolid").select(fieldNames,
                                 new String[]{"id","processrouteid"});

                 DataSetX  matkcResultDsx=    matResultDsx.filter("id is not null").select(matResultDsx.getRowMeta().getFieldNames());

                 // Lines still without a standard are kept with null id and route so their actual
                 // figures are not lost.
                 DataSetX noPriceDsx =    matResultDsx.filter("id is null").select(matResultDsx.getRowMeta().getFieldNames());

                 resultDsx = DataSetXHelper.union(kcResultDsx, matkcResultDsx);
                 resultDsx = DataSetXHelper.unionIfRowDiff(resultDsx, noPriceDsx);
                 //处理唯一键
                 resultDsx = resultDsx.distinct(new String[]{"costobject","probill", "mat", "auxpty", "calckeycol", "matresource",
                                 "matresourcenum", "baseunit", "precision", "mfgelement",
                                 "mfgsubelement","resource",
                                 "outputqty", "outputamount","actualqty",
                                 "actualamt","id","processrouteid","processentryid"
                         }
                 );

             }


             //关联工序信息
             if (processDataSetX != null) {
                 // The inner join keeps only lines whose order and process entry have a process
                 // row.
                 resultDsx = resultDsx.join(processDataSetX).on("probill", "mftorderentryid")
                         .on("processentryid", "processentryid")
                         .select(resultDsx.getRowMeta().getFieldNames(),
                                 processFields);
             }
         }

        //处理资源
        resultDsx =resultDsx.map(new MapFunction() { // 增加表达算法
            // A line becomes a resource line only when both resource and sub-element are set; it
            // then loses its material name, number and mat, and gets unit 10L and precision 2.
            // Every other line gets resource 0.
            @Override
            public RowX map(RowX rowX) {
                //资源行清空物料信息并设置单位和精度
                Long resource = rowX.getLong(sourceRowMeta.getFieldIndex("resource"));
                Long  mfgSubElement=rowX.getLong(sourceRowMeta.getFieldIndex("mfgsubelement"));
                if (!CadEmptyUtils.isEmpty(resource)&&!CadEmptyUtils.isEmpty(mfgSubElement)) {
                    rowX.set(sourceRowMeta.getFieldIndex("matresource"), "");
                    rowX.set(sourceRowMeta.getFieldIndex("matresourcenum"), "");
                    rowX.set(sourceRowMeta.getFieldIndex("baseunit"), 10L);//分钟
                    rowX.set(sourceRowMeta.getFieldIndex("precision"),2);//精度
                    rowX.set(sourceRowMeta.getFieldIndex("mat"), 0L);
                }else {
                    rowX.set(sourceRowMeta.getFieldIndex("resource"), 0L);
                }
                return rowX;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }
        });

        // Join keys and process and route ids are excluded so the join below copies only
        // line-level columns onto the source rows.
        Set<String> actFields = new HashSet<>(Arrays.asList(resultDsx.getRowMeta().getFieldNames()));
        actFields.remove("orderentryid");
        actFields.remove("processentryid");
        actFields.remove("processrouteid");
        actFields.remove("costobject");
        actFields.remove("probill");
        // Each source row gets one copy per calc-result line of its cost object; cost objects
        // without calc results drop out, and the final distinct removes rows equal in every
        // column.
        srcData =srcData.join(resultDsx).on("costobject","costobject").select(srcData.getRowMeta().getFieldNames(),actFields.toArray(new String[0]));

        return srcData.distinct(srcData.getRowMeta().getFieldNames());
    }

    /**
     * Describes the grouped calculation result columns with explicit types for the DataSetInput
     * conversion above.
     */
    private RowMeta  getAcaCostRowMeta(){
        return new RowMeta(new Field[] {
                new Field("costobject", DataType.LongType),//关联计算对象的主项
                new Field("probill", DataType.LongType),//关联计算对象的主项
                new Field("mat", DataType.LongType), //关联计算对象的主项
                new Field("auxpty", DataType.LongType), //关联计算对象的主项

                new Field("calckeycol", DataType.LongType),//关联计算对象的主项
                new Field("submaterial", DataType.LongType),
                new Field("subauxpty", DataType.LongType),
                new Field("matresource", DataType.StringType),//物料名称
                new Field("matresourcenum", DataType.StringType), //物料编码
                new Field("baseunit", DataType.LongType), //基本单位
                new Field("precision", DataType.IntegerType), //物料精度
                new Field("mfgelement", DataType.LongType), // 元素分类
                new Field("mfgelementnum", DataType.StringType),
                new Field("mfgsubelement", DataType.LongType), // 子维度
                new Field("mfgsubelementnum", DataType.StringType),
                new Field("resource", DataType.LongType),
                new Field("processentryid",DataType.LongType),
                new Field("outputqty", DataType.BigDecimalType),
                new Field("outputamount", DataType.BigDecimalType),
                new Field("actualqty", DataType.BigDecimalType),
                new Field("actualamt", DataType.BigDecimalType),

        });
    }

    /**
     * 返回物料成本表对应的子项目标准数据集，返回列：matcostid、processrouteid、mat、mfgelement、mfgelementnum、
     * mfgsubelement、mfgsubelementnum、standardamt、standardqty、resource、matresource、matresourcenum、
     * baseunit、precision、resourcename、resourcenum
     *
     * @param matCostIds 物料成本id
     * @return 标准数据集
     */
    public static DataSet getMatSubItemStdDataSet(Set<Long> matCostIds) {
        // 先从计算结果中查找成本数据(查找主数据的)
        QFilter matCostIdFilter = new QFilter("matcostid", "in", matCostIds);
        // 数据类型为料工费
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "4"});
        // 主数据标识
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
        // Effective calculation results give standard price and quantity per sub-item for the main
        // records of the requested material-cost ids, data types "2" and "4" only.
        DataSet effDataSet = QueryServiceHelper.queryDataSet("ProcessCalcDataInputFactory-getSubItemStdDataSet",
                "cad_calceffectiveresult",
                "matcostid,entryentity.processentryid processrouteid,entryentity.submaterial.id mat," +
                        "entryentity.element mfgelement,entryentity.element.number mfgelementnum," +
                        "entryentity.subelement mfgsubelement,entryentity.subelement.number mfgsubelementnum," +
                        "entryentity.stdprice standardamt,entryentity.qty standardqty," +
                        "entryentity.resource.id resource,entryentity.submaterial.name matresource," +
                        "entryentity.submaterial.number matresourcenum,entryentity.submaterial.baseunit baseunit," +
                        "entryentity.submaterial.baseunit.precision precision, " +
                        "entryentity.resource.name resourcename,entryentity.resource.number resourcenum",
                new QFilter[]{matCostIdFilter, calcTypeFilter, stdIsMainDataFilter}, null);
        // 找到成本明细没找到的材料成本记录
        Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);
        // The caller's set is changed: ids found above are removed, leaving those that need the
        // material cost info fallback.
        matCostIds.removeAll(effIds);
        // If every id was found, only effective results are returned and no second query runs.
        if (matCostIds.isEmpty()) {
            return effDataSet;
        }
        // 再从物料成本里面查找



        QFilter idFilter = new QFilter("id", "in", matCostIds);



        // Fallback rows come from material cost info, with standard quantity 1.0, route 0,
        // resource 0 and empty resource name and number, so their columns line up with the first
        // query.
        DataSet purDataSet = QueryServiceHelper.queryDataSet("ProcessCalcDataInputFactory-getSubItemStdDataSet",
                "cad_matcostinfo",
                "id matcostid,0L processrouteid,material.id mat,entryentity.element mfgelement,entryentity.element.number mfgelementnum," +
                        "entryentity.subelement mfgsubelement,entryentity.subelement.number mfgsubelementnum," +
                        "entryentity.standardcost standardamt,1.0 standardqty,0L resource,material.name matresource," +
                        "material.number matresourcenum,material.baseunit baseunit,material.baseunit.precision precision," +
                        "'' resourcename,'' resourcenum",
                new QFilter[]{idFilter}, null);

        return effDataSet.union(purDataSet);
    }




        /**
         * 返回ACA物料对应的子项目标准数据集
         *
         * @param materialIds 物料id
         * @param costTypeId 成本类型id
         * @return 标准数据集
         */
        public DataSet getAcaMatSubItemStdDataSet (Set<Long> materialIds, Long costTypeId){



            // Standards come from simulation results for the cost type and materials, limited to
            // main records of data types "2" and "4" with calcrecord 0.
            QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
            QFilter matIdFilter = new QFilter("material", "in", materialIds);
            // 数据类型为料工费
            QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "4"});
            // 主数据标识
            QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
            QFilter calcRecordFilter = new QFilter("calcrecord", "=", 0L);

            DataSet mulDataSet = QueryServiceHelper.queryDataSet("getAcaMatSubItemStdDataSet#1",
                    "cad_calcsimulationresult",

                    "id,material,auxproperty auxpty," +
                            "keycolid," +
                            "entryentity.processentryid processrouteid," +

                            "entryentity.submaterial.id mat," +
                            "entryentity.subauxproperty.id subauxpty," +
                            "entryentity.element mfgelement," +
                            "entryentity.element.number mfgelementnum," +
                            "entryentity.subelement mfgsubelement," +
                            "entryentity.subelement.number mfgsubelementnum," +
                            "entryentity.stdprice standardamt," +
                            "entryentity.qty standardqty," +
                            "entryentity.resource.id resource," +
                            "entryentity.submaterial.name matresource," +
                            "entryentity.submaterial.number matresourcenum," +
                            "entryentity.submaterial.baseunit baseunit," +
                            "entryentity.submaterial.baseunit.precision precision, " +
                            "entryentity.resource.name resourcename," +
                            "entryentity.resource.number resourcenum",
                   new QFilter[]{costTypeFilter, matIdFilter, calcTypeFilter, stdIsMainDataFilter, calcRecordFilter}, null);



            // 找到成本明细没找到的物料
            Set<Long> mulIds = ScaCalcHelper.getLongIdSetFromDs(mulDataSet, "material", true);
            // The caller's materialIds is changed: materials found in simulation results are
            // removed, and the rest are read from material cost info.
            materialIds.removeAll(mulIds);
            if (materialIds.isEmpty()) {
                return mulDataSet;
            }
            // 再从物料成本里面查找
            matIdFilter = new QFilter("material", "in", materialIds);

            // Fallback rows use standard quantity 1.0, route 0, resource 0 and the material itself
            // as sub-material, filtered by the same cost type.
            DataSet purDataSet = QueryServiceHelper.queryDataSet("getAcaMatSubItemStdDataSet#2","cad_matcostinfo",
                    "id,material,auxpty," +
                            "keycolid," +
                            "0L processrouteid," +

                            "material.id mat," +
                            "auxpty.id subauxpty," +
                            "entryentity.element mfgelement," +
                            "entryentity.element.number mfgelementnum," +
                            "entryentity.subelement mfgsubelement," +
                            "entryentity.subelement.number mfgsubelementnum," +
                            "entryentity.standardcost standardamt," +
                            "1.0 standardqty," +
                            "0L resource," +
                            "material.name matresource," +
                            "material.number matresourcenum," +
                            "material.baseunit baseunit," +
                            "material.baseunit.precision precision," +
                            "'' resourcename," +
                            "'' resourcenum",
                    new QFilter[]{costTypeFilter, matIdFilter}, null);

            return mulDataSet.union(purDataSet);
        }


    /**
     * Returns only the standard record id, material, keycolid and route for the materials, so
     * calc-result lines can be matched to standards by key column. It uses the same
     * simulation-then-material-cost fallback and removes found materials from the caller's set.
     */
    public DataSet getAcaMatSubItemStdCostIdDataSet (Set<Long> materialIds, Long costTypeId){

        QFilter costTypeFilter = new QFilter("costtype", "=", costTypeId);
        QFilter matIdFilter = new QFilter("material", "in", materialIds);
        // 数据类型为料工费
        QFilter calcTypeFilter = new QFilter("entryentity.datatype", "in", new String[]{"2", "4"});
        // 主数据标识
        QFilter stdIsMainDataFilter = new QFilter("ismaindata", "=", 1);
        QFilter calcRecordFilter = new QFilter("calcrecord", "=", 0L);

        DataSet mulDataSet = QueryServiceHelper.queryDataSet("getAcaMatSubItemStdCostIdDataSet#1",
                "cad_calcsimulationresult",

                "id,material," +
                        "keycolid," +
                        "entryentity.processentryid processrouteid",

                new QFilter[]{costTypeFilter, matIdFilter, calcTypeFilter, stdIsMainDataFilter, calcRecordFilter}, null);



        // 找到成本明细没找到的物料
        Set<Long> mulIds = ScaCalcHelper.getLongIdSetFromDs(mulDataSet, "material", true);
        materialIds.removeAll(mulIds);
        if (materialIds.isEmpty()) {
            return mulDataSet;
        }
        // 再从物料成本里面查找
        matIdFilter = new QFilter("material", "in", materialIds);

        DataSet purDataSet = QueryServiceHelper.queryDataSet("getAcaMatSubItemStdCostIdDataSet#2","cad_matcostinfo",
                "id,material," +
                        "keycolid," +
                        "0L processrouteid",
                new QFilter[]{costTypeFilter, matIdFilter}, null);

        return mulDataSet.union(purDataSet);
    }




    /**
     * 关联实际成本数据
     */
    private DataSetX relaActualDataSetX(DataSetX srcData, DataSetX processDataSetX,Set<Long> periodIds) {

        logger.info("\u5173\u8054\u5b9e\u9645\u6210\u672c\u5f00\u59cb");
        // Actual costs come from material allocation, resource absorption and absorption
        // adjustment bills of the given periods.
        DataSetX matDataSetX = getMatDataSetX(periodIds);
        DataSetX mfgDataSetX = getMfgDataSetX(periodIds);
        DataSetX adjDataSetX = getAdjDataSetX(periodIds);

        DataSetX actualDataSetX = DataSetXHelper.union(matDataSetX, mfgDataSetX);
        // Adjustments are added only when any exist, since getAdjDataSetX returns null for an
        // empty result.
        if (adjDataSetX != null) {
            actualDataSetX = DataSetXHelper.union(actualDataSetX, adjDataSetX);
        }
        // All three sources are summed by feedetailFields, giving one row per cost object, process
        // entry and line dimensions.
        actualDataSetX = actualDataSetX.groupBy(feedetailFields).sum("actualqty").sum("actualamt");

        //关联工序信息
        if(processDataSetX !=null){
            // Only process rows whose own order equals the main project's order are used, so each
            // process entry is matched once.
            DataSetX pcDsx = processDataSetX.filter("mftorderentryid=mainprobill");
            actualDataSetX = actualDataSetX.leftJoin(pcDsx).on("pcmprocessentryid","processentryid")
                    .select(actualDataSetX.getRowMeta().getFieldNames(),
                            processFields);



        }

        Set<String> actFields = new HashSet<>(Arrays.asList(actualDataSetX.getRowMeta().getFieldNames()));
        actFields.remove("costobject");
        if(processDataSetX == null){
            actFields.remove("pcmprocessentryid");
        }
        // Each source row gets one copy per actual line of its cost object; cost objects without
        // actuals in these periods drop out.
        srcData =srcData.join(actualDataSetX).on("costobject","costobject").select(srcData.getRowMeta().getFieldNames(),actFields.toArray(new String[0]));
        logger.info("\u5173\u8054\u5b9e\u9645\u6210\u672c\u7ed3\u675f");
        return srcData;
    }

    /**
     * 获取吸收成本调整单信息
     */
    private DataSetX getAdjDataSetX(Set<Long> periodIds) {
        logger.info("\u83b7\u53d6\u5438\u6536\u6210\u672c\u8c03\u6574\u5355\u4fe1\u606f");
        List<QFilter> filters = new ArrayList<>(10);
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("org", "=", orgId));
        Long costAccountId = proExecutionCostAnalParam.getCostAccountId();
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(new QFilter("costobject", "in", proExecutionCostAnalParam.getCostObjectIds()));
        // Adjustments are limited by org, cost account, selected cost objects and the given
        // periods.
        filters.add(new QFilter("period", "in", periodIds));

        String queryFields = "costobject," +//计算对象
                "processentryid pcmprocessentryid," + //工序
                "entryentity.element mfgelement," + //元素维度
                "entryentity.element.number mfgelementnum," +
                "entryentity.subelement mfgsubelement," + // 子元素维度
                "entryentity.subelement.number mfgsubelementnum," +//子元素编码
                "resource," + //资源
                "resource.name matresource," +
                "resource.number matresourcenum," +
                "entryentity.amount actualamt";
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryAdjDataSetX",
                "sca_absorbadjust", queryFields,
                filters.toArray(new QFilter[]{}), null);

        // An empty result returns null so the caller skips the union.
        if (dataSet.isEmpty()) {
            return null;
        }
        DataSetX adjDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        // Adjustments carry only amounts, so mat 0, unit 10L, precision 2 and a zero quantity are
        // added to give them the columns of the other sources.
        adjDataSetX = adjDataSetX.addFields(new Field[]{
                new Field("mat", DataType.LongType),
                new Field("baseunit", DataType.LongType),
                new Field("precision", DataType.IntegerType),
                new Field("actualqty", DataType.BigDecimalType),
        }, new Object[]{
                0L, 10L, 2,BigDecimal.ZERO,

        });
        return adjDataSetX;
    }

    /**
     * 获取费用吸收单数据
     */
    private DataSetX getMfgDataSetX(Set<Long> periodIds) {
        logger.info("\u83b7\u53d6\u8d39\u7528\u5438\u6536\u6210\u672c\u5355\u4fe1\u606f");
        List<QFilter> filters = new ArrayList<>(10);
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("costaccount", "=", proExecutionCostAnalParam.getCostAccountId()));
        filters.add(new QFilter("costobject", "in", proExecutionCostAnalParam.getCostObjectIds()));
        filters.add(new QFilter("period", "in", periodIds));

        String queryFields = "costobject,processentryid pcmprocessentryid," + //工序
                "entryentity.element mfgelement," + //元素维度
                "entryentity.element.number mfgelementnum," +
                "entryentity.subelement mfgsubelement," + // 子元素维度
                "entryentity.subelement.number mfgsubelementnum," +
                "resource," + //资源
                "resource.name matresource," +
                "resource.number matresourcenum," +
                "entryentity.amount actualamt," +
                "entryentity.qty actualqty,"+
                "material mat,"+ //物料子成员
                "material.name matname,"+ //物料子成员
                "material.number matnum,"+ //物料子成员
                "entryentity.baseunit baseunit,"+ //单位
                "entryentity.baseunit.precision precision,"+//精度
                "sourcetype,"+//来源单据
                "calcbasis";//计算方式

        OrmInput ormInputInit = new OrmInput("queryMatDataSetX", "sca_resourceabsorb",
                queryFields, filters.toArray(new QFilter[]{}));
        DataSetX mfgDataSetX = ctx.getCurrentJob().fromInput(ormInputInit);
        // Each absorption row is passed through ProExectutionResCalcFunction before it is merged
        // with the other actual sources.
        return mfgDataSetX.map(new ProExectutionResCalcFunction());
    }




    /**
     * 获取材料耗用单信息
     */
    private DataSetX getMatDataSetX(Set<Long> periodIds) {
        logger.info("\u83b7\u53d6\u6750\u6599\u8017\u7528\u5206\u914d\u4fe1\u606f");
        List<QFilter> filters = new ArrayList<>(10);
        Long orgId = proExecutionCostAnalParam.getOrgId();
        filters.add(new QFilter("org", "=", orgId));
        Long manuOrgId = proExecutionCostAnalParam.getManuOrgId();
        // The manufacturing-org filter is added only when a manufacturing org is set.
        if(!CadEmptyUtils.isEmpty( manuOrgId)){
            filters.add(new QFilter("manuorg", "=", manuOrgId));
        }

        filters.add(new QFilter("costaccount", "=", proExecutionCostAnalParam.getCostAccountId()));
        filters.add(new QFilter("entryentity.costobejctentry", "in", proExecutionCostAnalParam.getCostObjectIds()));
        filters.add(new QFilter("appnum", "=", "sca"));
        filters.add(new QFilter("period", "in", periodIds));

        String queryFields = "entryentity.costobejctentry costobject," +//计算对象

                "entryentity.processentryid pcmprocessentryid," + //工序
                "entryentity.elemententry mfgelement," + //元素维度
                "entryentity.elemententry.number mfgelementnum," +
                "entryentity.subelemententry mfgsubelement," + // 子元素维度
                "entryentity.subelemententry.number mfgsubelementnum," +

                "material mat," +
                "material.name matresource," +
                "material.number matresourcenum," +
                "entryentity.amount actualamt," +
                "entryentity.qty actualqty," +
                "material.baseunit baseunit," +
                "material.baseunit.precision precision";

        OrmInput ormInputInit = new OrmInput("queryMatDataSetX", "sca_matalloc",
                queryFields, filters.toArray(new QFilter[]{}));
        // Material allocation lines are material lines, so resource is added as 0.
        return ctx.getCurrentJob().fromInput(ormInputInit).addFields(new Field[]{
                new Field("resource", DataType.LongType),

        }, new Object[]{
                0L,
        });
    }


    /**
     * 查询散装物料
     *
     * @param materialIds 物料id
     * @return 数据集
     */
    private DataSetX getBulkMatDataSet(Set<Long> materialIds) {
        // With multi-factory enabled, bulk materials are taken from the manufacturing org;
        // otherwise from every org that OrgUnitServiceHelper returns as subordinate to the
        // accounting org.
        boolean isEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(proExecutionCostAnalParam.getOrgId());
        QFilter filter;
        if (isEnableMultiFactory) {
            filter = new QFilter("createorg", "=", proExecutionCostAnalParam.getManuOrgId());
        } else {
            filter = new QFilter("createorg", "in",
                    OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("04"),
                            Collections.singletonList(proExecutionCostAnalParam.getOrgId()), true));
        }

        // The material filter applies only for a non-empty set; null or empty reads all bulk
        // materials of those orgs.
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filter.and("masterid", "in", materialIds);
        }
        // Only materials with status "C", enabled and flagged as bulk are returned, so isbulk is
        // true on every returned row.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("isbulkmaterial", "=", Boolean.TRUE);
        OrmInput matBulkDs = new OrmInput("getMatProduceInfo", "bd_materialmftinfo"
                , "masterid,isbulkmaterial AS isbulk", filter.toArray());
        return ctx.getCurrentJob().fromInput(matBulkDs);
    }

}
