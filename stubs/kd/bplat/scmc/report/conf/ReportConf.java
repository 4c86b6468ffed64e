package kd.bplat.scmc.report.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's config-driven report framework: the report config of a form
 * (the "reportConf" object of {@code forms/<formId>.json}, format in README.md): the big table's key
 * columns in order, the summed (quantity and amount) columns, the source blocks and, optionally, the
 * constant key values of a sum row.
 */
public class ReportConf {

    private final List<BigTableColConf> bigTableColConf = new ArrayList<>();
    private final List<String> qtyCols = new ArrayList<>();
    private final List<SrcBlockConf> srcBlocks = new ArrayList<>();
    private Map<String, Object> sumRow;

    /** The big table's key columns in configured order. */
    public List<BigTableColConf> getBigTableColConf() {
        return bigTableColConf;
    }

    /** The quantity and amount columns that are summed. */
    public List<String> getQtyCols() {
        return qtyCols;
    }

    /** The configured source blocks (the pipeline works on copies). */
    public List<SrcBlockConf> getSrcBlocks() {
        return srcBlocks;
    }

    /** Key values of the sum row, or null when the report has no sum row. */
    public Map<String, Object> getSumRow() {
        return sumRow;
    }

    /** A fresh copy of the source blocks (their maps copied too), for one query. */
    public List<SrcBlockConf> copyBlocks() {
        List<SrcBlockConf> out = new ArrayList<>();
        for (SrcBlockConf b : srcBlocks) {
            SrcBlockConf c = new SrcBlockConf();
            c.setSrcEntity(b.getSrcEntity());
            c.setDataFs(b.getDataFs());
            c.setRepoColSrcColMap(new LinkedHashMap<>(b.getRepoColSrcColMap()));
            c.setRepoColFullSrcColMap(new LinkedHashMap<>(b.getRepoColFullSrcColMap()));
            c.setDefVals(new LinkedHashMap<>(b.getDefVals()));
            out.add(c);
        }
        return out;
    }

    /** Reads the "reportConf" object of a form's metadata. */
    public static ReportConf parse(JSONObject json) {
        ReportConf conf = new ReportConf();
        JSONArray cols = json.getJSONArray("bigTableCols");
        for (int i = 0; cols != null && i < cols.size(); i++) {
            conf.bigTableColConf.add(new BigTableColConf(cols.getString(i)));
        }
        JSONArray qty = json.getJSONArray("qtyCols");
        for (int i = 0; qty != null && i < qty.size(); i++) {
            conf.qtyCols.add(qty.getString(i));
        }
        JSONObject sum = json.getJSONObject("sumRow");
        if (sum != null) {
            conf.sumRow = new LinkedHashMap<>();
            sum.forEach((k, v) -> conf.sumRow.put(k, constant(v)));
        }
        JSONArray blocks = json.getJSONArray("srcBlocks");
        for (int i = 0; blocks != null && i < blocks.size(); i++) {
            JSONObject b = blocks.getJSONObject(i);
            SrcBlockConf block = new SrcBlockConf();
            block.setSrcEntity(b.getString("srcEntity"));
            JSONObject map = b.getJSONObject("cols");
            if (map != null) {
                map.forEach((k, v) -> block.getRepoColSrcColMap().put(k, v.toString()));
            }
            JSONObject full = b.getJSONObject("fullCols");
            if (full != null) {
                full.forEach((k, v) -> block.getRepoColFullSrcColMap().put(k, v.toString()));
            }
            JSONObject defVals = b.getJSONObject("defVals");
            if (defVals != null) {
                defVals.forEach((k, v) -> block.getDefVals().put(k, constant(v)));
            }
            String dataFs = b.getString("dataFs");
            if (dataFs != null && !dataFs.isEmpty()) {
                block.setDataFs(QFilter.of(dataFs));
            }
            conf.srcBlocks.add(block);
        }
        return conf;
    }

    /** A JSON constant as a column value: whole numbers as Long, other numbers as BigDecimal. */
    private static Object constant(Object v) {
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return new java.math.BigDecimal(v.toString());
        }
        return v;
    }
}
