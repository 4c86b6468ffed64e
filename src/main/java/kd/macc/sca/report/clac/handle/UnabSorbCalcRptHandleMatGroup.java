package kd.macc.sca.report.clac.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.common.rpt.UnabSorbCalcParam;

/**
 * 未吸收费用计算单 - 物料分类. Fills materialgroup and materialgroupnumber of the unioned rows with the
 * group that classifies the product material (mfgmaterial) under the chosen standard, lifted to the
 * chosen classification level (a group deeper than the level shows its ancestor at that level; 0 =
 * the group itself). With groups chosen only products classified under them (or their descendants)
 * stay. When only material types are shown, the product material is dropped afterwards.
 */
public class UnabSorbCalcRptHandleMatGroup implements IDataXTransform {

    private static final long serialVersionUID = 1L;

    private static final String[] GROUP_COLS = {"materialgroup", "materialgroupnumber"};

    private UnabSorbCalcParam reportParam;
    private ReportDataCtx ctx;

    public UnabSorbCalcRptHandleMatGroup(UnabSorbCalcParam reportParam, ReportDataCtx ctx) {
        this.reportParam = reportParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcDataDsx) {
        List<Long> groupIds = new ArrayList<>();
        DynamicObjectCollection groups = reportParam.getMaterialGroup();
        if (groups != null) {
            groups.forEach(row -> groupIds.add(row.getLong("fbasedataid_id")));
        }
        DynamicObject std = reportParam.getMaterialGrpStd();
        DataSet classified = MaterialGroupHelper.getClassifiedMaterialDataSet(
                std == null ? null : std.getLong("id"), groupIds);
        if (reportParam.getLevel() > 0) {
            classified = liftToLevel(classified, reportParam.getLevel());
        }
        DataSetX groupDsx = ctx.getCurrentJob().fromInput(new DataSetInput(classified));

        List<String> srcCols = new ArrayList<>();
        for (String col : srcDataDsx.getRowMeta().getFieldNames()) {
            if (!"materialgroup".equals(col) && !"materialgroupnumber".equals(col)) {
                srcCols.add(col);
            }
        }
        // Chosen groups keep only the products classified under them; otherwise every row stays.
        JoinDataSetX join = groupIds.isEmpty() ? srcDataDsx.leftJoin(groupDsx) : srcDataDsx.join(groupDsx);
        DataSetX result = join.on("mfgmaterial", "material").select(srcCols.toArray(new String[0]), GROUP_COLS);
        if (Boolean.TRUE.equals(reportParam.getOnlyMaterialType())) {
            // 仅展示物料类别: the product was a key only to be classified.
            ctx.getShowKeyCols().remove("mfgmaterial");
            result = result.removeFields("mfgmaterial");
        }
        return result;
    }

    /** The classification rows with each group replaced by its ancestor at the level (long number prefix). */
    private static DataSet liftToLevel(DataSet classified, int level) {
        List<Object[]> rows = new ArrayList<>();
        Set<Long> groupIds = new LinkedHashSet<>();
        for (Row row : classified) {
            rows.add(new Object[] {row.getLong("material"), row.getLong("materialgroup"),
                row.getString("materialgroupnumber")});
            groupIds.add(row.getLong("materialgroup"));
        }
        // group id -> key of its ancestor at the level (standard + long number prefix)
        Map<Long, String> ancestorKeys = new HashMap<>();
        Set<String> prefixes = new LinkedHashSet<>();
        for (DynamicObject g : QueryServiceHelper.query("bd_materialgroup", "id,longnumber,standard",
                new QFilter("id", "in", groupIds).toArray())) {
            String[] parts = g.getString("longnumber").split("\\.");
            if (parts.length > level) {
                String prefix = String.join(".", Arrays.copyOf(parts, level));
                prefixes.add(prefix);
                ancestorKeys.put(g.getLong("id"), g.getLong("standard") + "|" + prefix);
            }
        }
        Map<String, Object[]> ancestors = new HashMap<>();
        if (!prefixes.isEmpty()) {
            for (DynamicObject g : QueryServiceHelper.query("bd_materialgroup", "id,number,longnumber,standard",
                    new QFilter("longnumber", "in", prefixes).toArray())) {
                ancestors.put(g.getLong("standard") + "|" + g.getString("longnumber"),
                        new Object[] {g.getLong("id"), g.getString("number")});
            }
        }
        for (Object[] row : rows) {
            Object[] ancestor = ancestors.get(ancestorKeys.get(row[1]));
            if (!CadEmptyUtils.isEmpty((Long) row[1]) && ancestor != null) {
                row[1] = ancestor[0];
                row[2] = ancestor[1];
            }
        }
        RowMeta meta = new RowMeta(new Field[] {new Field("material", DataType.LongType),
            new Field("materialgroup", DataType.LongType), new Field("materialgroupnumber", DataType.StringType)});
        return Algo.create("UnabSorbCalcRptHandleMatGroup").createDataSet(rows.iterator(), meta);
    }
}
