package kd.bplat.scmc.report.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.RowSource;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

/**
 * Stand-in for the host platform's config-driven report framework: reads a form's report config
 * ({@link #loadReportConf}) and, as the host's {@link RowSource}, runs a config-driven report with
 * the form's data handle:
 * <ol>
 * <li>the context: show key columns = the config's key columns, restricted to the form's
 * "showkeycols" (comma list) when the form has that field; show quantity columns = the config's
 * quantity columns, restricted likewise by "showqtycols"; then {@code setupCtx};</li>
 * <li>{@code modifyBlocks} on a copy of the config's source blocks;</li>
 * <li>each block is queried: the columns are the show key columns, the show quantity columns,
 * every block's default-value columns and the config's other key columns (for the transforms that
 * read them; the grouping drops them and the grid hides them); a column comes from the block's
 * source field, from its default
 * value (a constant) or, when the block has neither, is the column type's empty value (0, "", or 0
 * for quantities); the filters are the fixed filters with each report column name (the part before
 * the first dot) replaced by the block's source field, and the block's own filter;</li>
 * <li>union of the blocks → transFormAfterUnion transforms → beforeGroupData → group by the show key
 * columns summing the show quantity columns, unless the group plans were set to null →
 * transFormAfterGroup transforms;</li>
 * <li>the sum row, when the config has "sumRow": one row summing the quantity columns over all rows,
 * key columns empty except the constants the config gives → transFormAfterAddSumRow transforms;</li>
 * <li>the DataSet → transformResult transforms → the rows.</li>
 * </ol>
 * {@link #columns} hides the form columns that the result has no column for, and the key columns
 * not shown, then calls {@code buildShowColumn}.
 */
public class ReportDataHandle implements RowSource {

    private IReportDataHandle handle;
    private ReportDataCtx ctx;
    private Set<String> resultCols = new HashSet<>();
    private List<String> keyCols = new ArrayList<>();

    /** The report config of the form's metadata ("reportConf"), or null when it has none. */
    public static ReportConf loadReportConf(String formId) {
        String res = "forms/" + formId + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res)) {
            if (in == null) {
                return null;
            }
            JSONObject root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject conf = root.getJSONObject("reportConf");
            return conf == null ? null : ReportConf.parse(conf);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DynamicObjectCollection rows(String formId, String dataHandle, ReportQueryParam param) {
        ReportConf conf = loadReportConf(formId);
        if (conf == null) {
            throw new IllegalStateException("form " + formId + " has no reportConf in its metadata");
        }
        handle = newHandle(dataHandle);
        ctx = new ReportDataCtx(conf, param);
        keyCols = new ArrayList<>();
        conf.getBigTableColConf().forEach(c -> keyCols.add(c.getCol()));
        ctx.getShowKeyCols().addAll(restrict(keyCols, param.getFilter(), "showkeycols"));
        ctx.getShowQtyCols().addAll(restrict(conf.getQtyCols(), param.getFilter(), "showqtycols"));
        handle.setupCtx(ctx);

        List<SrcBlockConf> blocks = conf.copyBlocks();
        handle.modifyBlocks(blocks, ctx);
        DataSetX data = queryBlocks(blocks);

        data = transform(data, c -> handle.transFormAfterUnion(c, ctx));
        handle.beforeGroupData(ctx);
        if (ctx.getGroupPlans() != null) {
            data = group(data);
        }
        data = transform(data, c -> handle.transFormAfterGroup(c, ctx));
        if (conf.getSumRow() != null) {
            data = addSumRow(data, conf.getSumRow());
        }
        data = transform(data, c -> handle.transFormAfterAddSumRow(c, ctx));

        DataSet ds = data.toDataSet();
        List<IDataTransform> results = new ArrayList<>();
        handle.transformResult(results, ctx);
        for (IDataTransform t : results) {
            ds = t.doTransform(ds);
        }
        return toRows(formId, ds);
    }

    @Override
    public List<AbstractReportColumn> columns(List<AbstractReportColumn> metaColumns) {
        for (AbstractReportColumn c : metaColumns) {
            String key = c.getFieldKey();
            if (c instanceof ReportColumn && (!resultCols.contains(key) || keyCols.contains(key) && !ctx.getShowKeyCols().contains(key))) {
                ((ReportColumn) c).setHide(true);
            }
        }
        return handle.buildShowColumn(metaColumns, ctx);
    }

    private static IReportDataHandle newHandle(String cls) {
        try {
            return (IReportDataHandle) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create data handle " + cls, e);
        }
    }

    /** The columns, in their order, that the form's comma-list field names; all when the form lacks it. */
    private static List<String> restrict(List<String> cols, FilterInfo filter, String field) {
        if (filter == null || !filter.containProp(field)) {
            return cols;
        }
        String value = filter.getString(field);
        Set<String> chosen = new HashSet<>(Arrays.asList(value == null ? new String[0] : value.split(",")));
        List<String> out = new ArrayList<>();
        for (String c : cols) {
            if (chosen.contains(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /** A list of transforms filled by a hook. */
    private interface Hook {
        void fill(List<IDataXTransform> collector);
    }

    private static DataSetX transform(DataSetX data, Hook hook) {
        List<IDataXTransform> list = new ArrayList<>();
        hook.fill(list);
        for (IDataXTransform t : list) {
            data = t.doTransform(data);
        }
        return data;
    }

    // ------------------------------------------------------------------ blocks

    private DataSetX queryBlocks(List<SrcBlockConf> blocks) {
        Set<String> colSet = new LinkedHashSet<>(ctx.getShowKeyCols());
        colSet.addAll(ctx.getShowQtyCols());
        blocks.forEach(b -> colSet.addAll(b.getDefVals().keySet()));
        colSet.addAll(keyCols);
        List<String> cols = new ArrayList<>(colSet);

        List<DataSet> results = new ArrayList<>();
        Map<String, DataType> types = new LinkedHashMap<>();
        for (SrcBlockConf b : blocks) {
            List<String> select = new ArrayList<>();
            for (String c : cols) {
                String src = b.getDefVals().containsKey(c) ? null : b.srcField(c);
                if (src != null) {
                    select.add(src + " " + c);
                }
            }
            List<QFilter> filters = new ArrayList<>();
            if (ctx.getFixedFs() != null) {
                for (QFilter f : ctx.getFixedFs()) {
                    if (f != null) {
                        filters.add(map(f, b));
                    }
                }
            }
            if (b.getDataFs() != null) {
                filters.add(b.getDataFs());
            }
            DataSet ds = QueryServiceHelper.queryDataSet("scmc." + b.getSrcEntity(), b.getSrcEntity(),
                    String.join(",", select), filters.toArray(new QFilter[0]), null);
            results.add(ds);
            for (Field f : ds.getRowMeta().getFields()) {
                types.putIfAbsent(f.getName(), f.getDataType());
            }
            b.getDefVals().forEach((k, v) -> types.putIfAbsent(k, typeOf(v)));
        }
        Field[] fields = new Field[cols.size()];
        for (int i = 0; i < fields.length; i++) {
            String c = cols.get(i);
            DataType t = types.get(c);
            if (t == null) {
                t = ctx.getShowQtyCols().contains(c) ? DataType.BigDecimalType : DataType.StringType;
            }
            fields[i] = new Field(c, t);
        }
        RowMeta meta = new RowMeta(fields);
        List<Object[]> rows = new ArrayList<>();
        for (int bi = 0; bi < blocks.size(); bi++) {
            SrcBlockConf b = blocks.get(bi);
            DataSet ds = results.get(bi);
            RowMeta dsMeta = ds.getRowMeta();
            while (ds.hasNext()) {
                Row r = ds.next();
                Object[] v = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String c = cols.get(i);
                    if (b.getDefVals().containsKey(c)) {
                        v[i] = b.getDefVals().get(c);
                    } else if (dsMeta.getFieldIndex(c, false) >= 0) {
                        v[i] = r.get(dsMeta.getFieldIndex(c, false));
                    } else {
                        v[i] = empty(fields[i].getDataType());
                    }
                }
                rows.add(v);
            }
        }
        return dataSetX(rows, meta);
    }

    /** The filter with each report column (the path's first part) replaced by the block's source field. */
    private static QFilter map(QFilter f, SrcBlockConf b) {
        String prop = f.getProperty();
        int dot = prop.indexOf('.');
        String root = dot < 0 ? prop : prop.substring(0, dot);
        String src = b.srcField(root);
        QFilter out = new QFilter(src == null ? prop : src + (dot < 0 ? "" : prop.substring(dot)), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("or".equals(n.getOp())) {
                out.or(map(n.getFilter(), b));
            } else {
                out.and(map(n.getFilter(), b));
            }
        }
        return out;
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        return DataType.StringType;
    }

    /** The value of a column the block does not fill: its type's empty value (as the ORM's unset). */
    private static Object empty(DataType t) {
        switch (t) {
            case LongType:
                return 0L;
            case IntegerType:
                return 0;
            case BigDecimalType:
                return BigDecimal.ZERO;
            case BooleanType:
                return Boolean.FALSE;
            case StringType:
                return "";
            default:
                return null;
        }
    }

    private DataSetX dataSetX(List<Object[]> rows, RowMeta meta) {
        DataSet ds = Algo.create("scmc.report").createDataSet(rows.iterator(), meta);
        return ctx.getCurrentJob().fromInput(new DataSetInput(ds));
    }

    // ------------------------------------------------------------------ grouping and sum row

    private DataSetX group(DataSetX data) {
        RowMeta meta = data.getRowMeta();
        List<String> keys = present(ctx.getShowKeyCols(), meta);
        List<String> qty = present(ctx.getShowQtyCols(), meta);
        qty.removeAll(keys);
        Grouper grouper = data.groupBy(keys.toArray(new String[0]));
        DataSetX out = null;
        for (String q : qty) {
            out = out == null ? grouper.sum(q) : out.sum(q);
        }
        return out == null ? data.distinct(keys.toArray(new String[0])).select(keys.toArray(new String[0])) : out;
    }

    private static List<String> present(Set<String> cols, RowMeta meta) {
        List<String> out = new ArrayList<>();
        for (String c : cols) {
            if (meta.getFieldIndex(c, false) >= 0) {
                out.add(c);
            }
        }
        return out;
    }

    private DataSetX addSumRow(DataSetX data, Map<String, Object> constants) {
        RowMeta meta = data.getRowMeta();
        DataSet ds = data.toDataSet();
        Object[] sum = new Object[meta.getFieldCount()];
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < sum.length; i++) {
            String name = meta.getField(i).getName();
            if (ctx.getShowQtyCols().contains(name)) {
                sum[i] = BigDecimal.ZERO;
            } else if (constants.containsKey(name)) {
                sum[i] = constants.get(name);
            }
        }
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] v = new Object[sum.length];
            for (int i = 0; i < sum.length; i++) {
                v[i] = r.get(i);
                if (ctx.getShowQtyCols().contains(meta.getField(i).getName()) && v[i] != null) {
                    sum[i] = ((BigDecimal) sum[i]).add(r.getBigDecimal(i));
                }
            }
            rows.add(v);
        }
        rows.add(sum);
        return dataSetX(rows, meta);
    }

    // ------------------------------------------------------------------ result

    private DynamicObjectCollection toRows(String formId, DataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        resultCols = new HashSet<>(Arrays.asList(names));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(formId);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }

}
