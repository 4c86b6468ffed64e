package kd.bos.stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform's database: an in-memory store of entities loaded from JSON data
 * files (the format is in README.md). Each entity has its declared fields (plain types or the entity
 * a reference field points to), its entry collections and its rows.
 */
public final class Store {

    /** The metadata of an entity or of one of its entries. */
    public static final class EntityMeta {
        private final String name;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, EntityMeta> entries = new LinkedHashMap<>();

        EntityMeta(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** Field name to type: text, long, int, decimal, boolean, date, or the referenced entity. */
        public Map<String, String> getFields() {
            return fields;
        }

        public Map<String, EntityMeta> getEntries() {
            return entries;
        }

        public boolean isReference(String field) {
            String type = fields.get(field);
            return type != null && !PLAIN_TYPES.contains(type);
        }
    }

    /** A reference to a row of another entity, loaded on demand. */
    public static final class Ref {
        private final String entity;
        private final long id;

        public Ref(String entity, long id) {
            this.entity = entity;
            this.id = id;
        }

        public String getEntity() {
            return entity;
        }

        public long getId() {
            return id;
        }

        public DynamicObject load() {
            return Store.load(entity, id);
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    static final List<String> PLAIN_TYPES = List.of("text", "long", "int", "decimal", "boolean", "date");

    private static final Map<String, EntityMeta> METAS = new LinkedHashMap<>();
    private static final Map<String, List<DynamicObject>> ROWS = new LinkedHashMap<>();

    private Store() {
    }

    public static void reset() {
        METAS.clear();
        ROWS.clear();
    }

    public static void loadFile(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /** Adds the entities of one data file; an entity already known gets the new fields and rows. */
    public static void loadJson(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        JSONObject entities = root.getJSONObject("entities");
        for (String name : entities.keySet()) {
            JSONObject def = entities.getJSONObject(name);
            EntityMeta meta = METAS.computeIfAbsent(name, EntityMeta::new);
            readMeta(meta, def);
            List<DynamicObject> rows = ROWS.computeIfAbsent(name, k -> new ArrayList<>());
            JSONArray jsonRows = def.getJSONArray("rows");
            if (jsonRows != null) {
                for (int i = 0; i < jsonRows.size(); i++) {
                    rows.add(toObject(meta, name, jsonRows.getJSONObject(i)));
                }
            }
        }
    }

    private static void readMeta(EntityMeta meta, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                meta.fields.put(f, fields.getString(f));
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                readMeta(meta.entries.computeIfAbsent(e, EntityMeta::new), entries.getJSONObject(e));
            }
        }
    }

    private static DynamicObject toObject(EntityMeta meta, String entityName, JSONObject json) {
        DynamicObject obj = new DynamicObject(entityName);
        for (String key : json.keySet()) {
            Object raw = json.get(key);
            EntityMeta entry = meta.entries.get(key);
            if (entry != null) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                JSONArray arr = (JSONArray) raw;
                for (int i = 0; i < arr.size(); i++) {
                    rows.add(toObject(entry, entityName + "." + key, arr.getJSONObject(i)));
                }
                obj.set(key, rows);
            } else {
                obj.set(key, convert(meta.fields.get(key), raw));
            }
        }
        for (String entry : meta.entries.keySet()) {
            if (!obj.containsProperty(entry)) {
                obj.set(entry, new DynamicObjectCollection());
            }
        }
        return obj;
    }

    /** Converts a JSON value to the field's type; an undeclared field keeps the JSON value's type. */
    public static Object convert(String type, Object raw) {
        if (raw == null) {
            return null;
        }
        if (type == null) {
            if (raw instanceof Integer) {
                return ((Integer) raw).longValue();
            }
            return raw instanceof Number && !(raw instanceof Long) ? new BigDecimal(raw.toString()) : raw;
        }
        switch (type) {
            case "text":
                return raw.toString();
            case "long":
                return DynamicObject.toLong(raw);
            case "int":
                return (int) DynamicObject.toLong(raw);
            case "decimal":
                return new BigDecimal(raw.toString());
            case "boolean":
                return raw instanceof Boolean ? raw : "true".equals(raw.toString()) || "1".equals(raw.toString());
            case "date":
                return raw instanceof Date ? raw : parseDate(raw.toString());
            default:
                long id = DynamicObject.toLong(raw);
                return id == 0L ? null : new Ref(type, id);
        }
    }

    public static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s, e);
        }
    }

    public static EntityMeta meta(String entity) {
        return METAS.get(entity);
    }

    /** The header rows of an entity (empty when the data holds none). */
    public static List<DynamicObject> rows(String entity) {
        return ROWS.getOrDefault(entity, new ArrayList<>());
    }

    /** The row with that id, or null. */
    public static DynamicObject load(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        long id = DynamicObject.toLong(pk);
        for (DynamicObject row : rows(entity)) {
            if (DynamicObject.toLong(row.getPkValue()) == id) {
                return row;
            }
        }
        return null;
    }

    /** Adds a row (used by the services that record what they create). */
    public static void add(String entity, DynamicObject row) {
        METAS.computeIfAbsent(entity, EntityMeta::new);
        ROWS.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
    }
}
