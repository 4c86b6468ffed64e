package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Stand-in for the host platform's form metadata: a report form's plug-ins, row source, filter
 * fields and report columns, read from the classpath resource {@code forms/<form id>.json}
 * (format in README.md "Form metadata").
 */
public final class FormMeta {

    /** One filter field: its type (basedata, mulbasedata, combo, text, checkbox, integer, date, decimal). */
    public static final class Field {
        final String key;
        final String type;
        final String entity;
        final Object defaultValue;

        Field(String key, JSONObject def) {
            this.key = key;
            this.type = def.getString("type");
            this.entity = def.getString("entity");
            this.defaultValue = def.get("default");
        }

        public String getKey() {
            return key;
        }

        public String getType() {
            return type;
        }

        /** The base entity of a basedata or mulbasedata field. */
        public String getEntity() {
            return entity;
        }
    }

    final String id;
    final List<String> plugins = new ArrayList<>();
    final String query;
    final String dataHandle;
    final Map<String, Field> fields = new LinkedHashMap<>();
    final JSONArray columns;
    final List<Map<String, Object>> filterColumns = new ArrayList<>();

    private FormMeta(JSONObject root) {
        id = root.getString("id");
        query = root.getString("query");
        dataHandle = root.getString("dataHandle");
        JSONArray ps = root.getJSONArray("plugins");
        if (ps != null) {
            ps.forEach(p -> plugins.add(p.toString()));
        }
        JSONObject fs = root.getJSONObject("fields");
        if (fs != null) {
            fs.keySet().forEach(k -> fields.put(k, new Field(k, fs.getJSONObject(k))));
        }
        columns = root.getJSONArray("columns") == null ? new JSONArray() : root.getJSONArray("columns");
        JSONArray fc = root.getJSONArray("filterColumns");
        if (fc != null) {
            for (int i = 0; i < fc.size(); i++) {
                filterColumns.add(new LinkedHashMap<>(fc.getJSONObject(i)));
            }
        }
    }

    /** Reads {@code forms/<formId>.json} from the classpath. */
    public static FormMeta load(String formId) {
        String res = "forms/" + formId + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(res)) {
            if (in == null) {
                throw new IllegalArgumentException("no form metadata " + res + " on the classpath");
            }
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FormMeta parse(String json) {
        return new FormMeta(JSON.parseObject(json, Feature.OrderedField));
    }

    public String getId() {
        return id;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /** The field, or an error naming the form when the metadata lacks it. */
    Field field(String key) {
        Field f = fields.get(key);
        if (f == null) {
            throw new IllegalArgumentException("form " + id + " has no field '" + key + "' in its metadata");
        }
        return f;
    }

    /**
     * The basedata property columns of the metadata: column key to its definition, whose "ref" names
     * the row's basedata column, "entity" that column's entity and "prop" the property shown (a path
     * such as "baseunit.name").
     */
    Map<String, JSONObject> refColumns() {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        addRefColumns(columns, out);
        return out;
    }

    private static void addRefColumns(JSONArray arr, Map<String, JSONObject> out) {
        for (int i = 0; i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            if (c.containsKey("children")) {
                addRefColumns(c.getJSONArray("children"), out);
            } else if (c.containsKey("ref")) {
                out.put(c.getString("key"), c);
            }
        }
    }

    /** A fresh list of the report columns of the metadata. */
    List<AbstractReportColumn> newColumns() {
        return toColumns(columns);
    }

    private static List<AbstractReportColumn> toColumns(JSONArray arr) {
        List<AbstractReportColumn> out = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            JSONObject c = arr.getJSONObject(i);
            AbstractReportColumn col;
            if (c.containsKey("group")) {
                ReportColumnGroup g = new ReportColumnGroup();
                g.setFieldKey(c.getString("group"));
                JSONArray children = c.getJSONArray("children");
                if (children != null) {
                    g.getChildren().addAll(toColumns(children));
                }
                col = g;
            } else {
                ReportColumn rc = new ReportColumn();
                rc.setFieldKey(c.getString("key"));
                rc.setFieldType(c.getString("fieldType"));
                rc.setHide(c.getBooleanValue("hide"));
                col = rc;
            }
            col.setCaption(new LocaleString(c.containsKey("caption") ? c.getString("caption") : col.getFieldKey()));
            out.add(col);
        }
        return out;
    }
}
