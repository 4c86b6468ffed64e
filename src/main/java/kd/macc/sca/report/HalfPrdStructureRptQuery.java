/*
 * Builds the rows of a half-finished product structure report from the sca_halfprdhide entity.
 * query reads the report filter, turns it into one shared filter list, and runs two queries with
 * it: one for a header row per product and one for each product's structure entries. It then
 * optionally remaps material groups, optionally rolls entries up to material type, adds per-period
 * subtotal and per-org grand total rows built from the header rows, and sorts everything. The two
 * fields are set by init at the start of query and later read by getDataField and by query's level
 * branch, so init must run before any column list is built. Every data set is narrowed to the
 * getDataField column list before the union so the columns line up.
 */
package kd.macc.sca.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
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
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @desc 半成品结构表报表插件
 */
public class HalfPrdStructureRptQuery extends AbstractReportListDataPlugin {

    /**
     * 是否按材料大类通汇
     */
    private boolean onlymaterialtype = false;
    /**
     * 显示级次
     */
    private int level = 0;

    /**
     * Returns the report rows: product header rows, per-period subtotals and grand totals, plus
     * the structure entry rows when a display level is set, all tagged with the chosen currency.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        long currency = filterInfo.getLong("currency");
        // Must run before getDataField is used below, because the column list depends on
        // onlymaterialtype.
        init(filterInfo);// 初始化参数
        List<QFilter> qFilterList = getCommonQFilter(filterInfo);// 过滤条件
        DataSet mainProductDataSet = getProductDataSet(qFilterList);// 主产品查询
        // With no product headers nothing else can match, so an empty set with the header columns
        // is returned and the entry query is skipped.
        if (mainProductDataSet.isEmpty()) {
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), mainProductDataSet.getRowMeta());
        }
        mainProductDataSet = dealMaterialGroup(mainProductDataSet);
        DataSet normalProdDataSet = getNormalDataSet(qFilterList);
        // An empty entry query also ends the report with no rows, even though product headers were
        // found.
        if (normalProdDataSet.isEmpty()) {
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), normalProdDataSet.getRowMeta());
        }
        //其他的低阶产品，物料
        normalProdDataSet = dealMaterialGroup(normalProdDataSet);
        // Rolls entries up to material type; this runs after dealMaterialGroup so it groups by the
        // remapped group ids.
        if (onlymaterialtype) {
            normalProdDataSet = showWithMaterialType(normalProdDataSet);
        }
        // Both sets must share the same column list and order, or the unions below would not line
        // up.
        mainProductDataSet = mainProductDataSet.select(getDataField());
        normalProdDataSet = normalProdDataSet.select(getDataField());
        // Copies are used because mainProductDataSet and periodSum are still needed for the union below.
        DataSet periodSum = getPeriodSum(mainProductDataSet.copy()).select(getDataField());
        DataSet allSum = getAllSum(periodSum.copy()).select(getDataField());
        // A display level of 0 adds no level filter, and in this branch only product headers and
        // totals are returned, without the entry rows.
        if (level == 0) {
            // The currency id becomes a constant long column, e.g. currency 5 gives the expression
            // "5L". Sorting by sort first puts the grand total rows (sort 2) after every other row
            // (sort 1).
            return mainProductDataSet.copy().select(getDataField()).union(periodSum, allSum).addField(currency + "L", "entrycurrency").orderBy(new String[]{"sort", "period", "periodname", "inveorg", "productnumber", "treepath", "element"});
        } else {
            DataSet resultData = mainProductDataSet.union(normalProdDataSet, periodSum, allSum);
            resultData = resultData.addField(currency + "L", "entrycurrency");
            return resultData.orderBy(new String[]{"sort", "period", "periodname", "inveorg", "productnumber", "treepath", "element"});
        }
    }

    /**
     * Builds the filters shared by the header and entry queries. Each filter is added only when
     * its report field is filled, so an empty report filter yields an empty list and no
     * restriction.
     */
    private List<QFilter> getCommonQFilter(FilterInfo filterInfo) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        Long org = filterInfo.getLong("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            qFilterList.add(new QFilter("org", "=", org));
        }
        //成本账簿
        Long costaccount = filterInfo.getLong("costaccount");
        if (!CadEmptyUtils.isEmpty(costaccount)) {
            qFilterList.add(new QFilter("costaccount", "=", costaccount));
        }
        // 生产组织
        DynamicObjectCollection headprdorgCol = filterInfo.getDynamicObjectCollection("headprdorg");
        if (!CadEmptyUtils.isEmpty(headprdorgCol)) {
            Set<Long> prdSet = headprdorgCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            qFilterList.add(new QFilter("prdorg", "in", prdSet));
        }
        // 库存组织
        DynamicObjectCollection storageorgunitCol = filterInfo.getDynamicObjectCollection("headinveorg");
        if (!CadEmptyUtils.isEmpty(storageorgunitCol)) {
            Set<Long> storgSet = storageorgunitCol.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            qFilterList.add(new QFilter("storageorgunit", "in", storgSet));
        }
        // 开始期间
        Long beginperiod = filterInfo.getLong("beginperiod");
        if (!CadEmptyUtils.isEmpty(beginperiod)) {
            qFilterList.add(new QFilter("period", ">=", beginperiod));
        }
        // 结束期间
        Long endperiod = filterInfo.getLong("endperiod");
        if (!CadEmptyUtils.isEmpty(endperiod)) {
            qFilterList.add(new QFilter("period", "<=", endperiod));
        }
        // Selected products filter the header material, while selected materials below filter the
        // entry submaterial.
        DynamicObjectCollection mulproduct = filterInfo.getDynamicObjectCollection("mulproduct");
        if (mulproduct != null && mulproduct.size() > 0) {
            Set<Long> productIds = mulproduct.stream().map(a -> (Long) a.getPkValue()).collect(Collectors.toSet());
            qFilterList.add(new QFilter("material", "in", productIds));
        }
        // Explicit materials take precedence, and the material type and grouping standard are then
        // ignored.
        DynamicObjectCollection mulmaterial = filterInfo.getDynamicObjectCollection("mulmaterial");
        if (mulmaterial != null && mulmaterial.size() > 0) {
            Set<Long> materialIds = mulmaterial.stream().map(a -> (Long) a.getPkValue()).collect(Collectors.toSet());
            qFilterList.add(new QFilter("entryentity.submaterial", "in", materialIds));
        } else {
            DynamicObjectCollection materialtype = filterInfo.getDynamicObjectCollection("mulmaterialtype");
            //物料分组标准
            DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
            // Runs when material types were chosen, or when a grouping standard other than the
            // system one was chosen even with no types.
            if (materialtype != null || (materialgrpstd != null && MaterialGroupHelper.SYS_STD != materialgrpstd.getLong("id"))) {
                // 解析物料大类
                Set<Long> materialIds = MaterialGroupHelper.getClassifiedMaterialId(materialtype, false, materialgrpstd, true);
                // The resolved material ids go into an in-filter built with a batch size of 20000.
                qFilterList.add(InFilterHelper.getQFilterByBachSize("entryentity.submaterial", new ArrayList<>(materialIds), "in", 20000));
            }
        }
        // 显示级次
        if (filterInfo.getInt("displaylevel") != 0) {
            qFilterList.add(new QFilter("entryentity.level", "<=", filterInfo.getInt("displaylevel")));
        }
        // 是否取最底阶产品
        if ("B".equals(filterInfo.getString("query"))) {
            qFilterList.add(new QFilter("entryentity.isleaf", "=", true));// 是否最底阶产品
        }
        return qFilterList;
    }


    /**
     * 主产品查找
     */
    private DataSet getProductDataSet(List<QFilter> qFilterList) {
        // One header row per product: the header total is used both as totalamount and as amount,
        // quantities are fixed at 1, the material is repeated as entry material, and treepath is
        // empty. Colour 'A' marks it as a header-style row.
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("prdorg");
        strJoiner.add("storageorgunit inveorg");
        strJoiner.add("period");
        strJoiner.add("period.name periodname");
        strJoiner.add("material product");
        strJoiner.add("material.number productnumber");
        strJoiner.add("materialversion");
        strJoiner.add("auxprop");
        strJoiner.add("calckeycol.project project");
        strJoiner.add("calckeycol.wbs wbs");
        strJoiner.add("1L as headqty");
        strJoiner.add("totalamount");
        strJoiner.add("0L as element");
        StringBuilder sb = new StringBuilder();
        // Localized labels are embedded as quoted string literals in the select expression, so the
        // label text becomes a column value.
        sb.append("'")
                .append(ResManager.loadKDString("物料", "HalfPrdStructureRptQuery_0", "macc-sca-report", new Object[0]))
                .append("' as elementname");
        strJoiner.add(sb);
        strJoiner.add("0L as subelement");
        sb.setLength(0);
        sb.append("'")
                .append(ResManager.loadKDString("产品级", "HalfPrdStructureRptQuery_1", "macc-sca-report", new Object[0]))
                .append("' as subelementname");
        strJoiner.add(sb);
        strJoiner.add("material as entrymaterial");
        strJoiner.add("material.group as entrymaterialtype");
        strJoiner.add("materialversion as entryversion");
        strJoiner.add("auxprop as entryauxprop");
        strJoiner.add("material.baseunit as baseunit");
        strJoiner.add("1L as qty");
        strJoiner.add("totalamount as amount");
        sb.setLength(0);
        sb.append("'")
                .append(ResManager.loadKDString("产品级", "HalfPrdStructureRptQuery_1", "macc-sca-report", new Object[0]))
                .append("' as level");
        strJoiner.add(sb);
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("1L as sort");
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getProductDataSet()", "sca_halfprdhide", strJoiner.toString(), qFilterList.toArray(new QFilter[]{}), null);// 通过过滤条件过滤
        // Grouping on every column with no aggregate keeps one row per distinct value combination,
        // so identical rows returned by the query are merged.
        return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
    }


    /**
     * 查询其它行子级
     */
    private DataSet getNormalDataSet(List<QFilter> qFilterList) {
        // One row per structure entry, carrying the header columns of its product plus the entry's
        // element, submaterial, quantity, amount, level and tree path. Colour 'B' marks these
        // rows.
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("prdorg");
        strJoiner.add("storageorgunit inveorg");
        strJoiner.add("period");
        strJoiner.add("period.name periodname");
        strJoiner.add("material product");
        strJoiner.add("material.number productnumber");
        strJoiner.add("materialversion");
        strJoiner.add("auxprop");
        strJoiner.add("calckeycol.project project");
        strJoiner.add("calckeycol.wbs wbs");
        strJoiner.add("1L as headqty");
        strJoiner.add("totalamount");
        strJoiner.add("entryentity.element as element");
        strJoiner.add("entryentity.element.name as elementname");
        strJoiner.add("entryentity.subelement as subelement");
        strJoiner.add("entryentity.subelement.name as subelementname");
        strJoiner.add("entryentity.submaterial as entrymaterial");
        strJoiner.add("entryentity.submaterial.group as entrymaterialtype");
        strJoiner.add("entryentity.submaterialversion as entryversion");
        strJoiner.add("entryentity.submaterialauxprop as entryauxprop");
        strJoiner.add("entryentity.submaterial.baseunit.id as baseunit");
        strJoiner.add("entryentity.qty as qty");
        strJoiner.add("entryentity.amount as amount");
        strJoiner.add("entryentity.level as level");
        strJoiner.add("entryentity.treepath as treepath");
        strJoiner.add("'B' as colour");
        strJoiner.add("1L as sort");
        DataSet normalData = QueryServiceHelper.queryDataSet(this.getClass().getName() + "#getNormalDataSet", "sca_halfprdhide", strJoiner.toString(), qFilterList.toArray(new QFilter[]{}), null);
        // Level is turned into text with one dash per level for levels 1 to 9, e.g. level 3
        // becomes "---3". Any other level is shown as the number only, e.g. 10 becomes "10".
        normalData = normalData.select(
                "org,prdorg,inveorg,period,periodname,product,productnumber,materialversion,auxprop,project,wbs,headqty,totalamount,element,elementname,subelement,subelementname,entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,qty,amount," +
                        "case when level=1 then concat('-',cast(level as String)) when level=2 then concat('--',cast(level as String)) when level=3 then concat('---',cast(level as String)) when level=4 then concat('----',cast(level as String)) when level=5 then concat('-----',cast(level as String)) when level=6 then concat('------',cast(level as String)) when level=7 then concat('-------',cast(level as String)) when level=8 then concat('--------',cast(level as String)) when level=9 then concat('---------',cast(level as String))  else concat('',cast(level as String)) end level,treepath,colour,sort");
        return normalData;
    }

    /**
     * Caches the two options that later steps read without access to the filter.
     */
    private void init(FilterInfo filterInfo) {
        onlymaterialtype = filterInfo.getBoolean("onlymaterialtype");
        level = filterInfo.getInt("displaylevel");
    }


    /**
     * 物料分组处理
     */
    private DataSet dealMaterialGroup(DataSet resultDs) {
        // Reads the filter again through getQueryParam rather than taking it as an argument.
        FilterInfo filterInfo = getQueryParam().getFilter();
        DynamicObject materialgrpstd = filterInfo.getDynamicObject("materialgrpstd");
        // Only a non-system grouping standard on a non-empty set triggers the remap, and the input
        // is returned unchanged otherwise.
        if (!resultDs.isEmpty() && materialgrpstd != null && MaterialGroupHelper.SYS_STD != materialgrpstd.getLong("id")) {
            DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(null, false, materialgrpstd);
            // entrymaterialtype is dropped and re-added at the end as the joined group. A later
            // select by getDataField restores the report's column order.
            List<String> fieldNames = new ArrayList<>(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
            fieldNames.remove("entrymaterialtype");
            fieldNames.add("case when materialgroup1 is null then 0L else materialgroup1 end as entrymaterialtype");
            // The left join keeps rows whose material has no group in the standard, and the case
            // expression gives them group 0. Header rows are remapped too, because their
            // entrymaterial is the product.
            return resultDs.leftJoin(materialDataSet).on("entrymaterial", "material")
                    .select(resultDs.getRowMeta().getFieldNames(), new String[]{"materialgroup materialgroup1"}).finish()
                    .select(fieldNames.toArray(new String[]{}));
        } else
            return resultDs;
    }


    /**
     * 通汇到材料大类
     */
    private DataSet showWithMaterialType(DataSet normalProdDataSet) {
        // Replaces the material ids in each tree path with their material type, then merges rows
        // that end up with identical keys and sums their qty and amount.
        RowMeta rowMeta = normalProdDataSet.getRowMeta();
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        Map<String, String> matToType = new HashMap<>(16);
        // The first pass reads a copy so the original set can still be iterated by the second
        // loop. If a material appears with several types, the last row read wins.
        DataSet copy = normalProdDataSet.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            matToType.put(next.getString("entrymaterial"), next.getString("entrymaterialtype"));
        }
        while (normalProdDataSet.hasNext()) {
            Row row = normalProdDataSet.next();
            Object[] rowData = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                String name = fields[i].getName();
                Object val = row.get(name);
                // Example with materials 100→7 and 200→9: "100@200@200" ends in two equal segments
                // and becomes "7@9". "100@200" becomes "7@9" as well, because the check runs on
                // the ids before mapping. Segments not found in the map are kept as they are.
                if ("treepath".equals(name) && val != null) {
                    // 路径中的物料替换为物料分组，末尾两段相同时去掉最后一段
                    String[] split = ((String) val).split("@");
                    int len = split.length;
                    boolean isResurce = false;
                    if (len >= 2 && split[len - 1].equals(split[len - 2])) {
                        isResurce = true;
                    }
                    for (int j = 0; j < len; j++) {
                        if (matToType.containsKey(split[j])) {
                            split[j] = matToType.get(split[j]);
                        }
                    }
                    if (isResurce)
                        val = StringUtils.join(split, "@", 0, len - 1);
                    else
                        val = StringUtils.join(split, "@", 0, len);

                }
                rowData[i] = val;
            }
            dataList.add(rowData);
        }
        // The rebuilt rows keep the input's row meta, so every original column stays available for
        // grouping.
        DataSet treepathDeal = Algo.create("macc.sca.treepath").
                createDataSet(dataList.iterator(), rowMeta);

        // With onlymaterialtype set, the column list has no entrymaterial, entryversion,
        // entryauxprop or baseunit, and removing qty and amount leaves the grouping keys. Rows
        // merge only when level, treepath and every other key also match.
        String[] groupFields = getDataField().replace(",qty,amount,", ",").split(",");
        return treepathDeal.
                groupBy(groupFields).sum("qty").
                sum("amount").finish().
                select(getDataField());
    }


    /**
     * 各期间合计
     */
    private DataSet getPeriodSum(DataSet mainProductDataSet) {
        // One subtotal row per org and period, built only from product header rows, whose amount
        // is the product total. Example: products totalling 100 and 50 in the same period give a
        // subtotal of 150. All other columns are zero or empty.
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("0L prdorg");
        strJoiner.add("0L inveorg");
        strJoiner.add("period");
        StringBuilder sb = new StringBuilder();
        sb.append("'")
                .append(ResManager.loadKDString("小计", "HalfPrdStructureRptQuery_3", "macc-sca-report", new Object[0]))
                .append("' periodname");
        strJoiner.add(sb);
        strJoiner.add("0L product");
        strJoiner.add("'' productnumber");
        strJoiner.add("0L materialversion");
        strJoiner.add("0L auxprop");
        strJoiner.add("0L project");
        strJoiner.add("0L wbs");
        strJoiner.add("0L as headqty");
        strJoiner.add("0L totalamount");
        strJoiner.add("0L as element");
        strJoiner.add("'' as elementname");
        strJoiner.add("0L as subelement");
        strJoiner.add("'' as subelementname");
        strJoiner.add("0L entrymaterial");
        strJoiner.add("0L entrymaterialtype");
        strJoiner.add("0L entryversion");
        strJoiner.add("0L entryauxprop");
        strJoiner.add("0L baseunit");
        strJoiner.add("0L as qty");
        strJoiner.add("amount");
        strJoiner.add("'' as level");
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("1L as sort");
        // After grouping, only org, period and the summed amount remain, and the select fills in
        // the other columns as literals.
        return mainProductDataSet.groupBy(new String[]{"org", "period"}).sum("amount").finish().select(strJoiner.toString());
    }

    /**
     * 合计
     */
    private DataSet getAllSum(DataSet periodSum) {
        // Sums the period subtotals per org into one grand total row, e.g. subtotals 150 and 30
        // give 180. Period 0 and sort 2 place it after all period rows.
        StringJoiner strJoiner = new StringJoiner(",");
        strJoiner.add("org");
        strJoiner.add("0L prdorg");
        strJoiner.add("0L inveorg");
        strJoiner.add("0L period");
        StringBuilder sb = new StringBuilder();
        sb.append("'")
                .append(ResManager.loadKDString("合计", "HalfPrdStructureRptQuery_4", "macc-sca-report", new Object[0]))
                .append("' periodname");
        strJoiner.add(sb);
        strJoiner.add("0L product");
        strJoiner.add("'' productnumber");
        strJoiner.add("0L materialversion");
        strJoiner.add("0L auxprop");
        strJoiner.add("0L project");
        strJoiner.add("0L wbs");
        strJoiner.add("0L as headqty");
        strJoiner.add("0L totalamount");
        strJoiner.add("0L as element");
        strJoiner.add("'' as elementname");
        strJoiner.add("0L as subelement");
        strJoiner.add("'' as subelementname");
        strJoiner.add("0L entrymaterial");
        strJoiner.add("0L entrymaterialtype");
        strJoiner.add("0L entryversion");
        strJoiner.add("0L entryauxprop");
        strJoiner.add("0L baseunit");
        strJoiner.add("0L as qty");
        strJoiner.add("amount");
        strJoiner.add("'' as level");
        strJoiner.add("'' as treepath");
        strJoiner.add("'A' as colour");
        strJoiner.add("2L as sort");
        return periodSum.groupBy(new String[]{"org"}).sum("amount").finish().select(strJoiner.toString());
    }


    /**
     * The common column list used for every select and for the final union. When rolling up to
     * material type, the per-material columns are removed and only entrymaterialtype stays in
     * their place.
     */
    private String getDataField() {
        String selectFields = "org,prdorg,inveorg,period,periodname,product,productnumber,materialversion,auxprop,project,wbs,headqty,totalamount,element,elementname,subelement,subelementname,entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,qty,amount,level,treepath,colour,sort";
        if (onlymaterialtype) {
            return selectFields.replace(",entrymaterial,entrymaterialtype,entryversion,entryauxprop,baseunit,", ",entrymaterialtype,");
        } else {
            return selectFields;
        }
    }
}
