/*
 * Sets up the data handling for the process cost calculation report through the report framework's
 * hooks. setupCtx stores the ProcessCostCalParam from the context and adds fixed query filters
 * built from it. It also widens the shown key columns, recording detail columns and added fields
 * on the parameter. The later hooks read that stored parameter, so setupCtx must run first.
 * modifyBlocks narrows or drops sca_calcresult source blocks by data type, beforeGroupData turns
 * off framework grouping, transFormAfterAddSumRow adds the sum-row transform, and buildShowColumn
 * hides columns and nests stage columns under six groups.
 */
package kd.macc.sca.report.process.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IFilter;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.report.process.handle.ProcessCostCalRptHandleSumRow;
import kd.macc.sca.report.process.model.ProcessCostCalParam;
import kd.macc.sca.report.process.model.ProcessCostRptConstant;

/**
 * 工序成本核算报表-核算表
 */
public class ProcessCostCalRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(ProcessCostCalRptSourceCf.class);
    /**
     * Null until setupCtx runs; getFixedFilter, dealDimension and every later hook read or change
     * this one parameter object.
     */
    private ProcessCostCalParam reportParam;
    /**
     * Columns hidden by buildShowColumn; datasrc and isunallocdiff are forced in as keys by
     * dealDimension but their columns stay hidden.
     */
    private static final List<String> hideProps = Lists.newArrayList("pcmstartamt",
            "pcmcurramt",
            "pcmcarryamt",
            "pcmendamt",
            "pcmcomamt",
            "pcmstockamt", "datasrc", "isunallocdiff");
    /**
     * Each of these that is already a shown key gets a sibling key with "num" appended, for
     * example material gives materialnum.
     */
    public static final List<String> ADD_NUM_FIELDS = Arrays.asList("costcenter", "costobject",
                        "product", "element", "subelement", "material", "materialgroup",
                        "resource");
    /**
     * Added as shown keys on every run, whatever the user chose.
     */
    public static final List<String> PPRCESS_FIELDS = Arrays.asList("workcenter","workcenternum",
            "processseq","oprno","processsnum");
    /**
     * 设置上下文
     *
     * @param ctx 主要包括了报表模板和字段配置
     */
    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // Stored before getFixedFilter is called below, because that method reads it; the cast
        // expects the context to hold a ProcessCostCalParam under that class name.
        this.reportParam = (ProcessCostCalParam)ctx.getParam(ProcessCostCalParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // With no fixed filter list yet, the new list becomes it; otherwise the filters are
        // appended and ones already present are kept.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {            fixedFs.addAll(getFixedFilter());
        }
        //重置关键列，看是否需要增加回写维度
        dealDimension(ctx,reportParam);
    }
    //看是否需要增加回写维度
    private void dealDimension(ReportDataCtx ctx,ProcessCostCalParam reportParam){
        // A null filter keeps every configured big-table column in configuration order, and that
        // full list is saved on the parameter.
        List<String> allkeyCols = filterBigtableCols(ctx.getReportConf(), null);
        reportParam.setAllKeyCols(allkeyCols);


        // isNeedJd is never reset, so the first element-type column and every column after it
        // count as detail columns; for [costcenter, element, material], detailCols gets element
        // and material, and showDetail turns true if either is a shown key.
        boolean isNeedJd = false;
        for(String col : allkeyCols){
            if("element".equals(col) || "subelement".equals(col) || "elementnum".equals(col)){
                isNeedJd = true;
            }
            if(isNeedJd){
                //如果关键字包含element，则根据展示明细字段 确定查询条件的是否为1
                if(ctx.getShowKeyCols().contains(col)){
                    reportParam.setShowDetail(true);
                }
                reportParam.getDetailCols().add(col);
            }
        }
        //不忽略分组字段
        ctx.getShowKeyCols().add("currency");
        ctx.getShowKeyCols().add("period");
        //成本对象字段
        ctx.getShowKeyCols().add("costobject");
        ctx.getShowKeyCols().add("pcmprocessentryid");
        //标记列
        ctx.getShowKeyCols().add("datatype");

        //增加'数字字段'
        for(String field : ADD_NUM_FIELDS){
            // Only dimensions already shown get their number column, so a hidden dimension adds
            // nothing here.
            if(ctx.getShowKeyCols().contains(field)){
                ctx.getShowKeyCols().add(field + "num");
            }
        }
        //增加'工序相关字段'
        for(String field : PPRCESS_FIELDS){
            ctx.getShowKeyCols().add(field);
        }

        //制造组织
        ctx.getShowKeyCols().add("manuorg");
        ctx.getShowKeyCols().add("manuorgnum");

        //存在物料，则需要增加计量单位作为关键字
        if(ctx.getShowKeyCols().contains("material")){
            ctx.getShowKeyCols().add("unit");
        }
        // When grouping by material group, material and product are forced in as keys; each is
        // recorded in needClearFields only when add returns true, which for a set means it was not
        // shown before.
        if(ctx.getShowKeyCols().contains("materialgroup")){
            if(ctx.getShowKeyCols().add("material")){
                reportParam.getNeedClearFields().add("material");
            }
            if(ctx.getShowKeyCols().add("product")){
                reportParam.getNeedClearFields().add("product");
            }
        }
        // period and isunallocdiff follow the same rule: they are recorded on the parameter only
        // when add returns true.
        if(ctx.getShowKeyCols().add("period")){
            reportParam.getNeedClearFields().add("period");
        }
        if(ctx.getShowKeyCols().add("isunallocdiff")){
            reportParam.getNeedClearFields().add("isunallocdiff");
        }
        // producttype is forced in only when unallocated differences are not displayed.
        if(!reportParam.isDisplayUnallocDiff() && ctx.getShowKeyCols().add("producttype")){
            reportParam.getNeedClearFields().add("producttype");
        }
        ctx.getShowKeyCols().add("datasrc");

    }
    /**
     * 过滤BigTableCols
     */
   public static List<String> filterBigtableCols(ReportConf conf,IFilter<BigTableColConf> filter){
       List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
       List<String> fsCol = new ArrayList<>(10);
       for(BigTableColConf colConf : bigTableColConf){
           // A null filter keeps every column; otherwise only columns whose config passes
           // filter.filter are kept, in their original order.
           if(filter == null){
               fsCol.add(colConf.getCol());
           }else if(filter.filter(colConf)){
               fsCol.add(colConf.getCol());
           }
       }
       return fsCol;
   }


    /**
     * 修改数据块的查询条件
     *
     * @param blockCollector
     * @param ctx 主要包括了报表模板和字段配置
     */
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Iterator<SrcBlockConf> blockIterator = blockCollector.iterator();
        // Read once outside the loop; when false, the jc block is dropped below, after its filter
        // was built.
        boolean displayunabsorbdiff = reportParam.isDisplayunabsorbdiff();
        while(blockIterator.hasNext()) {
            SrcBlockConf blockConf = blockIterator.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            Map<String, Object> defVals = blockConf.getDefVals();
            // 是否显示工序转移（未入库的成品）
            if("sca_calcresult".equals(srcEntity) && defVals.containsKey("datasrc")){
                if("jc".equals(defVals.get("datasrc"))){
                    //只取工序转移的数据
                    String[] types = new String[]{"1"};
                    // With detail shown, jc keeps pcmtype 1 rows; without detail, it keeps only
                    // pcmtype 5 rows.
                    if(!reportParam.isShowDetail()){
                        types = new String[]{"5"};
                    }
                    QFilter qFilter = new QFilter("processmftentry.pcmtype","in",types);
                    // The type filter is ANDed onto the block's existing filter, or becomes the
                    // filter when there is none.
                    dataFs = dataFs == null ? qFilter : dataFs.and(qFilter);
                } else if("lc".equals(defVals.get("datasrc"))){
                    //只取期初在制、本工序投入、工序入库、期末在制的数据
                    String[] types = new String[]{"1","5"};
                    // lc keeps pcdatatype 1 and 5 with detail shown, and only 5 without detail.
                    if(!reportParam.isShowDetail()){
                        types = new String[]{"5"};
                    }
                    QFilter qFilter = new QFilter("processentry.pcdatatype","in",types);
                    dataFs = dataFs == null ? qFilter : dataFs.and(qFilter);
                }
                // Removing through the iterator rather than the list keeps the loop's iteration
                // valid.
                if(!displayunabsorbdiff  && "jc".equals(defVals.get("datasrc"))){
                    //移除工序转移的数据块
                    blockIterator.remove();
                }
            }
            // Runs for every block, including one just removed from the list.
            blockConf.setDataFs(dataFs);
        }
    }

    /**
     * 多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据
     *
     * @param transCollector
     * @param ctx 主要包括了报表模板和字段配置
     */
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，可在此添加自己实现的IDataXTransform处理数据");
        // Adds no transform to the collector; it only writes a log line and a localized message to
        // the report context.
        ctx.logInfo(ResManager.loadKDString("处理数据块数据","ProcessCostCalRptSourceCf_0","macc-sca-report"));
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // The default hook runs first, then the group plans are cleared so the framework does no
        // grouping of its own over the union result.
        IReportDataHandle.super.beforeGroupData(ctx);
        //避免框架分组
        ctx.setGroupPlans(null);
    }

    /**
     * 当框架需要对union后数据进行group计算，计算实现接口IDataXTransform，该接口在此方法后执行，该方法为空实现
     *
     * @param transCollector
     * @param ctx 主要包括了报表模板和字段配置
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }
    /**
     * 添加汇总行后执行，在此添加自己实现的IDataXTransform处理数据
     *
     * @param transCollector
     * @param ctx 主要包括了报表模板和字段配置
     */
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The sum-row transform gets the same parameter object that setupCtx and getFixedFilter
        // filled, so setupCtx must have run before this hook.
        transCollector.add(new ProcessCostCalRptHandleSumRow(this.reportParam,ctx));

    }

    /**
     * 设置数据查询条件
     */
    private List<QFilter> getFixedFilter(){
        // Needs reportParam set. The org, cost account and period range filters are always added;
        // the others only when their id list is non-empty, and bizstatus only when it is A or B.
        List<QFilter> commonFilters = new ArrayList<>(10);
        commonFilters.add(new QFilter("org", "in", reportParam.getOrgIds()));
        commonFilters.add(new QFilter("costaccount", "in", reportParam.getCostaccountIds()));
        if(!CadEmptyUtils.isEmpty(reportParam.getManuorgIds())) {
            commonFilters.add(new QFilter("costobject.manuorg", "in", reportParam.getManuorgIds()));
        }
        commonFilters.add(new QFilter("period", ">=", reportParam.getStartperiod()));
        commonFilters.add(new QFilter("period", "<=", reportParam.getEndperiod()));
        // getMainCostobjectIds gets only the filters built so far (org, cost account, optional
        // manufacturing org and period range), so the cost center, status, product and material
        // filters do not apply to that lookup.
        if(!CadEmptyUtils.isEmpty(reportParam.getCostobjectIds())) {
            //找到主产品下的所有联产品，把联产品id作为条件
            Set<Long> objectIds = getMainCostobjectIds(commonFilters,reportParam.getCostobjectIds());
            // The selected ids on the parameter are replaced in place by the query result, so
            // later readers see the looked-up ids; objectIds is a separate set, so clearing the
            // list first keeps them.
            reportParam.getCostobjectIds().clear();
            reportParam.getCostobjectIds().addAll(objectIds);
            commonFilters.add(new QFilter("maincostobject", "in", objectIds));
        }
        if(!CadEmptyUtils.isEmpty(reportParam.getCostcenterIds())) {
            commonFilters.add(new QFilter("costcenter", "in", reportParam.getCostcenterIds()));

        }
        // Any other bizstatus value adds no status filter.
        if("A".equals(reportParam.getBizstatus()) || "B".equals(reportParam.getBizstatus())) {
            commonFilters.add(new QFilter("bizstatus", "=", reportParam.getBizstatus()));
        }
        if(!CadEmptyUtils.isEmpty(reportParam.getProductIds())) {
            commonFilters.add(new QFilter("product", "in", reportParam.getProductIds()));
        }
        if(!CadEmptyUtils.isEmpty(reportParam.getMaterials())) {
            commonFilters.add(new QFilter("material", "in", reportParam.getMaterials()));
        }
        return commonFilters;
    }
    /**
     * 找到所有的主产品
     * @param calResultFilter
     * @return
     */
    private static Set<Long> getMainCostobjectIds(List<QFilter> calResultFilter, List<Long> costObjectIds){
        // The caller's list is copied, so the filters added here do not leak into it.
        List<QFilter> csfilters = new ArrayList<>(calResultFilter);
        Set<Long> ids = new HashSet<>(16);
        // Only rows with process data type 1 are read; with a null or empty id list, the related
        // cost object filter is skipped and only the type filter is added.
        csfilters.add(new QFilter("processentry.pcdatatype","=", "1"));
        if(costObjectIds != null && !costObjectIds.isEmpty()) {
            csfilters.add(new QFilter("processentry.pcrelacostobject", "in", costObjectIds));
        }
        // Reads only the costobject field of sca_calcresult with no ordering; the set drops
        // duplicate cost object ids.
        DataSet dataSet = QueryServiceHelper
                .queryDataSet("costobject",
                        "sca_calcresult",
                        "costobject",
                        csfilters.toArray(new QFilter[0]), "");
        if(dataSet != null && dataSet.hasNext()){
            for(Row row :dataSet){
                ids.add(row.getLong("costobject"));
            }
        }
        // The data set is closed after reading, including when it returned no rows.
        if(dataSet != null) {
            dataSet.close();
        }
        return ids;
    }


    /**
     * 配置列是否显示
     *
     * @param cols
     * @param ctx
     * @return
     */
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示 ");
        // Six stage groups are built up front; matching columns are moved out of cols into them
        // during the loop below.
        ReportColumnGroup pcstart = new ReportColumnGroup();
        pcstart.setCaption(new LocaleString(ResManager.loadKDString("期初在制","ProcessCostCalRptSourceCf_1","macc-sca-report")));//期初在制
        pcstart.setFieldKey("pcstart");

        ReportColumnGroup pccurr = new ReportColumnGroup();
        pccurr.setCaption(new LocaleString(ResManager.loadKDString("本道工序投入","ProcessCostCalRptSourceCf_2","macc-sca-report")));//本道工序投入
        pccurr.setFieldKey("pccurr");

        ReportColumnGroup pccarry = new ReportColumnGroup();
        pccarry.setCaption(new LocaleString(ResManager.loadKDString("工序投入","ProcessCostCalRptSourceCf_3","macc-sca-report")));//工序投入
        pccarry.setFieldKey("pccarry");

        ReportColumnGroup pccom = new ReportColumnGroup();
        pccom.setCaption(new LocaleString(ResManager.loadKDString("工序转移未入库","ProcessCostCalRptSourceCf_4","macc-sca-report")));//工序转移未入库
        pccom.setFieldKey("pccom");

        ReportColumnGroup pcstock = new ReportColumnGroup();
        pcstock.setCaption(new LocaleString(ResManager.loadKDString("工序入库","ProcessCostCalRptSourceCf_5","macc-sca-report")));//工序入库
        pcstock.setFieldKey("pcstock");

        ReportColumnGroup pcendterm = new ReportColumnGroup();
        pcendterm.setCaption(new LocaleString(ResManager.loadKDString("期末在制","ProcessCostCalRptSourceCf_6","macc-sca-report")));//期末在制
        pcendterm.setFieldKey("pcendterm");
        for (Iterator<AbstractReportColumn> iterator = cols.iterator(); iterator.hasNext(); ) {
            // Every entry is cast to ReportColumn, so cols must hold only ReportColumn items on
            // entry; the groups are added only after the loop.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // Keys such as pcmstartamt fail the pcstart test below because of the m, so they stay
            // at top level and hidden.
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if("currency".equals(fieldKey)){
                repCol.setHide(true);
            }
            if("endprice".equals(fieldKey) || "endamt".equals(fieldKey)){
                repCol.setHide(true);
            }
            if("startprice".equals(fieldKey) || "startamt".equals(fieldKey)){
                repCol.setHide(true);
            }
            // Quantity columns are typed as qty and take their unit from the unit key, which
            // dealDimension adds only when material is shown.
            if(ProcessCostRptConstant.qtyField.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("unit");
                repCol.setNoDisplayScaleZero(false);
            }
            // setupCtx always adds currency to the shown keys, so once it has run on this context,
            // every amount column uses currency as its currency field while the currency column
            // itself is hidden.
            if("amount".equals(repCol.getFieldType()) && ctx.getShowKeyCols().contains("currency")){
                repCol.setCurrencyField("currency");
            }

            // A column matches at most one prefix test below, so iterator.remove is called at most
            // once per step, as the iterator requires.
            if(fieldKey.startsWith("pcstart")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcstart.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("pccurr")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccurr.getChildren().add(repCol);
                iterator.remove();
            }
            if (fieldKey.startsWith("pccarry")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccarry.getChildren().add(repCol);
                iterator.remove();
            }
            // Difference columns starting with pcdiff go into the same group as pccom columns.
            if (fieldKey.startsWith("pccom") || fieldKey.startsWith("pcdiff")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pccom.getChildren().add(repCol);
                iterator.remove();
            }
            // Any key starting with pcstockdiff already starts with pcstock, so the second test
            // adds no columns.
            if (fieldKey.startsWith("pcstock") || fieldKey.startsWith("pcstockdiff")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcstock.getChildren().add(repCol);
                iterator.remove();
            }
            // End columns are matched only by pcendq and pcenda, so other keys starting with pcend
            // stay at top level.
            if (fieldKey.startsWith("pcendq") || fieldKey.startsWith("pcenda")){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                pcendterm.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // The groups are appended after the remaining top-level columns in fixed stage order, even
        // when a group got no children.
        cols.add(pcstart);
        cols.add(pccurr);
        cols.add(pccarry);
        cols.add(pccom);
        cols.add(pcstock);
        cols.add(pcendterm);
        return cols;
    }
}
