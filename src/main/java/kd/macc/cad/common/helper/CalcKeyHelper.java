package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * Calc keys (cad_calckeycol): the dimension combinations under which cost calculation keeps its
 * results. A key is identified by all its dimension values; a dimension without a value is empty (0).
 */
public class CalcKeyHelper {

    /** The dimension columns of a calc key. */
    public static final List<String> DIM_COLS = Arrays.asList("material", "auxpty", "configuredcode", "tracknumber",
            "project", "wbs", "profitcenter");

    /**
     * The calc key of those dimension values (e.g. {"material": id}); every dimension the map does
     * not hold is empty. {@code keyCols} names the dimension columns the key is made of (empty = all
     * of {@link #DIM_COLS}); a value of another column is ignored. A key not yet recorded is created,
     * unless {@code onlyQuery}, when a key of id 0 is returned. Never null.
     */
    public static Keycol getCalcKey(Map<String, Object> dimValues, List<?> keyCols, boolean onlyQuery) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String col : DIM_COLS) {
            boolean used = keyCols == null || keyCols.isEmpty() || keyCols.contains(col);
            Object value = used && dimValues != null ? dimValues.get(col) : null;
            values.put(col, value == null ? 0L : value);
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            QFilter f = new QFilter(e.getKey(), "=", e.getValue());
            filter = filter == null ? f : filter.and(f);
        }
        DynamicObject row = QueryServiceHelper.queryOne("cad_calckeycol", "id", filter.toArray());
        if (row != null) {
            return new Keycol(row.getLong("id"), values);
        }
        if (onlyQuery) {
            return new Keycol(0L, values);
        }
        DynamicObject key = BusinessDataServiceHelper.newDynamicObject("cad_calckeycol");
        values.forEach(key::set);
        SaveServiceHelper.save(new DynamicObject[]{key});
        return new Keycol(key.getLong("id"), values);
    }
}
