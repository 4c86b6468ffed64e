package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's query service: answers ORM queries (select list, filters, order
 * by) from the in-memory store; {@link OrmQuery} describes the select syntax and the row rules.
 * Rows are flat DynamicObjects keyed by each item's alias, or by its full text when it has none.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        OrmQuery q = new OrmQuery(entity);
        List<OrmQuery.Item> items = q.items(select);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Object[] row : q.run(items, filters, orderBy)) {
            out.add(q.toObject(items, row));
        }
        return out;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The same rows as a DataSet whose columns carry the fields' types (references are Long ids). */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
            String orderBy) {
        OrmQuery q = new OrmQuery(entity);
        List<OrmQuery.Item> items = q.items(select);
        List<Object[]> rows = q.run(items, filters, orderBy);
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            String type = OrmQuery.plainType(items.get(i).expr);
            Object sample = null;
            for (int r = 0; r < rows.size() && sample == null; r++) {
                sample = rows.get(r)[i];
            }
            fields[i] = new Field(items.get(i).key, dataType(type, sample));
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** True when the store row (a header row of the entity) passes all the filters. */
    public static boolean matches(String entity, DynamicObject headerRow, QFilter[] filters) {
        return new OrmQuery(entity).matches(headerRow, filters);
    }

    private static DataType dataType(String type, Object sample) {
        if (type == null) {
            type = sample instanceof Long ? "long" : sample instanceof Integer ? "int"
                    : sample instanceof BigDecimal ? "decimal" : sample instanceof Boolean ? "boolean"
                    : sample instanceof Date ? "date" : "text";
        }
        switch (type) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
