/*
 * Builds the rows of a report that sets cost-recovery figures of a main production organization
 * beside those of a compare organization, by period, product and cost element. Header rows of
 * sca_costrecovry become product-level rows and entry rows become detail rows. Each is queried
 * twice, once with the main filters and once with the compare filters, then merged so one row
 * holds both sides, with the compare side in the columns ending in 1. Period and grand total rows
 * are then added, and the display flags choose product-only, per-material-type, cross-period or
 * full detail output. query drives the flow and ends by computing differences, rounding, dropping
 * all-zero rows and formatting percentages.
 */
package kd.macc.sca.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 按生产组织分析-动态表单-计算
 *
 */
public class CostAnalyzeByMOrgRptQuery extends AbstractReportListDataPlugin {

    /**
     * Quantity columns: dealResultDataSet rounds these to the material's unit precision, and they
     * count toward the all-zero test that drops a row.
     */
    private static List<String> QTYS = Collections.unmodifiableList(Arrays.asList("curqty", "curqty1", "cursumqty", "cursumqty1"));
    /**
     * Price and amount columns: they are left unrounded and only decide whether a row counts as
     * all zero.
     */
    private static List<String> AMTS = Collections.unmodifiableList(Arrays.asList("curprice", "curprice1", "curunitamt", "curunitamt1", "cursumamt", "cursumamt1"));
    /**
     * Common column list and order. Each branch projects to it before a union, which needs
     * matching columns. Grouping on all of it with no aggregate also removes duplicate rows.
     * materialver, submaterialver and entryprodorg are not in it, so they are dropped at that
     * point.
     */
    private static String selectFileds ="entryperiod,productnum,auxprop,project,wbs,level,element,subelement,entrymaterialtype,material,submaterialauxprop,curqty,curprice,curunitamt,cursumqty,cursumamt,curqty1,curprice1,curunitamt1,cursumqty1,cursumamt1,sumheadqty,sumheadamount,sumheadqty1,sumheadamount1,entrycurrency,treepath,istop,datatype,qtydif,unitamtdif,unitamtdifrate,unitamtdifratio,affectdif";



    /**
     * Entry point. init copies the filter flags into params, and notQuery returns without running
     * any query. Otherwise the rows from queryDataSet get the material group replacement and a
     * sort, unless onlymaterialtype is set, because that branch has already done both. Sorting on
     * istop first puts detail and period-sum rows (1) before grand totals (2). Within a period,
     * datatype '0' puts detail before the '1' sum row.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {

        Map<String, Object> params = new HashMap<>(16);
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // 初始化
        init(filterInfo, params);
        // 取消勾选按钮确认调用
        if (params.containsKey("notQuery")) {
            // The empty result still needs a row meta, so one entryperiod column is declared and
            // no rows are given.
            return Algo.create("dataset").createDataSet(new ArrayList<>(10).iterator(),
                    new RowMeta(new Field[]{new Field("entryperiod", DataType.StringType)}));
        }
        DataSet dataSet = queryDataSet(filterInfo, params);
        // 无数据，则在动态表单中一定无数据；
        if (dataSet.isEmpty()){
            // Keeps the queried column layout while returning no rows.
            return Algo.create("dataset").createDataSet(new ArrayList<>(10).iterator(), dataSet.getRowMeta());
        }

        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        int level = (int) params.get("level");
        Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");
        if (!onlyMaterialType) {
            dataSet = this.dealMaterialGroup(dataSet);
            // level holds the displaylevel filter. At 0, or with onlysumrow, only product,
            // period-sum and total rows exist, so there is no tree path or level to order by.
            if (onlySumRow || level == 0) {
                dataSet = dataSet.orderBy(new String[]{"istop", "entryperiod", "datatype", "productnum"});
            } else {
                if (sumByPeriod){
                    // In cross-period mode every row has entryperiod 0, so the period key is left
                    // out of the sort.
                    dataSet = dataSet.orderBy(new String[]{"istop","datatype", "productnum", "auxprop", "project", "wbs", "treepath", "level"});
                }else {
                    dataSet = dataSet.orderBy(new String[]{"istop", "entryperiod","datatype", "productnum", "auxprop", "project", "wbs", "treepath", "level"});
                }
            }
        }
        // 结果数据集处理
        int pricePrecision = (int) params.get("priceprecision");
        // Uses the currency's price precision for the cost share ratio.
        DataSet resultDataSet = dealResultDataSet(dataSet, pricePrecision);
        // Display projection: zero quantities and differences become empty strings. The three
        // percentage columns, already scaled by 100 in dealResultDataSet, get a '%' suffix, so
        // 25.00 is shown as 25.00%.
        resultDataSet = resultDataSet.select("entryperiod,productnum,auxprop,project,wbs,level,element,subelement,entrymaterialtype,material,submaterialauxprop,case when curqty = 0 then '' else cast(curqty as String) end curqty,cursumqty,curprice,curunitamt,cursumamt,case when curqty1 = 0 then '' else cast(curqty1 as String) end curqty1,cursumqty1,curprice1,curunitamt1,cursumamt1,entrycurrency,treepath,istop,case when qtydif = 0 then '' else cast(qtydif as String) end qtydif,case when unitamtdif = 0 then '' else cast(unitamtdif as String) end unitamtdif,cast(unitamtdifrate as String)+'%' as unitamtdifrate,cast(unitamtdifratio as String)+'%' as unitamtdifratio,cast(affectdif as String)+'%' as affectdif");
        return resultDataSet;
    }
    
    // 按物料分类标准替换材料分类
    private DataSet dealMaterialGroup(DataSet resultDs){
    	// Reads the grouping standard from the report filter and not from the caller, so every
    	// call uses the same standard.
    	FilterInfo filterInfo=getQueryParam().getFilter();
    	DynamicObject materialgrpstd=filterInfo.getDynamicObject("materialgrpstd");
    	// With no standard, or with the system standard, entrymaterialtype keeps the material
    	// group read by the query.
    	if(materialgrpstd==null || materialgrpstd.getLong("id")==MaterialGroupHelper.SYS_STD) {
    		return resultDs;
    	}
    	// This dataset is joined on material for its materialgroup column.
    	DataSet materialDataSet=MaterialGroupHelper.getClassifiedMaterialDataSet(null,false,materialgrpstd);
    	List<String> fieldNames=new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
    	// entrymaterialtype moves to the end of the column list, so later unions reselect columns
    	// by name.
    	fieldNames.remove("entrymaterialtype");
    	fieldNames.add("case when materialgroup is null then entrymaterialtype else materialgroup end as entrymaterialtype");

    	// The left join keeps rows whose material has no group in the standard, and for them the
    	// case expression falls back to the original entrymaterialtype.
    	return resultDs.leftJoin(materialDataSet).on("material", "material").select(resultDs.getRowMeta().getFieldNames(),new String[] {"materialgroup"}).finish()
    			.select(fieldNames.toArray(new String[0]));
    }

    /**
     * 生产组织分析数据核心处理(金额数量求和)
     *
     * @param filterInfo 过滤条件
     * @param params 过滤条件转Map
     * @return 处理结果数据集
     */
    private DataSet queryDataSet(FilterInfo filterInfo,  Map<String, Object> params) {
        // 初始化
        Boolean onlySumRow = (Boolean) params.get("onlysumrow");
        // All four flags come from init and are unboxed directly.
        Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
        int level = (int) params.get("level");
        Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");

        // Two fresh filter lists: the common conditions plus the main organization's, and the
        // common conditions plus the compare organization's. The level conditions below are
        // appended to both.
        List<QFilter> qFilterList = getQFilter(filterInfo, false);
        List<QFilter> compQFilterList = getQFilter(filterInfo, true);
        // 按生产组织分析-产品行
        DataSet mainProductDataSet = getProductDataSet(qFilterList, false);
        // Compare-side product rows carry their figures in the columns ending in 1.
        DataSet mainCompProductDataSet = getProductDataSet(compQFilterList, true);

        // 合并产品级主副组织数据
        DataSet productDataSet = combineProdAndCompareProdDataSet(mainProductDataSet, mainCompProductDataSet);
        // 按期间合计的产品行
        DataSet periodSumDataSet = getPeriodSumDataSet(productDataSet);
        // 合计行
        DataSet totalSumDataSet =getTotalSumDataSet(periodSumDataSet);
        // 根据不同层级用不同的分析方式
        if (onlySumRow || level == 0) {
            // Product-only output: detail levels are never queried.
            return productDataSet.union(periodSumDataSet).union(totalSumDataSet);
        }
        // 显示层级过滤
        int displaylevel =filterInfo.getInt("displaylevel");
        // params level holds this same value, so reaching here means it is non-zero.
        if (displaylevel!=0){
            // Limits detail rows to the chosen depth. For example, displaylevel 2 keeps entry
            // levels 1 and 2. The same filter object goes into both lists.
            QFilter levelFilter = new QFilter("entryentity.level", "<=", displaylevel);
            qFilterList.add(levelFilter);
            compQFilterList.add(levelFilter);
        }
        //非产品行过滤条件
        qFilterList.add(new QFilter("entryentity.level", ">", 0));
        // 非产品行数据集
        DataSet normalProdDataSet = getNormalDataSet(qFilterList, false);
        // Level 0 is excluded because product rows come from headers in getProductDataSet.
        compQFilterList.add(new QFilter("entryentity.level", ">", 0));
        // 非产品行筛选副比
        DataSet normalCompProdDataSet = getNormalDataSet(compQFilterList, true);
        // 合并非产品行主副组织数据
        DataSet normalDataSet = combineProdAndCompareProdDataSet(normalProdDataSet, normalCompProdDataSet);
        if (onlyMaterialType) {
            // Material-type mode merges detail rows by material group and rewrites treepath into
            // group ids. It sorts here, so query skips its own grouping and ordering.
            DataSet materialType = showWithMaterialType(normalDataSet);
            productDataSet = dealMaterialGroup(productDataSet);
            // Product rows are reselected to the column order of materialType before the union.
            return materialType.union(productDataSet.select(materialType.getRowMeta().getFieldNames())).union(periodSumDataSet).union(totalSumDataSet).orderBy(new String[]{"istop", "entryperiod","datatype", "productnum", "auxprop", "treepath", "level"});
        }
        if (sumByPeriod){
            DataSet resultDataSet=  productDataSet.union(normalDataSet);
            // Cross-period mode merges each product's rows over all periods into rows with
            // entryperiod 0. The period sums computed above are not returned in this mode.
            DataSet sumDataSetByPeriod = getSumDataSetByPeriod(resultDataSet);
            // The grand total is taken only from the level '0' product rows, so detail amounts are
            // not added into it.
            totalSumDataSet =  getTotalSumDataSet(sumDataSetByPeriod.copy().filter("level == '0'"));
            return sumDataSetByPeriod.union(totalSumDataSet);
        }else {
            return productDataSet.union(normalDataSet).union(periodSumDataSet).union(totalSumDataSet);
        }
    }

    /**
     * Merges the same product, element and material across periods. It sums the totals, then
     * recomputes per-unit figures from them rather than adding per-period ratios. Example:
     * cursumqty 30 and 20 with sumheadqty 10 and 10 give curqty 50 / 20 = 2.5, not 3 + 2 = 5. The
     * difference columns start as zero through curunitamt-curunitamt, and dealResultDataSet fills
     * them later.
     */
    private DataSet getSumDataSetByPeriod(DataSet productDataSet) {
        DataSet total = productDataSet.copy().groupBy(new String[]{"productnum", "auxprop", "project", "wbs", "element", "subelement", "entrycurrency", "material", "submaterialauxprop", "entrymaterialtype", "level", "treepath", "istop", "datatype"}).
                sum("curqty").sum("curunitamt").sum("curqty1").sum("curunitamt1").
                sum("cursumqty").sum("cursumamt").sum("cursumqty1").sum("cursumamt1").
                sum("sumheadqty").sum("sumheadqty1").sum("sumheadamount").sum("sumheadamount1").finish().
                select(new String[]{
                        "0 as entryperiod", "0 as entryprodorg", "productnum", "auxprop", "project", "wbs",
                        "level", "element", "subelement", "material", "submaterialauxprop", "entrymaterialtype",
                        "case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
                        "case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
                        "case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt",
                        "cursumqty", "cursumamt",
                        "case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
                        "case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
                        "case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1",
                        "cursumqty1", "cursumamt1", "sumheadqty", "sumheadamount", "sumheadqty1", "sumheadamount1",
                        "entrycurrency", "treepath", "istop","datatype",
                        "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"

                });

        // Grouping on every column with no aggregate drops duplicates and sets the selectFileds
        // order.
        return total.groupBy(selectFileds.split(",")).finish();
    }

    /**
     * 期间合计 数据集合计
     *
     */
    private DataSet getPeriodSumDataSet(DataSet zeroLevel) {
        // The localized total label is written into level. dealResultDataSet recognizes total rows
        // by this label.
        String sum = ResManager.loadKDString("合计","CostAnalyzeByMOrgRptQuery_1","macc-sca-report",new Object[0]);
        // One row per period and currency. Unit amounts are added across products, so products at
        // 120 and 80 per unit give 200. Per-unit quantity and price are set to 0 rather than
        // summed. istop 1 with datatype '1' sorts the row after that period's detail.
        DataSet total = zeroLevel.copy().groupBy(new String[]{"entryperiod", "entrycurrency"}).
                sum("cursumqty").sum("cursumqty1").
                sum("curunitamt").sum("curunitamt1").
                sum("cursumamt").sum("cursumamt1").finish().
                select(new String[]{
                        "entryperiod", "0 as entryprodorg",  "0 as productnum", "0 as auxprop",
                        "0 as project", "0 as wbs", "'"+sum+"' as level", "'' as element", "'' as subelement",
                        "0 as material", "0 as submaterialauxprop", "0 as entrymaterialtype",
                        "0 as curqty", "0 as curprice", "curunitamt", "cursumqty", "cursumamt",
                        "0 as curqty1", "0 as curprice1", "curunitamt1", "cursumqty1", "cursumamt1",
                        "0 as sumheadqty", "0 as sumheadamount", "0 as sumheadqty1", "0 as sumheadamount1",
                        "entrycurrency", "'' as treepath", "1 as istop","'1' as datatype" ,
                        "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"

                });

        return total.groupBy(selectFileds.split(",")).finish();
    }

    /**
     * 合计行 数据集合计
     *
     */
    private DataSet getTotalSumDataSet(DataSet zeroLevel) {
        // Input is the period-sum rows, or the product rows in cross-period mode. Their figures
        // are added into one row per currency, and istop 2 with datatype '2' sorts it last.
        String sum = ResManager.loadKDString("合计","CostAnalyzeByMOrgRptQuery_1","macc-sca-report",new Object[0]);
        DataSet total = zeroLevel.copy().groupBy(new String[]{"entrycurrency"}).
                sum("cursumqty").sum("cursumqty1").
                sum("curunitamt").sum("curunitamt1").
                sum("cursumamt").sum("cursumamt1").finish().
                select(new String[]{
                        "0 as entryperiod", "0 as entryprodorg",  "0 as productnum", "0 as auxprop",
                        "0 as project", "0 as wbs", "'"+sum+"' as level", "'' as element", "'' as subelement",
                        "0 as material", "0 as submaterialauxprop", "0 as entrymaterialtype",
                        "0 as curqty", "0 as curprice", "curunitamt", "cursumqty", "cursumamt",
                        "0 as curqty1", "0 as curprice1", "curunitamt1", "cursumqty1", "cursumamt1",
                        "0 as sumheadqty", "0 as sumheadamount", "0 as sumheadqty1", "0 as sumheadamount1",
                        "entrycurrency", "'' as treepath", "2 as istop","'2' as datatype",
                        "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"

                });

        return total.groupBy(selectFileds.split(",")).finish();
    }

    /**
     * 合并主副组织数据集(相关级别数据集)
     *
     * @param productDataSet 主数据集
     * @param compProductDataSet 副数据集
     * @return 合并后数据集
     */
    private DataSet combineProdAndCompareProdDataSet(DataSet productDataSet, DataSet compProductDataSet) {
        // The left join keeps every main row and fills in compare figures where all sixteen keys
        // match. Currency is not a key, so the main side's currency is kept.
        DataSet leftJoinDataSet = productDataSet.join(compProductDataSet, JoinType.LEFT)
                .on("entryperiod", "entryperiod")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("project", "project")
                .on("wbs", "wbs")
                .on("element", "element")
                .on("subelement", "subelement")
                .on("material", "material")
                .on("submaterialver", "submaterialver")
                .on("submaterialauxprop", "submaterialauxprop")
                .on("entrymaterialtype", "entrymaterialtype")
                .on("level", "level").on("treepath","treepath").on("istop","istop").on("datatype","datatype")
                .select(productDataSet.getRowMeta().getFieldNames(),
                        new String[]{"curqty1","curprice1","curunitamt1","cursumqty1","cursumamt1","sumheadqty1","sumheadamount1",
                                "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"})
                .finish();
        // The right join keeps every compare row, with null main figures where nothing matches.
        // Its key columns come from the compare side.
        DataSet rightJoinDataSet = productDataSet.join(compProductDataSet, JoinType.RIGHT)
                .on("entryperiod", "entryperiod")
                .on("productnum", "productnum")
                .on("materialver", "materialver")
                .on("auxprop", "auxprop")
                .on("project", "project")
                .on("wbs", "wbs")
                .on("element", "element")
                .on("subelement", "subelement")
                .on("material", "material")
                .on("submaterialver", "submaterialver")
                .on("submaterialauxprop", "submaterialauxprop")
                .on("entrymaterialtype", "entrymaterialtype")
                .on("level", "level").on("treepath","treepath").on("istop","istop").on("datatype","datatype")
                .select(new String[]{"curqty","curprice","curunitamt","cursumqty","cursumamt","sumheadqty","sumheadamount",
                        "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"},
                        compProductDataSet.getRowMeta().getFieldNames())
                .finish();
        // The union of both joins is made distinct over selectFileds. A matched pair comes out the
        // same from both joins, so it is kept once, which gives the effect of a full outer join.
        // Example: if the main side has product P only in period 1 and the compare side only in
        // period 2, both rows remain, each with the other side's figures null.
        return leftJoinDataSet.select(selectFileds).union(rightJoinDataSet.select(selectFileds)).groupBy(selectFileds.split(",")).finish();
    }

    /**
     * 处理结果数据集
     *
     * @param resultDataSet 待处理数据集
     * @param pricePrecision 单价精度
     * @return 处理后结果数据集
     */
    private DataSet dealResultDataSet(DataSet resultDataSet, int pricePrecision) {
        List<Object[]> dataList = new ArrayList<>(10);

        RowMeta rowMeta = resultDataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        // A first pass over a copy fills the product unit amounts, the products to hide and the
        // material precisions. The original dataset is then read once in the loop below.
        int len = resultDataSet.getRowMeta().getFields().length;
        // 产品 <期间+产品，产品单价（第一组织单价为基准）>
        Map<String, BigDecimal> productAndUnitAmt = new HashMap<>(16);
        // 存在单据，但是无产品金额，则标识为不需要显示的 <期间，产品id>
        Map<Long, List<Long>> noUnitAmtForProduct = new HashMap<>(16);
        // 物料 <物料id，物料精度>
        Map<Long, Integer> matAndPrecision = getMatAndPrecision(resultDataSet.copy(), productAndUnitAmt, noUnitAmtForProduct);
        // Period and grand total rows carry this label in level.
        String sum = ResManager.loadKDString("合计","CostAnalyzeByMOrgRptQuery_1","macc-sca-report",new Object[0]);

        // 数量精度处理
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            Long productNum = row.getLong("productnum");
            // 如果是存在单据，但是无产品金额的数据，不需要显示
            List<Long> noUnitAmtProductList = noUnitAmtForProduct.get(row.getLong("entryperiod"));
            // In a period, this skips a product and all its detail rows when its product row has
            // empty unit amounts on both sides. It also skips total rows whose two unit amounts
            // are both empty.
            if (noUnitAmtProductList != null && noUnitAmtProductList.contains(productNum)||(sum.equals(row.getString("level")) && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt")) && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt1")))) {
                continue;
            }

            // 计算产品差异
            String key = String.valueOf(productNum);
            // The key is the period text followed by the product id, built the same way
            // getMatAndPrecision stored it.
            if (row.getString("entryperiod") != null){
                key = row.getString("entryperiod") + key;
            }

            BigDecimal curqty = row.getBigDecimal("curqty") == null ? BigDecimal.ZERO : row.getBigDecimal("curqty");
            BigDecimal curqty1 = row.getBigDecimal("curqty1") == null ? BigDecimal.ZERO : row.getBigDecimal("curqty1");
            BigDecimal curunitamt = row.getBigDecimal("curunitamt") == null ? BigDecimal.ZERO : row.getBigDecimal("curunitamt");
            BigDecimal curunitamt1 = row.getBigDecimal("curunitamt1") == null ? BigDecimal.ZERO : row.getBigDecimal("curunitamt1");
            // The base for the cost share is the main-side unit amount of this row's product in
            // this period. If that is missing or zero, the row's own unit amount is used instead.
            BigDecimal productUnitAmt = productAndUnitAmt.get(key) == null || productAndUnitAmt.get(key).compareTo(BigDecimal.ZERO) == 0 ? curunitamt : productAndUnitAmt.get(key);

            BigDecimal qtydif = curqty.subtract(curqty1);
            BigDecimal unitamtdif = curunitamt.subtract(curunitamt1);
            // A zero base becomes 1, so the division below never divides by zero.
            productUnitAmt = productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt;
            // The difference rate is (curunitamt - curunitamt1) / curunitamt at 4 decimals, and a
            // zero main unit amount gives 1, shown as 100.00%, or 0 when both are zero. Example:
            // unit amounts 12 and 9 give 3 / 12 = 0.2500, shown as 25.00.
            BigDecimal unitamtdifrate = curunitamt.compareTo(BigDecimal.ZERO) == 0 ? (unitamtdif.signum() == 0 ? BigDecimal.ZERO : BigDecimal.ONE) : unitamtdif.divide(curunitamt, 4, RoundingMode.HALF_UP);
            // Cost share = row unit amount / product unit amount, at price precision. Example: a
            // material costing 3 per product unit, with the product at 12, gives 0.25, shown as
            // 25.00. The product row itself gives 1, shown as 100.00.
            BigDecimal unitamtdifratio = curunitamt.divide(productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt, pricePrecision, RoundingMode.HALF_UP);
            // Impact = difference rate x cost share. Example: rate 0.25 and share 0.25 give
            // 0.0625, shown as 6.25.
            BigDecimal affectdif = unitamtdifrate.multiply(unitamtdifratio);

            // Uses the material's unit precision, or 10 decimals when the row has no material or
            // no unit precision was found for it.
            int precision = CadEmptyUtils.isEmpty(row.getLong("material")) || matAndPrecision.get(row.getLong("material")) == null  ? 10 : matAndPrecision.get(row.getLong("material"));

            Object[] dataRow = new Object[len];
            boolean isZero = true;

            // Copies each column, rounding quantities and replacing the zero difference
            // placeholders with the values computed above.
            for (int i = 0; i < len; i++) {
                dataRow[i] = row.get(i);
                if (QTYS.contains(fieldNames[i]) && row.getBigDecimal(i) != null ) {
                    // Quantities are rounded half-up to the material's unit precision before the
                    // zero test, so a quantity that rounds to 0 counts as zero.
                    dataRow[i] = row.getBigDecimal(i).setScale(precision, RoundingMode.HALF_UP);
                    if (BigDecimal.ZERO.compareTo((BigDecimal) dataRow[i]) != 0) {
                        isZero = false;
                    }
                } else {
                    // Amounts and prices are not rounded, and any non-zero one keeps the row.
                    if (AMTS.contains(fieldNames[i]) && row.getBigDecimal(i) != null && BigDecimal.ZERO.compareTo(row.getBigDecimal(i)) != 0) {
                        isZero = false;
                    }
                    if ("qtydif".equals(fieldNames[i])) {
                        // qtydif uses the quantity precision and is stored as plain text.
                        dataRow[i] = qtydif.setScale(precision, RoundingMode.HALF_UP).toPlainString();
                    }
                    if ("unitamtdif".equals(fieldNames[i])) {
                        dataRow[i] = unitamtdif;
                    }
                    if ("unitamtdifrate".equals(fieldNames[i])) {
                        // Rates are scaled to percent with 2 decimals, and query adds the '%'
                        // suffix.
                        dataRow[i] = unitamtdifrate.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }
                    if ("unitamtdifratio".equals(fieldNames[i])) {
                        dataRow[i] = unitamtdifratio.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }
                    if ("affectdif".equals(fieldNames[i])) {
                        dataRow[i] = affectdif.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                    }

                }
            }
            // Drops rows whose quantity and amount columns are all zero or null after rounding.
            // Head figures and differences are not part of this test.
            if (!isZero) {
                dataList.add(dataRow);
            }

        }
        // Rebuilt with the input row meta so the column layout stays the same.
        return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
    }


    /**
     * 根据条件获取非产品级数据集
     *
     * @param qFilterList 条件
     * @param  isCompareProdOrg 是否副组织
     * @return 明细层级数据集
     */
    private DataSet getNormalDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {

        // Output column names depend on the side. The compare side writes into the names ending in
        // 1, so combineProdAndCompareProdDataSet can join both sides without clashes.
        String curqty = "curqty"; String curprice = "curprice"; String curunitamt = "curunitamt"; String cursumqty = "cursumqty";
        String cursumamt = "cursumamt"; String sumheadqty = "sumheadqty"; String sumheadamount = "sumheadamount";

        if (isCompareProdOrg) {
            curqty = "curqty1"; curprice = "curprice1"; curunitamt = "curunitamt1"; cursumqty = "cursumqty1";
            cursumamt = "cursumamt1"; sumheadqty = "sumheadqty1"; sumheadamount = "sumheadamount1";
        }

        // Reads the entry rows of sca_costrecovry, and each entry row carries its header's
        // production quantity and amount. level is converted to text, like the '0' text of product
        // rows.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                // 调用唯一标识
                "kd.macc.sca.report.CostAnalyzeRptQuery#getNormalDataSet",
                // 表唯一标识
                "sca_costrecovry",
                // 按生产组织分析动态表中所需数据转化为DataSet
                "id,period as entryperiod,manuorg as entryprodorg,material as productnum" +
                        ",materialver as materialver,auxprop" +
                        ",calckeycol.project project,calckeycol.wbs wbs" +
                        ",concat('',entryentity.level) as level" +
                        ",entryentity.element.name as element" +
                        ",entryentity.subelement.name as subelement" +
                        ",entryentity.submaterial as material" +
                        ",entryentity.submaterialver as submaterialver" +
                        ",entryentity.submaterialauxprop as submaterialauxprop" +
                        ",entryentity.submaterial.group as entrymaterialtype" +
                        ",headqty as " + sumheadqty + ",headamount as " + sumheadamount + "" +
                        ",entryentity.qty as " + cursumqty + ",entryentity.amount as " + cursumamt + "" +
                        ",currency as entrycurrency,entryentity.treepath as treepath" +
                        ",1 as istop,'0' as datatype",
                // 条件筛选
                qFilterList.toArray(new QFilter[0]), null);
        // Per-unit figures come from the group sums: quantity per produced unit, price per
        // consumed unit and amount per produced unit, each 0 when its divisor is 0. Example:
        // cursumqty 50, cursumamt 200 and sumheadqty 10 give curqty 5, curprice 4 and curunitamt
        // 20.
        String selectFields = "entryperiod,productnum,materialver,auxprop,project,wbs,level,element,subelement,material,submaterialver,submaterialauxprop," +
                "case when " + sumheadqty + " = 0 then 0 else " + cursumqty + "/" + sumheadqty + " end " + curqty + "," +
                "case when " + cursumqty + " = 0 then 0 else " + cursumamt + "/" + cursumqty + " end " + curprice + "," +
                "case when " + sumheadqty + " = 0 then 0 else " + cursumamt + "/" + sumheadqty + " end " + curunitamt + "," +
                cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount +
                ",entrymaterialtype,entrycurrency,treepath,istop,datatype";
        // Rows that share period, product, element, material and tree path are grouped, and their
        // entry quantities, amounts and header figures are added.
        return dataSet.groupBy(new String[]{"entryperiod","productnum", "materialver", "auxprop", "project", "wbs", "level", "element", "subelement",
                "material", "submaterialver", "submaterialauxprop", "entrymaterialtype", "entrycurrency", "treepath", "istop", "datatype" })
                .sum(cursumqty) // 数量合计
                .sum(cursumamt) // 金额合计
                .sum(sumheadqty) // 生产数量
                .sum(sumheadamount) // 入库金额
                .finish()
                .select(selectFields);
    }


    /**
     * 根据条件获取产品级数据集
     *
     * @param qFilterList 条件
     * @param  isCompareProdOrg 是否副组织
     * @return 产品级数据集
     */
    private DataSet getProductDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {

        // Uses the same side-dependent column naming as getNormalDataSet.
        String curqty = "curqty"; String curprice = "curprice"; String curunitamt = "curunitamt"; String cursumqty = "cursumqty";
        String cursumamt = "cursumamt"; String sumheadqty = "sumheadqty"; String sumheadamount = "sumheadamount";

        if (isCompareProdOrg) {
            curqty = "curqty1"; curprice = "curprice1"; curunitamt = "curunitamt1"; cursumqty = "cursumqty1";
            cursumamt = "cursumamt1"; sumheadqty = "sumheadqty1"; sumheadamount = "sumheadamount1";
        }
        // 产品级数据集分组合计
        String mat = ResManager.loadKDString("物料","CostAnalyzeByMOrgRptQuery_3","macc-sca-report",new Object[0]);
        String pro = ResManager.loadKDString("产品级","CostAnalyzeByMOrgRptQuery_4","macc-sca-report",new Object[0]);
        // Product rows come from headers, with level '0', the product as its own material, an
        // empty tree path and localized labels in element and subelement. Header quantity and
        // amount fill both the consumed and the produced columns, so curqty is 1 and price equals
        // unit amount. Example: headqty 10 and headamount 1200 give 120.
        DataSet curSum = QueryServiceHelper.queryDataSet(
                "kd.macc.sca.report.CostAnalyzeByMOrgRptQuery#getProductDataSet",
                "sca_costrecovry",
                "id,period as entryperiod,manuorg as entryprodorg,material as productnum" +
                        ",materialver as materialver,auxprop,calckeycol.project project,calckeycol.wbs wbs" +
                        ",'0' as level,'"+mat+"' as element,'"+pro+"' as subelement" +
                        ",material as material,materialver as submaterialver,auxprop as submaterialauxprop,material.group as entrymaterialtype" +
                        ",headqty as " + sumheadqty + ",headamount as " + sumheadamount + "" +
                        ",headqty as " + cursumqty + ",headamount as " + cursumamt + "" +
                        ",currency as entrycurrency,'' as treepath" +
                        ",1 as istop,'0' as datatype",
                qFilterList.toArray(new QFilter[0]), null);
        String selectFields = "entryperiod,productnum,materialver,auxprop,project,wbs,level,element,subelement,material,submaterialver,submaterialauxprop," +
                "case when " + sumheadqty + " = 0 then 0 else " + cursumqty + "/" + sumheadqty + " end " + curqty + "," +
                "case when " + cursumqty + " = 0 then 0 else " + cursumamt + "/" + cursumqty + " end " + curprice + "," +
                "case when " + sumheadqty + " = 0 then 0 else " + cursumamt + "/" + sumheadqty + " end " + curunitamt + "," +
                cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount +
                ",entrymaterialtype,entrycurrency,treepath,istop,datatype";
        // Headers of one product in a period are added together, so the unit amount is the total
        // amount divided by the total quantity.
        return curSum.groupBy(new String[]{"entryperiod", "productnum", "materialver", "auxprop", "project", "wbs", "level", "element", "subelement",
                "material", "submaterialver", "submaterialauxprop", "entrymaterialtype", "entrycurrency", "treepath", "istop", "datatype"})
                .sum(cursumqty) // 数量合计
                .sum(cursumamt) // 金额合计
                .sum(sumheadqty) // 生产数量
                .sum(sumheadamount) // 入库金额
                .finish()
                .select(selectFields);
    }

    /**
     * 根据产品级金额和物料的ID获取物料的精度
     *
     * @param resultDataSet 待处理数据集
     * @param productAndUnitAmt 产品关联金额存入该Map
     * @param noUnitAmtForProduct 不展示的产品信息存入该Map
     * @return 物料关联精度Map
     */
    private Map<Long, Integer> getMatAndPrecision(DataSet resultDataSet,
                                                  Map<String, BigDecimal> productAndUnitAmt, Map<Long, List<Long>> noUnitAmtForProduct) {
        Set<Long> matIds = new HashSet<>(10);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            // Collects every material id on the rows, including products on level '0' rows.
            matIds.add(row.getLong("material"));

            // 无产品单价数据不需要显示
            if ("0".equals(row.getString("level")) && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt"))&& CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt1"))) {
                // A product whose level '0' row has empty unit amounts on both sides is recorded
                // for its period. dealResultDataSet then hides it along with its detail rows.
                noUnitAmtForProduct.computeIfAbsent(row.getLong("entryperiod"), p -> new ArrayList<>()).add(row.getLong("productnum"));
                continue;
            }

            // 主组织产品+期间和单价对应存入Map
            if ("0".equals(row.getString("level")) && !CadEmptyUtils.isEmpty(row.getLong("productnum"))) {
                String entryperiod = row.getString("entryperiod");
                if (entryperiod != null){
                    // Stores the main-side product unit amount under the period text plus the
                    // product id, as the base for unitamtdifratio.
                    productAndUnitAmt.put(row.getString("entryperiod")+row.getString("productnum"), row.getBigDecimal("curunitamt"));
                }else{
                    // This is the same key that dealResultDataSet builds when the period is null.
                    productAndUnitAmt.put(row.getString("productnum"), row.getBigDecimal("curunitamt"));
                }

            }
        }
        // 物料精度
        QFilter matFilter = new QFilter("masterid", "in", matIds);

        // Materials are looked up by masterid to get their base unit.
        DataSet materialDataSet = QueryServiceHelper.queryDataSet(
                "macc.sca.rpt",
                "bd_material",
                "masterid as materialid,baseunit as unitid,baseunit.name as unit",
                new QFilter[]{matFilter}, null);
        // All units are read without a filter and matched to the materials by the inner join.
        DataSet unitDataSet = QueryServiceHelper.queryDataSet(
                "macc.sca.rpt",
                "bd_measureunits",
                "id as unitid,precision", null, null);
        DataSet dataSet = materialDataSet.join(unitDataSet, JoinType.INNER)
                .on("unitid", "unitid")
                .select(new String[]{"materialid", "precision"})
                .finish();
        Map<Long, Integer> matAndPrecision = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            // When a material appears more than once, the first precision read is kept.
            if (matAndPrecision.get(row.getLong("materialid")) == null) {
                matAndPrecision.put(row.getLong("materialid"), row.getInteger("precision"));
            }
        }
        return matAndPrecision;
    }


    /**
     * 以物料类型展示所有数据
     *
     * @param normalDataRow 待处理DataSet
     * @return 以物料类型分类后的DataSet
     */
    private DataSet showWithMaterialType(DataSet normalDataRow) {
    	// Rows first get the chosen grouping standard, so both the map and the tree path use the
    	// replaced material type.
    	DataSet normalDataSet=dealMaterialGroup(normalDataRow);
    	
        // The map is built from the copy, so normalDataSet can still be read in the second pass.
        DataSet matsDataSet = normalDataSet.copy();
        int len = normalDataSet.getRowMeta().getFields().length;
        List<Object[]> dataList = new ArrayList<>(10);

        // 材料id——>材料分类id
        Map<String, String> matAndTypes = new HashMap<>(16);
        while (matsDataSet.hasNext()) {
            Row row = matsDataSet.next();
            if (row == null || CadEmptyUtils.isEmpty(row.getLong("material"))) {
                continue;
            }
            // Maps material id text to its material type, and a later row for the same material
            // overwrites an earlier one.
            matAndTypes.put(row.getString("material"), row.getString("entrymaterialtype"));
        }
        getQueryParam().getFilter().getString("appnum");

        while (normalDataSet.hasNext()) {
            Row row = normalDataSet.next();
            Object[] dataRow = new Object[len];
            for (int i = 0; i < len; i++) {
                if ("treepath".equals(normalDataSet.getRowMeta().getField(i).getName()) && row.getString("treepath") != null) {
                    String treePath =  row.getString("treepath");
                    String[] split = treePath.split("@");
                    int end = split.length;
                    // 资源往上追溯+1层为父件ID，子件ID不统计
                    boolean isResurce = false;
                    // A path whose second-to-last segment is '0' is treated as a resource path,
                    // and its last segment is dropped after mapping.
                    if (end >=2 && "0".equals(split[end-2])){
                        isResurce = true;
                    }
                    // Each segment becomes its material type, or '0' when the id has no mapping.
                    // Example: 'A@B', with A of type T1 and B of type T2, gives 'T1@T2'. For
                    // 'A@0@R', the mapped R is dropped.
                    for (int j = 0; j < split.length; j++) {
                        if (matAndTypes.containsKey(split[j])) {
                            split[j] = matAndTypes.get(split[j]);
                        } else {
                            split[j] = "0";
                        }

                    }

                    String newPath;
                    if (isResurce) {
                        newPath = StringUtils.join(split, "@", 0, end - 1);
                    }else {
                        newPath = StringUtils.join(split, "@", 0, end);
                    }
                    dataRow[i] = newPath;
                }else{
                    dataRow[i] = row.get(i);
                }
            }
            dataList.add(dataRow);
        }
        // Merges one product's detail rows that share material type, element, level and mapped
        // path, and sets material and submaterialauxprop to 0. Header figures take the max rather
        // than adding them once per merged material. Per-unit figures are then recomputed from the
        // sums, as in getNormalDataSet.
        DataSet dataSet = Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), normalDataSet.getRowMeta()).groupBy(new String[]{
                "entryperiod",
        		"productnum", "auxprop", "project", "wbs", "level", "element", "subelement", "entrymaterialtype", "entrycurrency", "treepath", "istop", "datatype"
        })
                .sum("curqty").sum("curunitamt")
                .sum("curqty1").sum("curunitamt1")
                .sum("cursumqty")
                .sum("cursumamt")
                .sum("cursumqty1")
                .sum("cursumamt1")
                .max("sumheadqty").max("sumheadqty1").max("sumheadamount").max("sumheadamount1")
                .finish()
                .select(new String[]{
                        "entryperiod",
                        "productnum", "auxprop", "project", "wbs",
                        "level", "element", "subelement",
                        "0 as material", "0 as submaterialauxprop", "entrymaterialtype",
                        "case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
                        "case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
                        "case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt",
                        "cursumqty", "cursumamt",
                        "case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
                        "case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
                        "case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1",
                        "cursumqty1", "cursumamt1", "sumheadqty", "sumheadamount", "sumheadqty1", "sumheadamount1",
                        "entrycurrency","treepath","istop","datatype",
                        "curunitamt-curunitamt as qtydif","curunitamt-curunitamt as unitamtdif","curunitamt-curunitamt as unitamtdifrate","curunitamt-curunitamt as unitamtdifratio","curunitamt-curunitamt as affectdif"

                });
        // Puts the columns in selectFileds order for the union in queryDataSet.
        return dataSet.select(selectFileds);
    }

    /**
     * 获取用来获取数据集的QFilter条件
     *
     * @param filterInfo 前端筛选条件
     * @param isCompareProdOrg 是否对比副组织
     * @return QFilter
     */
    private List<QFilter> getQFilter(FilterInfo filterInfo, Boolean isCompareProdOrg) {
        // 通用条件
        List<QFilter> filterList = getCommonQFilter(filterInfo);
        // Each call builds fresh lists, so the main and compare filters can be extended
        // separately.
        if (isCompareProdOrg) {
            filterList.addAll(getCompareProdOrgDataQFilter(filterInfo));
        } else {
            filterList.addAll(getProdOrgDataQFilter(filterInfo));
        }
        return filterList;
    }

    /**
     * Main-side scope: accounting organization, cost account and production organization, each
     * applied only when filled in.
     */
    private List<QFilter> getProdOrgDataQFilter(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(10);

        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null) {
            qFilterList.add(new QFilter("org", "=", (Long) org.getPkValue()));
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null) {
            qFilterList.add(new QFilter("costaccount", "=", (Long) costaccount.getPkValue()));
        }
        DynamicObject prodorg = filterInfo.getDynamicObject("prodorg");
        if (prodorg != null) {
            qFilterList.add(new QFilter("manuorg", "=", (Long) prodorg.getPkValue()));
        }
        // For cost accounts of type 'C', rows are also limited by profit center. The ids come from
        // mulprofitcenter, or else from the helper for the organization and the picked profit
        // center groups, with null passed when no group is picked.
        if (costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) {
            DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("mulprofitcenter");
            List<Long> profitcenterIds;
            if (mulProfitcenter != null) {
                profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            } else {
                DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
                Set<Long> groupIds = (profitCenterGroup == null || profitCenterGroup.isEmpty()) ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(org == null ?  null : Collections.singleton(org.getLong("id")), groupIds);
            }
            qFilterList.add(new QFilter("calckeycol.profitcenter", "in", profitcenterIds));
        }

        return qFilterList;
    }

    /**
     * Compare-side scope, built like getProdOrgDataQFilter but from the compare filter fields.
     */
    private List<QFilter> getCompareProdOrgDataQFilter(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        DynamicObject compareOrg = filterInfo.getDynamicObject("compareorg");
        if (compareOrg != null) {
            qFilterList.add(new QFilter("org", "=", (Long) compareOrg.getPkValue()));
        }
        DynamicObject compareCostAccount = filterInfo.getDynamicObject("comparecostaccount");
        if (compareCostAccount != null) {
            qFilterList.add(new QFilter("costaccount", "=", (Long) compareCostAccount.getPkValue()));
        }

        DynamicObject compareProdOrg = filterInfo.getDynamicObject("compareprodorg");
        if (compareProdOrg != null) {
            qFilterList.add(new QFilter("manuorg", "=", (Long) compareProdOrg.getPkValue()));
        }

        if (compareCostAccount != null && "C".equals(compareCostAccount.getString("accountcosttype"))) {
            DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("comparemulprofitcenter");
            List<Long> profitcenterIds;
            if (mulProfitcenter != null) {
                profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            } else {
                DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("compareprofitcentergroup");
                profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(compareOrg == null ? null : Collections.singleton(compareOrg.getLong("id")), profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
            }
            qFilterList.add(new QFilter("calckeycol.profitcenter", "in", profitcenterIds));
        }

        return qFilterList;
    }

    /**
     * 获取用来获取数据集的通用的QFilter条件
     *
     * @param filterInfo 条件
     * @return 条件
     */
    private List<QFilter> getCommonQFilter(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        //开始期间
        DynamicObject startperiod = filterInfo.getDynamicObject("startperiod");
        // Both period bounds are inclusive and are compared on the period id.
        if (startperiod != null) {
            qFilterList.add(new QFilter("period", ">=", (Long) startperiod.getPkValue()));
        }

        //截止期间
        DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
        if (endperiod != null) {
            qFilterList.add(new QFilter("period", "<=", (Long) endperiod.getPkValue()));
        }
        // 产品
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        // Picked products restrict the header material.
        if (mulproduct != null && mulproduct.size()>0) {
            Set<Long> productIds = mulproduct.stream().map(a -> (Long)a.getPkValue()).collect(Collectors.toSet());
            qFilterList.add(new QFilter("material", "in", productIds));
        }

        // 材料
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        // Picked materials take precedence over material types, and both restrict entry
        // submaterials.
        if (mulmaterial != null && mulmaterial.size()>0) {
            Set<Long> materialIds = mulmaterial.stream().map(a -> (Long)a.getPkValue()).collect(Collectors.toSet());
            qFilterList.add(new QFilter("entryentity.submaterial", "in", materialIds));
        } else {
            DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
            DynamicObject materialgrpstd=filterInfo.getDynamicObject("materialgrpstd");
            
            // Material types, or a grouping standard other than the system one, are turned into a
            // material id list. The helper splits it into IN batches of 20000.
            if (materialtype != null || (materialgrpstd!=null && materialgrpstd.getLong("id")!=MaterialGroupHelper.SYS_STD)) {
            	Set<Long> materialIds=MaterialGroupHelper.getClassifiedMaterialId(materialtype,false,materialgrpstd,true);
            	qFilterList.add(InFilterHelper.getQFilterByBachSize("entryentity.submaterial", new ArrayList<>(materialIds), "in", 20000));
            }
        }
        return qFilterList;
    }
    /**
     * Copies the flags into params for query and queryDataSet. The currency filter is read without
     * a null check, so it must be set. notQuery is recorded whenever the filter has that property,
     * whatever its value.
     */
    private void init(FilterInfo filterInfo,  Map<String, Object> params) {
        params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
        params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
        params.put("sumbyperiod", filterInfo.getBoolean("sumbyperiod"));
        params.put("priceprecision", filterInfo.getDynamicObject("currency").getInt("priceprecision"));
        params.put("level", filterInfo.getInt("displaylevel"));
        if (filterInfo.containProp("notQuery")) {
            params.put("notQuery", "true");
        }
    }
}
