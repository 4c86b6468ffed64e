package kd.macc.sca.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.stub.FormSession;

/** Shared reading of the two cost analysis forms (example data costanalyze.json). */
abstract class CostAnalyzeRptTestBase extends ReportTestBase {

    /** True when every key's control has the form's plug-in as its F7 listener. */
    protected boolean listensTo(String... keys) {
        Object plugin = form.getPlugins().get(0);
        for (String key : keys) {
            if (!((BasedataEdit) form.getView().getControl(key)).getBeforeF7SelectListeners().contains(plugin)) {
                return false;
            }
        }
        return true;
    }

    /** Ids of the rows an F7 lists (null when refused). */
    protected List<Long> f7(String key) {
        FormSession.F7Result r = form.f7(key);
        return r.isCancelled() ? null : ids(r.getRows());
    }

    /** Rows of the last search. */
    protected List<DynamicObject> rows() {
        return form.getLastResult().getRows();
    }

    /** The result row of the period (0 = all), product (0 = total) and tree path ("" = product or total). */
    protected DynamicObject row(long period, long product, String treepath) {
        for (DynamicObject r : rows()) {
            if (DynamicObject.toLong(r.get("entryperiod")) == period && DynamicObject.toLong(r.get("productnum")) == product
                    && Objects.equals(treepath, r.get("treepath"))) {
                return r;
            }
        }
        return null;
    }

    /** A cell as text: numbers without trailing zeros, null as "". */
    protected static String cell(DynamicObject row, String key) {
        Object v = row.get(key);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    /** The given cells of a row. */
    protected static List<String> cells(DynamicObject row, String... keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) {
            out.add(cell(row, key));
        }
        return out;
    }

    /** The row's columns that the query gave (without the material properties the host fills). */
    protected static List<String> queryColumns(DynamicObject row) {
        List<String> keys = new ArrayList<>(row.getValues().keySet());
        keys.removeAll(Arrays.asList("materialnumber", "materialname", "materialmodelnum", "materialbaseunit"));
        return keys;
    }

    /** period/product/level of each result row, in order. */
    protected List<String> layout() {
        List<String> out = new ArrayList<>();
        rows().forEach(r -> out.add(cell(r, "entryperiod") + "/" + cell(r, "productnum") + "/" + cell(r, "level")
                + (cell(r, "treepath").isEmpty() ? "" : "/" + cell(r, "treepath"))));
        return out;
    }
}
