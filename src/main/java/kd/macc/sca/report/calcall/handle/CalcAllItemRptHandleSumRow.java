package kd.macc.sca.report.calcall.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * Adds the subtotal rows of the cost calculation item report to its summed rows: the rows get
 * periodord and costcenterord "0"; a subtotal per period and cost center
 * (CalcAllItemCostCenterFunction: periodord "0", costcenterord "1"), per period
 * (CalcAllItemPeriodFunction: "1", "1") and the grand total (CalcAllItemAllSumFunction, one per
 * currency) are computed from them. Then the numbers and names of the material group, material
 * and resource are added from their ids (none on the subtotal rows, whose ids the functions set to
 * 0; their cost level is emptied too). Rows and subtotals are ordered by period, periodord, cost center and costcenterord (then by
 * cost object, element, sub-element, material group, material and resource), so each cost
 * center's subtotal follows its rows and each period's subtotal closes the period; the grand total
 * comes last.
 */
public class CalcAllItemRptHandleSumRow implements IDataXTransform {

    private static final long serialVersionUID = 1L;

    private static final String[] ORDER = {"periodnum", "periodord", "costcenternum", "costcenterord",
        "costobjectnum", "elementnum", "subelementnum", "materialgroupnumber", "materialnum", "resourcenum"};

    /** The text columns added, each with its id column, entity and field. */
    private static final String[][] TEXT_COLS = {
        {"materialgroupnumber", "materialgroup", "bd_materialgroup", "number"},
        {"materialgroupname", "materialgroup", "bd_materialgroup", "name"},
        {"materialnum", "material", "bd_material", "number"},
        {"materialname", "material", "bd_material", "name"},
        {"modelnum", "material", "bd_material", "modelnum"},
        {"resourcenum", "resource", "cad_resource", "number"},
        {"resourcename", "resource", "cad_resource", "name"}};

    @Override
    public DataSetX doTransform(DataSetX src) {
        DataSetX rows = src.addFields(new Field[] {new Field("periodord", DataType.StringType),
            new Field("costcenterord", DataType.StringType)}, new Object[] {"0", "0"});
        DataSetX costCenterSum = rows.groupBy(new String[] {"period", "costcenter"})
                .reduceGroup(new CalcAllItemCostCenterFunction());
        DataSetX periodSum = rows.groupBy(new String[] {"period"}).reduceGroup(new CalcAllItemPeriodFunction());
        DataSetX allSum = rows.groupBy(new String[] {"currency"}).reduceGroup(new CalcAllItemAllSumFunction());
        DataSetX body = rows.union(costCenterSum).union(periodSum);
        Map<String, Map<Long, DynamicObject>> texts = loadTexts(body);
        return addTexts(body, texts).orderBy(ORDER).union(addTexts(allSum, texts));
    }

    /** Entity to (id to its row) for every id of the text columns' id columns. */
    private static Map<String, Map<Long, DynamicObject>> loadTexts(DataSetX data) {
        Map<String, Set<Long>> ids = new HashMap<>();
        for (Row row : data.toDataSet()) {
            for (String[] col : TEXT_COLS) {
                ids.computeIfAbsent(col[2], k -> new HashSet<>()).add(row.getLong(col[1]));
            }
        }
        Map<String, Map<Long, DynamicObject>> texts = new HashMap<>();
        for (Map.Entry<String, Set<Long>> e : ids.entrySet()) {
            List<String> fields = new ArrayList<>(Arrays.asList("id"));
            for (String[] col : TEXT_COLS) {
                if (col[2].equals(e.getKey()) && !fields.contains(col[3])) {
                    fields.add(col[3]);
                }
            }
            Map<Long, DynamicObject> byId = new HashMap<>();
            for (DynamicObject o : QueryServiceHelper.query(e.getKey(), String.join(",", fields),
                    new QFilter("id", "in", e.getValue()).toArray())) {
                byId.put(o.getLong("id"), o);
            }
            texts.put(e.getKey(), byId);
        }
        return texts;
    }

    private static DataSetX addTexts(DataSetX data, Map<String, Map<Long, DynamicObject>> texts) {
        return data.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                RowMeta meta = getSourceRowMeta();
                int n = meta.getFieldCount();
                RowX out = new RowX(n + TEXT_COLS.length);
                for (int i = 0; i < n; i++) {
                    out.set(i, row.get(i));
                }
                for (int i = 0; i < TEXT_COLS.length; i++) {
                    String[] col = TEXT_COLS[i];
                    Long id = row.getLong(meta.getFieldIndex(col[1]));
                    DynamicObject o = id == null ? null : texts.get(col[2]).get(id);
                    out.set(n + i, o == null ? "" : o.getString(col[3]));
                }
                if ("1".equals(row.getString(meta.getFieldIndex("costcenterord")))) {
                    out.set(meta.getFieldIndex("costlevel"), "");
                }
                return out;
            }

            @Override
            public RowMeta getResultRowMeta() {
                List<Field> fields = new ArrayList<>(Arrays.asList(getSourceRowMeta().getFields()));
                for (String[] col : TEXT_COLS) {
                    fields.add(new Field(col[0], DataType.StringType));
                }
                return new RowMeta(fields.toArray(new Field[0]));
            }
        });
    }
}
