package kd.macc.sca.report.calcall.handle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

/**
 * Brings the cost calculation rows to the level of the report's display mode before the framework
 * sums them by the key columns. With a material-group standard other than the system one, the
 * material group is that of the material under that standard (bd_materialgroupdetail), not the
 * material's own group. Without detail the material and resource columns are emptied (0 or ""), and
 * without material groups shown the material group too, so that the rows of one cost object,
 * element and sub-element fall into one row. The numbers and names of these columns are added
 * after the subtotals (CalcAllItemRptHandleSumRow).
 */
public class CalcAllItemRptHandleLevel implements IDataXTransform {

    private static final long serialVersionUID = 1L;

    /** The detail key columns, emptied when detail is off (CalcAllItemRptPlugin removes them then). */
    private static final List<String> DETAIL_COLS = Arrays.asList("material", "unit", "matversion", "auxpty",
            "resource", "costlevel");

    private final CalcAllItemRptParam param;

    public CalcAllItemRptHandleLevel(CalcAllItemRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX src) {
        boolean detail = param.isIsshowdetail();
        boolean group = detail || param.isShowgroup();
        Long std = param.getMaterialgrpstd();
        Map<Long, Long> groups = group && std != null && std != 0L && std != MaterialGroupHelper.SYS_STD
                ? getMaterialGroups(std) : null;
        Set<String> emptied = new LinkedHashSet<>();
        if (!detail) {
            emptied.addAll(DETAIL_COLS);
        }
        if (!group) {
            emptied.add("materialgroup");
        }
        if (groups == null && emptied.isEmpty()) {
            return src;
        }
        return src.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowX map(RowX row) {
                RowMeta meta = getSourceRowMeta();
                if (groups != null) {
                    row.set(meta.getFieldIndex("materialgroup"),
                            groups.getOrDefault(row.getLong(meta.getFieldIndex("material")), 0L));
                }
                for (String col : emptied) {
                    int index = meta.getFieldIndex(col, false);
                    if (index >= 0) {
                        row.set(index, empty(meta.getField(index).getDataType()));
                    }
                }
                return row;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return getSourceRowMeta();
            }
        });
    }

    /** Material id to its group under the standard. */
    private static Map<Long, Long> getMaterialGroups(Long std) {
        Map<Long, Long> groups = new HashMap<>();
        DataSet classified = MaterialGroupHelper.getClassifiedMaterialDataSet(std, null);
        for (Row row : classified) {
            groups.put(row.getLong("material"), row.getLong("materialgroup"));
        }
        return groups;
    }

    private static Object empty(DataType type) {
        switch (type) {
            case LongType:
                return 0L;
            case IntegerType:
                return 0;
            case StringType:
                return "";
            default:
                return null;
        }
    }
}
