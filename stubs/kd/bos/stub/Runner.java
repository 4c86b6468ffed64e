package kd.bos.stub;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Stand-in for the host platform: the start. It plays the host's part for one scenario file
 * (README.md "Scenario file"): resets the store and loads the data files named (relative to the
 * scenario), logs in, opens the report form (FormSession.open), prints the field values, then runs
 * each step and prints what it does: the fields whose value (or visibility / enabled state set by a
 * plug-in, printed as visible(key) / enabled(key)) changed, the Journal lines (tips, errors,
 * forms shown, log records), the F7 filters and rows, the filter items the plug-ins added to a search,
 * the custom parameters handed on to the rows (JSON),
 * the search's columns and rows or its refusal,
 * whether an operation was cancelled.
 *
 * <p>API for tests: {@link #run(Path, PrintStream)} runs a whole scenario; {@link #open(Path)} does
 * the same set-up and open but runs no step and returns the {@link FormSession}, whose methods
 * (set, f7, click, pick, search, hyperlink, operation, getModel, getView) are the steps; the
 * Journal holds what the view showed. Values print as: basedata = its number (else its id),
 * mulbasedata = the list of ids, date = yyyy-MM-dd, others as text.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        run(Path.of(args[0]), out);
    }

    /** Store reset and data loaded, user logged in, Journal cleared, form opened; no step run. */
    public static FormSession open(Path scenario) throws IOException {
        return open(scenario, read(scenario));
    }

    private static JSONObject read(Path scenario) throws IOException {
        return JSON.parseObject(Files.readString(scenario, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    private static FormSession open(Path scenario, JSONObject sc) throws IOException {
        Store.reset();
        Journal.reset();
        JSONArray data = sc.getJSONArray("data");
        if (data != null) {
            Path dir = scenario.toAbsolutePath().getParent();
            for (Object file : data) {
                Store.loadFile(dir.resolve(file.toString()));
            }
        }
        RequestContext.login(sc.getLongValue("user"), sc.getLongValue("org"));
        Map<String, Object> customParams = null;
        JSONObject cp = sc.getJSONObject("customParams");
        if (cp != null) {
            // An object value stands for the JSON text that an opener would pass.
            customParams = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : cp.entrySet()) {
                Object v = e.getValue();
                customParams.put(e.getKey(), v instanceof JSONObject ? JSON.toJSONString(v) : v);
            }
        }
        return FormSession.open(sc.getString("form"), sc.getString("app"), customParams);
    }

    /** Runs the scenario and prints what each step does. */
    public static void run(Path scenario, PrintStream out) throws IOException {
        JSONObject sc = read(scenario);
        FormSession s = open(scenario, sc);
        out.println("open " + s.getMeta().id + " (app " + sc.getString("app") + ", user " + sc.getLongValue("user")
                + ", org " + sc.getLongValue("org") + ")");
        Map<String, String> values = values(s);
        values.forEach((k, v) -> out.println("  " + k + " = " + v));
        if (!s.getMeta().filterColumns.isEmpty()) {
            // The common filter grid's columns as the plug-ins left them (field names).
            List<Object> fs = new ArrayList<>();
            ((kd.bos.form.control.FilterGrid) s.getView().getControl("commonfs")).getFilterColumns()
                    .forEach(c -> fs.add(c.get("fieldName")));
            out.println("  commonfs = " + fs);
        }
        int searches = printEffects(s, out, null, 0);
        JSONArray steps = sc.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("> " + JSON.toJSONString(step, SerializerFeature.WriteMapNullValue));
            Object result = step(s, step);
            searches = printEffects(s, out, values, searches);
            values = values(s);
            if (result instanceof FormSession.F7Result) {
                printF7((FormSession.F7Result) result, out);
            } else if (result instanceof Boolean) {
                out.println((Boolean) result ? "  cancelled" : "  done");
            }
        }
    }

    private static Object step(FormSession s, JSONObject step) {
        if (step.containsKey("set")) {
            s.set(step.getString("set"), step.get("value"));
        } else if (step.containsKey("f7")) {
            return s.f7(step.getString("f7"));
        } else if (step.containsKey("click")) {
            s.click(step.getString("click"));
        } else if (step.containsKey("pick")) {
            s.pick(step.getJSONArray("pick").toArray());
        } else if (step.containsKey("search")) {
            s.search();
        } else if (step.containsKey("hyperlink")) {
            s.hyperlink(step.getString("hyperlink"), step.getIntValue("row"));
        } else if (step.containsKey("operation")) {
            return s.operation(step.getString("operation"));
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return null;
    }

    /** Prints the changed fields (when old values are given), the Journal lines, and any new search result. */
    private static int printEffects(FormSession s, PrintStream out, Map<String, String> old, int searches) {
        if (old != null) {
            values(s).forEach((k, v) -> {
                if (!v.equals(old.get(k))) {
                    out.println("  " + k + ": " + old.get(k) + " -> " + v);
                }
            });
        }
        Journal.drain().forEach(line -> out.println("  " + line));
        if (s.getSearchCount() != searches) {
            printAddedFilterItems(s, out);
            printHandedOn(s, out);
            printResult(s.getLastResult(), out);
        }
        return s.getSearchCount();
    }

    /** The items that the plug-ins added to the search's filter, beyond the form's fields (beforeQuery). */
    private static void printAddedFilterItems(FormSession s, PrintStream out) {
        List<String> items = new ArrayList<>();
        s.getQueryParam().getFilter().getFilterItems().forEach((k, item) -> {
            if (!s.getMeta().getFields().containsKey(k)) {
                items.add(k + " " + item.getCompareType() + " " + format(item.getValue()));
            }
        });
        if (!items.isEmpty()) {
            out.println("  filter items added: " + String.join(", ", items));
        }
    }

    /** The custom parameters that verifyQuery / beforeQuery handed on to the rows (JSON), on a search not refused. */
    private static void printHandedOn(FormSession s, PrintStream out) {
        if (s.getLastResult().getRefused() != null) {
            return;
        }
        s.getQueryParam().getCustomParam().forEach((k, v) -> {
            String text;
            try {
                text = JSON.toJSONString(v);
            } catch (RuntimeException e) {
                text = String.valueOf(v);
            }
            out.println("  param " + k + " = " + text);
        });
    }

    private static Map<String, String> values(FormSession s) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : s.getMeta().fields.keySet()) {
            values.put(key, format(s.getModel().getValue(key)));
        }
        // The visibility and enabled state that plug-ins set on the fields, once set.
        for (String key : s.getMeta().fields.keySet()) {
            if (s.getView().isVisible(key) != null) {
                values.put("visible(" + key + ")", String.valueOf(s.getView().isVisible(key)));
            }
            if (s.getView().isEnabled(key) != null) {
                values.put("enabled(" + key + ")", String.valueOf(s.getView().isEnabled(key)));
            }
        }
        return values;
    }

    private static void printF7(FormSession.F7Result r, PrintStream out) {
        out.println("  filters: " + r.getFilters());
        if (r.isCancelled()) {
            out.println("  cancelled");
            return;
        }
        out.println("  rows: " + r.getRows().size());
        for (DynamicObject row : r.getRows()) {
            List<String> cells = new ArrayList<>();
            row.getValues().forEach((k, v) -> cells.add(k + "=" + format(v)));
            out.println("    " + String.join(", ", cells));
        }
    }

    private static void printResult(FormSession.SearchResult r, PrintStream out) {
        if (r.getRefused() != null) {
            out.println("  search refused: " + r.getRefused());
            return;
        }
        List<String> header = new ArrayList<>();
        describe(r.getColumns(), header);
        out.println("  columns: " + String.join(", ", header));
        List<String> keys = r.getKeys();
        if (keys.isEmpty() && !r.getRows().isEmpty()) {
            keys = new ArrayList<>(r.getRows().get(0).getValues().keySet());
        }
        List<List<String>> table = new ArrayList<>();
        table.add(keys);
        for (DynamicObject row : r.getRows()) {
            List<String> cells = new ArrayList<>();
            keys.forEach(k -> cells.add(row.get(k) == null ? "" : format(row.get(k))));
            table.add(cells);
        }
        int[] widths = new int[keys.size()];
        table.forEach(line -> {
            for (int i = 0; i < line.size(); i++) {
                widths[i] = Math.max(widths[i], line.get(i).length());
            }
        });
        for (List<String> line : table) {
            StringBuilder sb = new StringBuilder("  ");
            for (int i = 0; i < line.size(); i++) {
                sb.append(i == 0 ? "" : " | ").append(String.format("%-" + Math.max(1, widths[i]) + "s", line.get(i)));
            }
            out.println(sb.toString().stripTrailing());
        }
        out.println("  (" + r.getRows().size() + " rows)");
    }

    /** key(caption) of each shown column; a group as group(caption)[children]. */
    private static void describe(List<AbstractReportColumn> cols, List<String> out) {
        for (AbstractReportColumn c : cols) {
            String caption = c.getCaption() == null ? null : c.getCaption().getLocaleValue();
            String text = c.getFieldKey() + (caption == null || caption.equals(c.getFieldKey()) ? "" : "(" + caption + ")");
            if (c instanceof ReportColumnGroup) {
                List<String> children = new ArrayList<>();
                describe(((ReportColumnGroup) c).getChildren(), children);
                out.add(text + children);
            } else if (!((ReportColumn) c).isHide()) {
                out.add(text);
            }
        }
    }

    /** A value as printed: basedata = number (else id), link rows / collections = ids, date = yyyy-MM-dd. */
    public static String format(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Store.Ref) {
            return String.valueOf(((Store.Ref) v).getId());
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.containsProperty("number") ? o.get("number") : null;
            return number != null ? number.toString() : String.valueOf(o.getPkValue());
        }
        if (v instanceof Collection) {
            List<String> ids = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : null;
                ids.add(d == null ? format(o) : String.valueOf(d.containsProperty("fbasedataid_id")
                        ? d.get("fbasedataid_id") : d.getPkValue()));
            }
            return ids.toString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
