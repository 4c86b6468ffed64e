/*
 * Builds a report that sets one organisation's cost-recovery figures from sca_costrecovry beside a
 * comparison organisation's, per period and product. query reads the filter into a parameter map
 * through init. queryDataSet then fetches product-level rows (level 0) and, depending on the
 * options, entry-level rows, joins the main and comparison sides, and appends per-period and
 * overall total rows. Rows may be regrouped by a material grouping standard and sorted, then
 * dealResultDataSet computes differences and ratios in Java and drops empty rows. Each branch
 * projects its rows onto the shared selectFileds column list so that the unions line up.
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
 * 产品级多组织成本分析产品汇总表报表动态执行计划
 */
public class CostAnalyzeByOrgRptQuery extends AbstractReportListDataPlugin {
	/**
	 * Quantity columns of both sides. dealResultDataSet rounds these to the material's unit
	 * precision, and a row counts as non-empty when any of them is non-zero after rounding.
	 */
	private static List<String> QTYS = Collections
			.unmodifiableList(Arrays.asList("curqty", "curqty1", "cursumqty", "cursumqty1"));
	/**
	 * Price and unit-amount columns of both sides. A non-zero value in any of them keeps a row in
	 * dealResultDataSet, though they are not rounded there.
	 */
	private static List<String> AMTS = Collections.unmodifiableList(Arrays.asList("curprice", "curprice1",
			"curunitamt", "curunitamt1", "cursumamt", "cursumamt1"));

	/**
	 * Main-side columns, comparison-side columns (suffix 1) and the five difference columns.
	 * Grouping on this list with no aggregates both projects a dataset to this shape and removes
	 * duplicate rows, which the union steps rely on.
	 */
	private static String selectFileds = "entryperiod,productnum,auxprop,project,wbs,level,element,subelement,entrymaterialtype,material,submaterialauxprop,curqty,curprice,curunitamt,cursumqty,cursumamt,"
			+ "curqty1,curprice1,curunitamt1,cursumqty1,cursumamt1,sumheadqty,sumheadamount,sumheadqty1,sumheadamount1,entrycurrency,treepath,istop,datatype,"
			+ "qtydif,unitamtdif,unitamtdifrate,unitamtdifratio,affectdif";

	/**
	 * The parameters from init choose the branch here and in queryDataSet. Sorting happens before
	 * dealResultDataSet, which copies rows one by one in the order it reads them, so the order
	 * survives.
	 */
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		Map<String, Object> params = new HashMap<>(16);
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// init fills every key read below, including the display level and price precision that
		// are cast to int.
		this.init(filterInfo, params);
		// 不执行查询
		if (params.containsKey("notQuery")) {
			// When the filter carries the notQuery property, an empty dataset with a single
			// entryperiod column is returned without any database query.
			return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(),
					new RowMeta(new Field[] { new Field("entryperiod", DataType.StringType) }));
		}
		DataSet dataSet = this.queryDataSet(filterInfo, params);
		if (dataSet.isEmpty()) {
			// An empty result is returned as a fresh empty dataset with the same columns, skipping
			// regrouping, sorting and the Java pass.
			return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), dataSet.getRowMeta());
		}
		Boolean onlySumRow = (Boolean) params.get("onlysumrow");
		Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
		int level = (int) params.get("level");
		// 按期间汇总
		Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");
		// 不按物料类型分组时，先处理物料分组再排序
		if (!onlyMaterialType) {
			// With material-type display the regrouping already happened inside queryDataSet,
			// which also sorted the rows, so both steps are applied here only otherwise.
			dataSet = dealMaterialGroup(dataSet);
			if (!onlySumRow && level != 0) {
				// 按期间汇总下，不按期间排序
				if (sumByPeriod) {
					// istop puts the overall total last (details and period totals carry 1, the
					// overall total 2), and treepath then level keep each component under its
					// parent within a product. When summing by period, every row has period 0, so
					// the period is left out of the order.
					dataSet = dataSet.orderBy(new String[] { "istop", "datatype", "productnum", "auxprop", "project",
							"wbs", "treepath", "level" });
				} else {
					// Within a period, datatype '0' detail rows sort before the datatype '1'
					// period total.
					dataSet = dataSet.orderBy(new String[] { "istop", "entryperiod", "datatype", "productnum",
							"auxprop", "project", "wbs", "treepath", "level" });
				}
			} else {
				// With only product-level rows there is no tree to keep in order, so period, row
				// type and product are enough.
				dataSet = dataSet.orderBy(
						new String[] { "istop", "entryperiod", "datatype", "productnum" });
			}
		}
		// The currency's price precision becomes the scale of the ratio division in
		// dealResultDataSet.
		int pricePrecision = (int) params.get("priceprecision");
		// This projection selects by name, so columns that dealMaterialGroup moved are put back in
		// report order. Zero quantities and differences become empty strings for display. A
		// percent sign is appended to the three percentage columns, which dealResultDataSet has
		// already scaled by 100.
		return dealResultDataSet(dataSet, pricePrecision).select(
				"entryperiod,productnum,auxprop,project,wbs,level,element,subelement,entrymaterialtype,material,submaterialauxprop,case when curqty = 0 then '' else cast(curqty as String) end curqty,"
						+ "cursumqty,curprice,curunitamt,cursumamt,case when curqty1 = 0 then '' else cast(curqty1 as String) end curqty1,"
						+ "cursumqty1,curprice1,curunitamt1,cursumamt1,entrycurrency,treepath,istop,"
						+ "case when qtydif = 0 then '' else cast(qtydif as String) end qtydif,case when unitamtdif = 0 then '' else cast(unitamtdif as String) end unitamtdif,cast(unitamtdifrate as String)+'%' as unitamtdifrate,cast(unitamtdifratio as String)+'%' as unitamtdifratio,"
						+ "cast(affectdif as String)+'%' as affectdif");
	}

	/**
	 *  财务分组，按照物料分组界面的分组结果重新标注物料的根节点为：财务分组
	 * @param resultDs 根据物料或者产品分组的结果
	 * @return 最终的DataSet结果集
	 */
	private DataSet dealMaterialGroup(DataSet resultDs) {
		// The grouping standard is read from the current query parameters rather than passed in,
		// so any dataset with a material and an entrymaterialtype column can be regrouped.
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
		// Only a standard other than the system default triggers regrouping. With the default
		// standard, or none selected, the dataset is returned unchanged.
		if (materialgrpstd != null && materialgrpstd.getLong("id") != MaterialGroupHelper.SYS_STD) {
			// 取得分类之后的物料清单
			DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
			// 先左关联物料分组，再用分组结果替换物料类型
			List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
			// entrymaterialtype is removed and re-added as a computed column, so in the returned
			// dataset it sits in the last position. Callers that union this result with another
			// dataset must select columns by name.
			fieldNames.remove("entrymaterialtype");
			// A material with no group under the chosen standard keeps its original material type.
			fieldNames.add(
					"case when materialgroup is null then entrymaterialtype else materialgroup end as entrymaterialtype");
			// The left join keeps every report row, product rows included, and only adds the
			// materialgroup column. For example, material 7 classified under group G3 gets
			// entrymaterialtype G3, while an unclassified material keeps its type.
			return resultDs
					.leftJoin(materialDataSet).on("material", "material").select(resultDs.getRowMeta().getFieldNames(),
							new String[] { "materialgroup" })
					.finish() // 最终类型为空重新赋值为不分组前的值
					.select(fieldNames.toArray(new String[] {}));
		}
		return resultDs;
	}

	/**
	 * 查询主要逻辑
	 * @param filterInfo 查询参数
	 * @param params 自定义参数
	 * @return DataSet
	 */
	private DataSet queryDataSet(FilterInfo filterInfo, Map<String, Object> params) {
		// With onlySumRow, or display level 0, only product-level rows and their totals are
		// returned.
		Boolean onlySumRow = (Boolean) params.get("onlysumrow");
		Boolean onlyMaterialType = (Boolean) params.get("onlymaterialtype");
		int level = (int) params.get("level");
		// 按期间汇总
		Boolean sumByPeriod = (Boolean) params.get("sumbyperiod");
		// 主组织和比较组织的过滤条件列表
		List<QFilter> qFilterList = this.getQFilter(filterInfo, false);
		// Each side gets its own fresh filter list: the common filters plus its own org, cost
		// account and profit centres. The lists are extended with entry-level conditions further
		// down. That happens only after the product-level queries have used them, so those header
		// queries are not restricted by entry level.
		List<QFilter> compQFilterList = this.getQFilter(filterInfo, true);

		// 产品级-获取财务组织列表,这个包括第0层次的所有数据
		DataSet mainProductDataSet = this.getProductDataSet(qFilterList, false);
		// 产品级-获取比较财务组织列表
		DataSet mainCompProductDataSet = this.getProductDataSet(compQFilterList, true);
		// 合并产品级数据集
		DataSet productDataSet = this.combineProdAndCompareProdDataSet(mainProductDataSet, mainCompProductDataSet);
		// 产品级按月的合计数
		DataSet periodSumDataSet = this.getPeriodSumDataSet(productDataSet);
		// 产品级的整体合计
		DataSet totalSumDataSet = this.getTotalSumDataSet(periodSumDataSet);
		// 第0层次 不显示明细，只显示产品级数据
		if (!onlySumRow) {
			// The period and overall totals above are always computed from product-level rows.
			// Only the summed-by-period branch recomputes its overall total.
			if (level != 0) {
				// 显示分录行层次
				int displaylevel = filterInfo.getInt("displaylevel");
				// 生成层次的过滤条件
				if (displaylevel != 0) {
					// A display level of 0 means no upper limit. Otherwise, for example, 2 keeps
					// entry levels 1 and 2 once the lower bound below is added. The same filter
					// object goes into both lists.
					QFilter levelFilter = new QFilter("entryentity.level", "<=", displaylevel);
					qFilterList.add(levelFilter);
					compQFilterList.add(levelFilter);
				}
				// 去除所有的第0层次
				qFilterList.add(new QFilter("entryentity.level", ">", 0));
				// The product-level query already supplies level 0, so entry rows are restricted
				// to levels above it.
				compQFilterList.add(new QFilter("entryentity.level", ">", 0));
				
				// 非产品级数据集
				DataSet normalProdDataSet = this.getNormalDataSet(qFilterList, false);
				// 非产品级比较数据集
				DataSet normalCompProdDataSet = this.getNormalDataSet(compQFilterList, true);
				// 合并非产品级数据集
				DataSet normalDataSet = this.combineProdAndCompareProdDataSet(normalProdDataSet, normalCompProdDataSet);
				// Material-type display regroups the entry rows by type and returns here already
				// sorted, so query skips its own regrouping and sorting for this option.
				if (onlyMaterialType) {
					// 按物料类型重新计算
					DataSet materialType = this.showWithMaterialType(normalDataSet);
					// productDataSet需要加上物料分类，虽然，这个字段为空
					productDataSet = dealMaterialGroup(productDataSet);
					// productDataSet also passes through dealMaterialGroup so that product rows
					// show their grouped type. The select then puts its columns in the type
					// dataset's order, so the union lines up by position.
					return materialType.union(productDataSet.select(materialType.getRowMeta().getFieldNames()))
							.union(periodSumDataSet)
							.union(totalSumDataSet)
							.orderBy(new String[] { "istop", "entryperiod", "datatype", "productnum", "treepath", "level" });
				} else if(sumByPeriod) {
					// 先取得不按期间汇总的DataSet，再按期间合计
					DataSet resultDataSet = productDataSet.union(normalDataSet);
					DataSet sumDataSetByPeriod = this.getSumDataSetByPeriod(resultDataSet);
					// 按期间汇总下的整体合计的数据需要从汇总的第0层次的数据上计算
					totalSumDataSet = this.getTotalSumDataSet(sumDataSetByPeriod.copy().filter("level == '0'"));
					// The overall total is rebuilt from the period-collapsed level-0 rows,
					// filtered as text because level is a string column. Per-period totals are not
					// added, since every row now carries period 0.
					return sumDataSetByPeriod.union(totalSumDataSet);
				} else {
					// 不按期间汇总，显示产品级和非产品级数据
					return productDataSet.union(normalDataSet).union(periodSumDataSet).union(totalSumDataSet);
				}
			}
		}
		// 第0层次级的所有合计金额
		return productDataSet.union(periodSumDataSet).union(totalSumDataSet);
	}

	/**
	 * 按照期间合计的数据行
	 * @param productDataSet 产品级和非产品级的数据集合
	 * @return 合计后的数据集合
	 */
	private DataSet getSumDataSetByPeriod(DataSet productDataSet) {
		// Collapses all periods. Rows are grouped on every key except entryperiod, the totals are
		// summed, and per-unit values are recomputed from those sums rather than summed. For
		// example, cursumqty 30 and 50, sumheadqty 10 and 10, and cursumamt 300 and 700 give
		// curqty 80/20=4, curprice 1000/80=12.5 and curunitamt 1000/20=50. Period and org become
		// 0. The final groupBy projects to selectFileds and removes duplicates.
		DataSet total = productDataSet.copy().groupBy(new String[] {"productnum","auxprop","project","wbs","element","subelement",
				"entrycurrency","material","submaterialauxprop","entrymaterialtype","level","treepath","istop","datatype"})
		.sum("curqty").sum("curunitamt").sum("curqty1").sum("curunitamt1")
		.sum("cursumqty").sum("cursumamt").sum("cursumqty1").sum("cursumamt1")
		.sum("sumheadqty").sum("sumheadqty1").sum("sumheadamount").sum("sumheadamount1")
		.finish().select(new String[] {"0 as entryperiod", "0 as entryprodorg","productnum","auxprop", "project", "wbs", "level", "element", "subelement",
				"material","submaterialauxprop","entrymaterialtype",
				"case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
				"case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
				"case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt","cursumqty","cursumamt",
				"case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
				"case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
				"case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1",
				"cursumqty1","cursumamt1","sumheadqty","sumheadamount","sumheadqty1","sumheadamount1",
				"entrycurrency","treepath","istop","datatype",
				"curunitamt-curunitamt as qtydif",
				"curunitamt-curunitamt as unitamtdif",
				"curunitamt-curunitamt as unitamtdifrate",
				"curunitamt-curunitamt as unitamtdifratio",
				"curunitamt-curunitamt as affectdif"});
		// 过滤选择的字段 但要保证和非按期间汇总中相同字段
		return total.groupBy(selectFileds.split(",")).finish();
	}

	/**
	 * 产品级按月合计的数据合计
	 * @param zeroLevel 第0层次级的数据
	 * @return 合计数据
	 */
	private DataSet getPeriodSumDataSet(DataSet zeroLevel) {
		// The localised total label is written into the level column. dealResultDataSet recognises
		// total rows by this label.
		String sum = ResManager.loadKDString("合计", "CostAnalyzeByOrgRptQuery_1", "macc-sca-report", new Object[]{});
		// Produces one total row per period and currency from product-level rows. Quantities and
		// amounts are summed, and curunitamt is summed across products: unit amounts 50 and 20 in
		// one period give 70. Per-unit quantity and price are set to 0. istop 1 with datatype '1'
		// places the row after that period's detail rows. Each difference column is curunitamt
		// minus itself, which is zero of the same type.
		DataSet total = zeroLevel.copy().groupBy(new String[] {"entryperiod","entrycurrency"})
		.sum("cursumqty").sum("cursumqty1").sum("curunitamt")
		.sum("curunitamt1").sum("cursumamt").sum("cursumamt1")
		.finish().select(new String[] {"entryperiod", "0 as entryprodorg","0 as productnum","0 as auxprop", "0 as project", "0 as wbs", "'" + sum + "' as level", "'' as element", "'' as subelement",
				"0 as material","0 as submaterialauxprop","0 as entrymaterialtype","0 as curqty","0 as curprice","curunitamt","cursumqty","cursumamt",
				"0 as curqty1","0 as curprice1","curunitamt1","cursumqty1","cursumamt1","0 as sumheadqty","0 as sumheadamount","0 as sumheadqty1","0 as sumheadamount1",
				"entrycurrency","'' as treepath","1 as istop","'1' as datatype",
				"curunitamt-curunitamt as qtydif",
				"curunitamt-curunitamt as unitamtdif",
				"curunitamt-curunitamt as unitamtdifrate",
				"curunitamt-curunitamt as unitamtdifratio",
				"curunitamt-curunitamt as affectdif"});
		// Projects to selectFileds, which drops entryprodorg, and removes duplicate rows so the
		// result can be unioned with the detail rows.
		return total.groupBy(selectFileds.split(",")).finish();
	}

	/**
	 * 所有产品级的数据汇总
	 *
	 * @param zeroLevel 待汇总的数据
	 * @return 按币别汇总的整体合计数据
	 */
	private DataSet getTotalSumDataSet(DataSet zeroLevel) {
		// Uses the same label as the period totals, so dealResultDataSet treats both kinds of
		// total row alike.
		String sum = ResManager.loadKDString("合计", "CostAnalyzeByOrgRptQuery_1", "macc-sca-report", new Object[]{});
		// Grouping on currency only gives one overall row per currency. istop 2 sorts it after
		// everything else. Summed over the input rows, two period totals of curunitamt 70 each
		// show 140.
		DataSet total = zeroLevel.copy().groupBy(new String[] { "entrycurrency" }).sum("cursumqty")
				.sum("cursumqty1").sum("curunitamt").sum("curunitamt1")
				.sum("cursumamt").sum("cursumamt1").finish()
				.select(new String[] { "0 as entryperiod", "0 as entryprodorg","0 as productnum", "0 as auxprop", "0 as project", "0 as wbs",
						"'" + sum + "' as level", "'' as element", "'' as subelement", "0 as material",
						"0 as submaterialauxprop", "0 as entrymaterialtype", "0 as curqty", "0 as curprice",
						"curunitamt", "cursumqty", "cursumamt", "0 as curqty1", "0 as curprice1", "curunitamt1",
						"cursumqty1", "cursumamt1", "0 as sumheadqty", "0 as sumheadamount", "0 as sumheadqty1",
						"0 as sumheadamount1", "entrycurrency", "'' as treepath", "2 as istop", "'2' as datatype",
						"curunitamt-curunitamt as qtydif", "curunitamt-curunitamt as unitamtdif",
						"curunitamt-curunitamt as unitamtdifrate", "curunitamt-curunitamt as unitamtdifratio",
						"curunitamt-curunitamt as affectdif" });
		// Same projection and duplicate removal as for the period totals.
		return total.groupBy(selectFileds.split(",")).finish();
	}

	/**
	 * 合并主财务组织和比较财务组织DataSet
	 *
	 * @param productDataSet     主财务组织
	 * @param compProductDataSet 比较财务组织
	 * @return 合并后的数据集
	 */
	private DataSet combineProdAndCompareProdDataSet(DataSet productDataSet, DataSet compProductDataSet) {
		// 1.拿主财务组织左关联比较组织，表里的数据为对照主财务组织数据的比较对照数据
		DataSet leftJoinDataSet = productDataSet.join(compProductDataSet, JoinType.LEFT)
				.on("entryperiod", "entryperiod").on("productnum", "productnum")
				.on("materialver", "materialver").on("auxprop", "auxprop")
				.on("project", "project").on("wbs", "wbs")
				.on("element", "element").on("subelement", "subelement")
				.on("material", "material").on("submaterialver", "submaterialver")
				.on("submaterialauxprop", "submaterialauxprop").on("entrymaterialtype", "entrymaterialtype")
				.on("level", "level").on("treepath", "treepath").on("istop", "istop")
				.on("datatype", "datatype")
				.select(productDataSet.getRowMeta().getFieldNames(),
						new String[] { "curqty1", "curprice1", "curunitamt1", "cursumqty1",
								"cursumamt1", "sumheadqty1", "sumheadamount1",
								"curunitamt-curunitamt as qtydif", "curunitamt-curunitamt as unitamtdif",
								"curunitamt-curunitamt as unitamtdifrate", "curunitamt-curunitamt as unitamtdifratio",
								"curunitamt-curunitamt as affectdif" })
				.finish();
		
		// 2.拿比较组织右关联主财务组织,表里的数据为不对照主财务组织数据的的比较对照数据
		DataSet rightJoinDataSet = productDataSet.join(compProductDataSet, JoinType.RIGHT)
				.on("entryperiod", "entryperiod").on("productnum", "productnum")
				.on("materialver", "materialver").on("auxprop", "auxprop")
				.on("project", "project").on("wbs", "wbs")
				.on("element", "element").on("subelement", "subelement")
				.on("material", "material").on("submaterialver", "submaterialver")
				.on("submaterialauxprop", "submaterialauxprop").on("entrymaterialtype", "entrymaterialtype")
				.on("level", "level").on("treepath", "treepath").on("istop", "istop")
				.on("datatype", "datatype")
				.select(new String[] { "curqty", "curprice", "curunitamt",
						"cursumqty", "cursumamt", "sumheadqty", "sumheadamount",
						"curunitamt-curunitamt as qtydif", "curunitamt-curunitamt as unitamtdif",
						"curunitamt-curunitamt as unitamtdifrate", "curunitamt-curunitamt as unitamtdifratio",
						"curunitamt-curunitamt as affectdif" }, compProductDataSet.getRowMeta().getFieldNames())
				.finish();
		// The left join gives every main-side row with its comparison values, which are null where
		// no comparison row matches on all sixteen keys. The right join gives every comparison row
		// with the main values, taking its key columns from the comparison side. Rows matched on
		// both sides appear in both joins. After both are projected onto selectFileds, the
		// aggregate-free groupBy keeps one copy of each distinct row. The two version keys take
		// part in the join but are not in the output.
		return leftJoinDataSet.select(selectFileds).union(rightJoinDataSet.select(selectFileds))
		.groupBy(selectFileds.split(",")).finish();
	}

	/**
	 * 设置主组织和比较组织的数量差额、单位成本差额等参数
	 * @param resultDataSet 原始数据集
	 * @param pricePrecision 单价精度
	 * @return 处理得到的数据集
	 */
	private DataSet dealResultDataSet(DataSet resultDataSet, int pricePrecision) {
		// Collects the kept rows as arrays in input column order; they are turned back into a
		// dataset with the input's row meta.
		List<Object[]> dataList = new ArrayList<>(10);
		RowMeta rowMeta = resultDataSet.getRowMeta();
		String[] fieldNames = rowMeta.getFieldNames();
		int len = resultDataSet.getRowMeta().getFields().length;
		// 存放产品和产品级数据中的单位成本的对照关系，以获取非产品级中的产品的单位成本
		Map<String, BigDecimal> productAndUnitAmt = new HashMap<>(16);
		// 存放期间-单位成本全为空的产品
		Map<Long, List<Long>> noUnitAmtForProduct = new HashMap<>(16);
		// 获取物料-精度对照关系
		Map<Long, Integer> matAndPrecision = this.getMatAndPrecision(resultDataSet.copy(), productAndUnitAmt,
				noUnitAmtForProduct);
		// Total rows carry this label in their level column.
		String sum = ResManager.loadKDString("合计", "CostAnalyzeByOrgRptQuery_1", "macc-sca-report", new Object[]{});
		// getMatAndPrecision has already read a copy of the dataset to build the product
		// unit-amount map and the per-period list of products to drop. This second pass reads the
		// original.
		while (resultDataSet.hasNext()) {
			Row row = resultDataSet.next();
			if (row == null) {
				continue;
			}
			// 是否过滤全量为空的产品级
			Long productNum = row.getLong("productnum");
			// A product whose level-0 row for this period has no unit amount on either side is
			// dropped completely, entry rows included. The lookup is by period, so the drop
			// applies only within that period.
			List<Long> noUnitAmtProductList = noUnitAmtForProduct.get(row.getLong("entryperiod"));
			if (noUnitAmtProductList != null && noUnitAmtProductList.contains(productNum)) {
				continue;
			}
			// A total row whose unit amounts are empty on both sides is skipped as well.
			if (sum.equals(row.getString("level")) && CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt"))
					&& CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt1"))) {
				continue;
			}

			// This key matches the one built in getMatAndPrecision: the period text followed by
			// the product id. Period 101 and product 5 give "1015". Without a period, only the
			// product id is used.
			String key = String.valueOf(productNum);
			if (row.getString("entryperiod") != null) {
				key = row.getString("entryperiod") + productNum;
			}
			// Missing values become zero, so the arithmetic below never works on null.
			BigDecimal curqty = row.getBigDecimal("curqty") == null ? BigDecimal.ZERO
					: row.getBigDecimal("curqty");
			BigDecimal curqty1 = row.getBigDecimal("curqty1") == null ? BigDecimal.ZERO
					: row.getBigDecimal("curqty1");
			// The product's unit amount is looked up with the key above. If it is absent or zero,
			// the row's own unit amount is used, so a product-level row gets a ratio of 100%. If
			// that is zero too it is replaced by one, so the ratio division never divides by zero.
			BigDecimal curunitamt = row.getBigDecimal("curunitamt") == null ? BigDecimal.ZERO
					: row.getBigDecimal("curunitamt");
			// Worked example with main unit amount 12, comparison 10 and product unit amount 60.
			// The difference is 2 and the rate is 2/12 = 0.1667 (four decimals, half up). The
			// ratio is 12/60 = 0.2 at the price precision, and the impact is 0.1667 × 0.2 =
			// 0.03334. They show as 16.67%, 20.00% and 3.33%. When the main unit amount is 0, the
			// rate is 0 if the difference is 0 and otherwise 1.
			BigDecimal curunitamt1 = row.getBigDecimal("curunitamt1") == null ? BigDecimal.ZERO
					: row.getBigDecimal("curunitamt1");
			// key = entryperiod + productnum 它的目的是在非产品级组合列表中获取所属产品的单位成本
			BigDecimal productUnitAmt = productAndUnitAmt.get(key) == null
					|| productAndUnitAmt.get(key).compareTo(BigDecimal.ZERO) == 0 ? curunitamt
					: productAndUnitAmt.get(key);
			// 数量差额=主组织数量-比较组织数量
			BigDecimal qtydif = curqty.subtract(curqty1);
			// 单位成本差额=主组织单位成本-比较组织单位成本
			BigDecimal unitamtdif = curunitamt.subtract(curunitamt1);
			// 单位成本不能除以0
			productUnitAmt = productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt;
			// 差异率=单位成本差额 / 主组织单位成本
			BigDecimal unitamtdifrate = curunitamt.compareTo(BigDecimal.ZERO) == 0 ? (unitamtdif.signum() == 0 ? BigDecimal.ZERO : BigDecimal.ONE)
					: unitamtdif.divide(curunitamt, 4, RoundingMode.HALF_UP);
			// 占比=主组织单位成本 / 产品单位成本
			BigDecimal unitamtdifratio = curunitamt.divide(
					productUnitAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : productUnitAmt, pricePrecision,
					RoundingMode.HALF_UP);
			// 影响差额 = 差异率*占比
			BigDecimal affectdif = unitamtdifrate.multiply(unitamtdifratio);

			// 数量精度
			int precision = CadEmptyUtils.isEmpty(row.getLong("material"))
					|| matAndPrecision.get(row.getLong("material")) == null ? 10
							: matAndPrecision.get(row.getLong("material")).intValue();

			// Quantity precision, just computed, falls back to 10 decimals for rows without a
			// material or whose material has no unit precision.
			Object[] dataRow = new Object[len];
			// Stays true only if every quantity, after rounding, and every price or unit amount is
			// zero or null. Such rows are not added to the result.
			boolean isZero = true;
			for (int i = 0; i < len; i++) {
				// Values are copied by position, so dataRow follows the input row meta, which is
				// reused for the new dataset.
				dataRow[i] = row.get(i);
				if (QTYS.contains(fieldNames[i]) && row.getBigDecimal(i) != null) {
					// A quantity that rounds half-up to zero counts as zero for dropping the row;
					// amounts are tested unrounded.
					dataRow[i] = row.getBigDecimal(i).setScale(precision, RoundingMode.HALF_UP);
					if (BigDecimal.ZERO.compareTo((BigDecimal) dataRow[i]) != 0) {
						isZero = false;
					}
				} else {
					// Amounts only decide whether the row is kept; their values pass through
					// unchanged.
					if (AMTS.contains(fieldNames[i]) && row.getBigDecimal(i) != null
							&& BigDecimal.ZERO.compareTo(row.getBigDecimal(i)) != 0) {
						isZero = false;
					}
					// The five difference columns arrive as zeros from earlier selects and are
					// overwritten here by name. The quantity difference is rounded to the material
					// precision and stored as plain text.
					if ("qtydif".equals(fieldNames[i])) {
						dataRow[i] = qtydif.setScale(precision, RoundingMode.HALF_UP).toPlainString();
					}
					if ("unitamtdif".equals(fieldNames[i])) {
						dataRow[i] = unitamtdif;
					}
					if ("unitamtdifrate".equals(fieldNames[i])) {
						// Percentages are stored multiplied by 100 with two decimals; the final
						// select in query appends the percent sign.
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
			if (!isZero) {
				dataList.add(dataRow);
			}
		}
		// Reusing the original row meta keeps column names and positions, which the positional
		// copy above relies on.
		return Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), rowMeta);
	}

	/**
	 * 根据原始数据获取所有子件对应的的精度参数(从计量单位里面取)
	 *
	 * @param resultDataSet          原始数据
	 * @param productAndUnitAmt      产品对应的单位成本
	 * @param noUnitAmtForProduct    当期间及产品时，所有的主组织和比较组织的单位金额都为空或无值的，则这些产品数据将被剔除
	 * @return 物料-精度 Map
	 */
	private Map<Long, Integer> getMatAndPrecision(DataSet resultDataSet,
			Map<String, BigDecimal> productAndUnitAmt, Map<Long, List<Long>> noUnitAmtForProduct) {
		// Collects material ids from every row, including the product ids that level-0 rows carry
		// in their material column.
		Set<Long> matIds = new HashSet<>(10);
		while (resultDataSet.hasNext()) {
			Row row = resultDataSet.next();
			if (row == null) {
				continue;
			}
			matIds.add(row.getLong("material"));
			// A level-0 row with an empty unit amount on both sides marks its product as dropped
			// for that period and adds nothing to the unit-amount map.
			if ("0".equals(row.getString("level"))
					&& CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt"))
					&& CadEmptyUtils.isEmpty(row.getBigDecimal("curunitamt1"))) {
				noUnitAmtForProduct.computeIfAbsent(row.getLong("entryperiod"), p -> new ArrayList<>())
				.add(row.getLong("productnum"));
				continue;
			}
			// Other level-0 rows record the product's main-side unit amount under the same
			// period-plus-product key that dealResultDataSet builds.
			if ("0".equals(row.getString("level")) && !CadEmptyUtils.isEmpty(row.getLong("productnum"))) {
				String entryperiod = row.getString("entryperiod");
				if (entryperiod != null) {
					productAndUnitAmt.put(row.getString("entryperiod") + row.getString("productnum"),
							row.getBigDecimal("curunitamt"));
				} else {
					productAndUnitAmt.put(row.getString("productnum"), row.getBigDecimal("curunitamt"));
				}
			}
		}

		// Reads the base unit of each collected material and joins it to the unit table for its
		// precision. Materials without a matching unit get no entry and later use 10 decimals.
		QFilter matFilter = new QFilter("masterid", "in", matIds);
		DataSet materialDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_material",
				"masterid as materialid,baseunit as unitid,baseunit.name as unit", new QFilter[] { matFilter }, null);
		// The unit query has no filter; the inner join keeps only the units used by the collected
		// materials.
		DataSet unitDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_measureunits",
				"id as unitid,precision", null, null);
		DataSet dataSet = materialDataSet.join(unitDataSet, JoinType.INNER).on("unitid", "unitid")
				.select(new String[] { "materialid", "precision" }).finish();
		Map<Long, Integer> matAndPrecision = new HashMap<>(16);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			// If the join returns several rows for a material, only the first precision read is
			// kept.
			if (row != null && matAndPrecision.get(row.getLong("materialid")) == null) {
				matAndPrecision.put(row.getLong("materialid"), row.getInteger("precision"));
			}
		}
		return matAndPrecision;
	}

	/**
	 * 按物料类型重新计算
	 *
	 * @param normalDataRow 非产品级数据
	 * @return 按物料类型区分后的数据
	 */
	private DataSet showWithMaterialType(DataSet normalDataRow) {
		// 先按物料分组标准替换物料类型
		DataSet normalDataSet = this.dealMaterialGroup(normalDataRow);
		// A copy is read first to map each material id, as text, to its possibly regrouped type.
		// The original is then read again to rewrite tree paths.
		DataSet matsDataSet = normalDataSet.copy();
		int len = normalDataSet.getRowMeta().getFields().length;
		List<Object[]> dataList = new ArrayList<>(10);
		Map<String, String> matAndTypes = new HashMap<>(16);
		while (matsDataSet.hasNext()) {
			Row row = matsDataSet.next();
			if (row != null && !CadEmptyUtils.isEmpty(row.getLong("material"))) {
				matAndTypes.put(row.getString("material"), row.getString("entrymaterialtype"));
			}
		}
		this.getQueryParam().getFilter().getString("appnum");
		while (normalDataSet.hasNext()) {
			Row row = normalDataSet.next();
			Object[] dataRow = new Object[len];
			for (int i = 0; i < len; i++) {
				// Only the treepath column is rewritten; every other value is copied by position.
				if ("treepath".equals(normalDataSet.getRowMeta().getField(i).getName())
						&& row.getString("treepath") != null) {
					// 将树路径中的物料替换为物料类型
					String treePath = row.getString("treepath");
					// Tree paths are '@'-separated ids. Each segment is replaced by its material's
					// type, or by "0" when the id is not a material in this dataset.
					String[] split = treePath.split("@");
					int end = split.length;
					boolean isResurce = false;
					// If the second-to-last segment is "0" before replacement, the last segment is
					// dropped. With types 100→A and 300→C, "100@0@300" becomes "A@0@C" and then
					// "A@0". With 200→B, "100@200@300" becomes "A@B@C".
					if (end >= 2 && "0".equals(split[end - 2])) {
						isResurce = true;
					}
					for (int j = 0; j < split.length; j++) {
						if (matAndTypes.containsKey(split[j])) {
							split[j] = matAndTypes.get(split[j]);
						} else {
							split[j] = "0";
						}
					}
					String newPath = StringUtils.join(split, "@", 0, end);
					if (isResurce) {
						newPath = StringUtils.join(split, "@", 0, end - 1);
					}
					dataRow[i] = newPath;
				} else {
					dataRow[i] = row.get(i);
				}
			}
			dataList.add(dataRow);
		}
		// 按物料类型分组汇总，并重新计算单位数量、单价和单位成本
		DataSet dataSet = Algo.create("macc.sca.rpt").createDataSet(dataList.iterator(), normalDataSet.getRowMeta())
				.groupBy(new String[] { "entryperiod", "productnum", "auxprop", "project", "wbs", "level", "element",
						"subelement", "entrymaterialtype", "entrycurrency", "treepath", "istop", "datatype" })
				.sum("curqty").sum("curunitamt").sum("curqty1").sum("curunitamt1").sum("cursumqty").sum("cursumamt")
				.sum("cursumqty1").sum("cursumamt1").max("sumheadqty").max("sumheadqty1").max("sumheadamount")
				.max("sumheadamount1").finish()
				.select(new String[] { "entryperiod", "productnum", "auxprop", "project", "wbs", "level", "element",
						"subelement", "0 material", "0 submaterialauxprop", "entrymaterialtype",
						"case when sumheadqty = 0 then 0 else cursumqty/sumheadqty end curqty",
						"case when cursumqty = 0 then 0 else cursumamt/cursumqty end curprice",
						"case when sumheadqty = 0 then 0 else cursumamt/sumheadqty end curunitamt", "cursumqty",
						"cursumamt",
						"case when sumheadqty1 = 0 then 0 else cursumqty1/sumheadqty1 end curqty1",
						"case when cursumqty1 = 0 then 0 else cursumamt1/cursumqty1 end curprice1",
						"case when sumheadqty1 = 0 then 0 else cursumamt1/sumheadqty1 end curunitamt1", "cursumqty1",
						"cursumamt1", "sumheadqty", "sumheadamount", "sumheadqty1", "sumheadamount1",
						"entrycurrency", "treepath", "istop", "datatype",
						"curunitamt-curunitamt as qtydif",
						"curunitamt-curunitamt as unitamtdif",
						"curunitamt-curunitamt as unitamtdifrate",
						"curunitamt-curunitamt as unitamtdifratio",
						"curunitamt-curunitamt as affectdif"});
		// Rows with the same type and rewritten path are grouped. Line sums are added, while
		// header totals take the maximum, so a product's header is not added once per material.
		// Per-unit figures are recomputed from the sums, and the material columns become 0. The
		// final select restores the selectFileds order.
		return dataSet.select(selectFileds);
	}

	/**
	 * 获取非产品级数据集
	 * @param qFilterList 查询参数集合
	 * @param isCompareProdOrg 是否是比较的财务组织
	 */
	private DataSet getNormalDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {
		// Output column names. The comparison side uses the same names with suffix 1, so the
		// joined dataset carries both sets of values side by side.
		String curqty = "curqty";
		String curprice = "curprice";
		String curunitamt = "curunitamt";
		String cursumqty = "cursumqty";
		String cursumamt = "cursumamt";
		String sumheadqty = "sumheadqty";
		String sumheadamount = "sumheadamount";

		// 比较的财务组织
		if (isCompareProdOrg) {
			curqty = "curqty1";
			curprice = "curprice1";
			curunitamt = "curunitamt1";
			cursumqty = "cursumqty1";
			cursumamt = "cursumamt1";
			sumheadqty = "sumheadqty1";
			sumheadamount = "sumheadamount1";
		}

		// 获取数据，里面Id只是用于过滤：按照产品为主件汇总同产品时，headqty和headamount会出现重复计算
		DataSet dataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.sca.report.CostAnalyzeRptQuery#getNormalDataSet", "sca_costrecovry",
				"id,period as entryperiod,org,material as productnum,materialver as materialver,auxprop,calckeycol.project project,"
						+ "calckeycol.wbs wbs,concat('',entryentity.level) as level,entryentity.element.name as element,entryentity.subelement.name as subelement,entryentity.submaterial as material,"
						+ "entryentity.submaterialver as submaterialver,entryentity.submaterialauxprop as submaterialauxprop,entryentity.submaterial.group as entrymaterialtype,headqty as " + sumheadqty + ","
						+ "headamount as " + sumheadamount + ",entryentity.qty as " + cursumqty + ",entryentity.amount as " + cursumamt + ",currency as entrycurrency,entryentity.treepath as treepath,1 as istop,'0' as datatype",
				qFilterList.toArray(new QFilter[0]), null);
		// 按照产品分组汇总一次headqty和headamount
		DataSet headQtySet = dataSet.copy()
				.groupBy(new String[] { "id", "entryperiod", "productnum", "materialver", "auxprop", sumheadqty, sumheadamount }).finish()
				.groupBy(new String[] { "entryperiod", "productnum", "materialver", "auxprop" }).sum(sumheadqty)
				.sum(sumheadamount).finish();
		// 汇总金额和数量
		dataSet = dataSet.groupBy(new String[] { "entryperiod", "productnum", "materialver", "auxprop", "project",
				"wbs", "level", "element", "subelement", "material", "submaterialver","submaterialauxprop", "entrymaterialtype", "entrycurrency",
				"treepath", "istop", "datatype" }).sum(cursumqty).sum(cursumamt).finish();
		// 左关联最终的headqty和headamount
		dataSet = dataSet.leftJoin(headQtySet).on("entryperiod", "entryperiod").on("productnum", "productnum")
				.on("materialver", "materialver").on("auxprop", "auxprop")
				.select(dataSet.getRowMeta().getFieldNames(), new String[] { sumheadqty, sumheadamount }).finish();
		// Header quantity and amount repeat on every entry of a bill. They were therefore first
		// reduced to one row per bill id, then summed per period, product, version and auxiliary
		// property. A bill with headqty 100 and three entries plus another bill with 50 gives 150,
		// not 350.
		String selectFields = "entryperiod,productnum,materialver,auxprop,project,wbs,level,element,subelement,material,submaterialver,submaterialauxprop,"
				+ "case when " + sumheadqty + " = 0 then 0 else " + cursumqty + "/" + sumheadqty + " end " + curqty + ","
				+ "case when " + cursumqty + " = 0 then 0 else " + cursumamt + "/" + cursumqty + " end " + curprice + ","
				+ "case when " + sumheadqty + " = 0 then 0 else " + cursumamt + "/" + sumheadqty + " end " + curunitamt
				+ "," + cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount +",entrymaterialtype,entrycurrency,treepath,istop,datatype";
		// With header quantity 100, entry quantity 250 and amount 1000, the result is curqty 2.5,
		// curprice 4 and curunitamt 10. A zero header quantity or entry quantity gives 0 instead
		// of dividing.
		return dataSet.select(selectFields);
	}

	/**
	 * 获取第0层数据集
	 * @param qFilterList 查询参数集合
	 * @param isCompareProdOrg 是否是比较的财务组织
	 */
	private DataSet getProductDataSet(List<QFilter> qFilterList, Boolean isCompareProdOrg) {
		// Same naming scheme as getNormalDataSet, so product and entry rows have identical columns
		// and can be unioned.
		String curqty = "curqty";
		String curprice = "curprice";
		String curunitamt = "curunitamt";
		String cursumqty = "cursumqty";
		String cursumamt = "cursumamt";
		String sumheadqty = "sumheadqty";
		String sumheadamount = "sumheadamount";
		// 比较的财务组织
		if (isCompareProdOrg) {
			curqty = "curqty1";
			curprice = "curprice1";
			curunitamt = "curunitamt1";
			cursumqty = "cursumqty1";
			cursumamt = "cursumamt1";
			sumheadqty = "sumheadqty1";
			sumheadamount = "sumheadamount1";
		}

		// 为了与getNormalDataSet的结构一致，产品级层次为0，子件为产品本身
		String mat = ResManager.loadKDString("物料", "CostAnalyzeByOrgRptQuery_3", "macc-sca-report", new Object[]{});
		// Localised labels for the element and subelement columns of product rows.
		String pro = ResManager.loadKDString("产品级", "CostAnalyzeByOrgRptQuery_4", "macc-sca-report", new Object[]{});
		// Product rows come from bill headers. They have level '0', an empty tree path and the
		// product repeated as the material. Header quantity and amount serve as both line and
		// header values, so curqty is 1 whenever the header quantity is non-zero.
		DataSet curSum = QueryServiceHelper.queryDataSet(
				"kd.macc.sca.report.CostAnalyzeByMOrgRptQuery#getProductDataSet", "sca_costrecovry",
				"id,period as entryperiod,org,material as productnum,materialver as materialver,auxprop,calckeycol.project project,calckeycol.wbs wbs,'0' as level,"
						+ "'" + mat + "' as element,'" + pro + "' as subelement,material as material,materialver as submaterialver,auxprop as submaterialauxprop,material.group as entrymaterialtype,"
						+ "headqty as " + sumheadqty +  ","
						+ "headamount as " + sumheadamount + ","
						+ "headqty as " + cursumqty + ","
						+ "headamount as " + cursumamt + ","
						+ "currency as entrycurrency,'' as treepath,1 as istop,'0' as datatype",
				qFilterList.toArray(new QFilter[0]), null);
		// Two bills for the same product and period, with header quantities 40 and 60 and amounts
		// 2000 and 3000, sum to 100 and 5000, giving curprice and curunitamt 50.
		String selectFields = "entryperiod,productnum,materialver,auxprop,project,wbs,level,element,subelement,material,submaterialver,submaterialauxprop,"
				+ "case when " + sumheadqty + " = 0 then 0 else " + cursumqty + "/" + sumheadqty + " end " + curqty + ","
				+ "case when " + cursumqty + " = 0 then 0 else " + cursumamt + "/" + cursumqty + " end " + curprice + ","
				+ "case when " + sumheadqty + " = 0 then 0 else " + cursumamt + "/" + sumheadqty + " end " + curunitamt
				+ "," + cursumqty + "," + cursumamt + "," + sumheadqty + "," + sumheadamount + ",entrymaterialtype,entrycurrency,treepath,istop,datatype";
		// Grouping on every descriptive column sums bills that share them. istop 1 and datatype
		// '0' mark these rows as detail rows for sorting.
		return curSum.groupBy(new String[] { "entryperiod", "productnum", "materialver", "auxprop", "project",
				"wbs", "level", "element", "subelement", "material", "submaterialver", "submaterialauxprop","entrymaterialtype","entrycurrency", "treepath", "istop",
				"datatype" }).sum(cursumqty).sum(cursumamt).sum(sumheadqty).sum(sumheadamount).finish().select(selectFields);
	}

	/**
	 * 根据过滤结果按照查询条件组合过滤条件，有多个组织的，查询条件的会组合在qFilter里面
	 * @param filterInfo 界面上的查询参数
	 * @param isCompareProdOrg 是否是比较的财务组织
	 */
	private List<QFilter> getQFilter(FilterInfo filterInfo, Boolean isCompareProdOrg) {
		// getCommonQFilter returns a new list on each call, so the main and comparison lists can
		// be extended independently.
		List<QFilter> filterList = this.getCommonQFilter(filterInfo);
		if (isCompareProdOrg) {
			filterList.addAll(this.getCompareProdOrgDataQFilter(filterInfo));
		} else {
			filterList.addAll(this.getProdOrgDataQFilter(filterInfo));
		}
		return filterList;
	}

	/**
	 * 获取主要过滤条件
	 *
	 * @param filterInfo 动态表单界面上的过滤条件
	 * @return 过滤条件
	 */
	private List<QFilter> getProdOrgDataQFilter(FilterInfo filterInfo) {
		// Org and cost-account conditions are added only when selected. With neither, only the
		// common filters restrict the main side.
		List<QFilter> qFilterList = new ArrayList<>(10);
		// 核算组织
		DynamicObject org = filterInfo.getDynamicObject("org");
		if (org != null) {
			qFilterList.add(new QFilter("org", "=", (Long) org.getPkValue()));
		}

		// 成本帐簿
		DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
		if (costaccount != null) {
			qFilterList.add(new QFilter("costaccount", "=", (Long) costaccount.getPkValue()));
		}

		// 成本账簿的核算类型为C时，才处理利润中心
		if (costaccount != null && "C".equals(costaccount.getString("accountcosttype"))) {

			// 多利润中心过滤条件
			DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("mulprofitcenter");
			// Profit centres are filtered only when the cost account's type is "C". An explicit
			// profit-centre selection takes precedence. Otherwise ids come from the selected
			// profit-centre groups within the org, with null passed for a missing org or an empty
			// group selection.
			List<Long> profitcenterIds;
			if (mulProfitcenter != null)
				profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			else {
				// 多利润中心组过滤条件
				DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("mulprofitcentergroup");
				Set<Long> groupIds = profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
				profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(org == null ? null : Collections.singleton(org.getLong("id")), groupIds);
			}
			qFilterList.add(new QFilter("calckeycol.profitcenter", "in", profitcenterIds));
		}
		return qFilterList;
	}

	/**
	 * 获取比较财务组织的过滤条件
	 *
	 * @param filterInfo 动态表单界面上的过滤条件
	 * @return 过滤条件
	 */
	private List<QFilter> getCompareProdOrgDataQFilter(FilterInfo filterInfo) {
		// Mirrors the main-side conditions using the compareorg, comparecostaccount and comparison
		// profit-centre fields.
		List<QFilter> qFilterList = new ArrayList<>(10);
		// 核算组织
		DynamicObject compareOrg = filterInfo.getDynamicObject("compareorg");
		if (compareOrg != null) {
			qFilterList.add(new QFilter("org", "=", (Long) compareOrg.getPkValue()));
		}

		// 成本帐簿
		DynamicObject compareCostAccount = filterInfo.getDynamicObject("comparecostaccount");
		if (compareCostAccount != null) {
			qFilterList.add(new QFilter("costaccount", "=", (Long) compareCostAccount.getPkValue()));
		}

		// 比较成本账簿的核算类型为C时，才取比较利润中心
		if (compareCostAccount != null && "C".equals(compareCostAccount.getString("accountcosttype"))) {

			// 多利润中心过滤条件
			DynamicObjectCollection mulProfitcenter = filterInfo.getDynamicObjectCollection("comparemulprofitcenter");
			List<Long> profitcenterIds;
			if (mulProfitcenter != null)
				profitcenterIds = mulProfitcenter.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			else {
				// 多利润中心组过滤条件
				DynamicObjectCollection profitCenterGroup = filterInfo.getDynamicObjectCollection("compareprofitcentergroup");
				profitcenterIds = ProfitCenterHelper.getProfitCenterIdsByGroup(compareOrg == null ? null : Collections.singleton(compareOrg.getLong("id")),
						profitCenterGroup == null || profitCenterGroup.isEmpty() ? null : profitCenterGroup.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
			}
			qFilterList.add(new QFilter("calckeycol.profitcenter", "in", profitcenterIds));
		}
		return qFilterList;
	}

	/**
	 * 非财务组织的其他过滤条件
	 * @param filterInfo 前端界面查询实体属性集合
	 * @return List<QFilter>
	 */
	private List<QFilter> getCommonQFilter(FilterInfo filterInfo) {
		// Period bounds compare period ids with >= and <=, so both ends are inclusive.
		List<QFilter> qFilterList = new ArrayList<QFilter>(10);
		DynamicObject startperiod = filterInfo.getDynamicObject("startperiod");
		if (startperiod != null) {
			qFilterList.add(new QFilter("period", ">=", (Long) startperiod.getPkValue()));
		}
		DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
		if (endperiod != null) {
			qFilterList.add(new QFilter("period", "<=", (Long) endperiod.getPkValue()));
		}
		// 多产品过滤条件
		DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
		// A product selection filters the bill header material, while a material selection filters
		// the entry sub-materials.
		if (mulproduct != null && mulproduct.size() > 0) {
			Set<Long> productIds = mulproduct.stream().map((a) -> (Long) a.getPkValue()).collect(Collectors.toSet());
			qFilterList.add(new QFilter("material", "in", productIds));
		}
		// 多物料过滤条件
		DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
		if (mulmaterial != null && mulmaterial.size() > 0) {
			Set<Long> materialIds = mulmaterial.stream().map((a) -> (Long) a.getPkValue()).collect(Collectors.toSet());
			qFilterList.add(new QFilter("entryentity.submaterial", "in", materialIds));
		} else {
			// Without an explicit material list, a material-type selection or a non-default
			// grouping standard restricts entries to the classified materials. The id condition is
			// built by InFilterHelper with a batch size of 20000.
			DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
			DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
			// 选择了物料类型，或物料分组标准不是该默认标准时，按分组过滤子件
			if (materialtype != null || (materialgrpstd != null && materialgrpstd.getLong("id") != MaterialGroupHelper.SYS_STD)) {
				// 取得分类之后的物料清单
				Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd, true);
				qFilterList.add(InFilterHelper.getQFilterByBachSize("entryentity.submaterial", new ArrayList<>(materialIds), "in", 20000));
			}
		}
		return qFilterList;
	}

	/**
	 * 获取前端过滤条件值以及其他自定义的参数
	 * @param filterInfo 过滤条件
	 * @param params 自定义参数
	 */
	private void init(FilterInfo filterInfo, Map<String, Object> params) {
		// 只显示合计行
		params.put("onlysumrow", filterInfo.getBoolean("onlysumrow"));
		// 按物料类型分组
		params.put("onlymaterialtype", filterInfo.getBoolean("onlymaterialtype"));
		// 按期间合计
		params.put("sumbyperiod", filterInfo.getBoolean("sumbyperiod"));
		// 获取币别对应的数据精度
		params.put("priceprecision", filterInfo.getDynamicObject("currency").getInt("priceprecision"));
		// 显示分录行层级
		params.put("level", filterInfo.getInt("displaylevel"));
		// 不执行查询
		if (filterInfo.containProp("notQuery")) {
			// Only the presence of this key matters; query tests it with containsKey.
			params.put("notQuery", "true");
		}
	}
}
