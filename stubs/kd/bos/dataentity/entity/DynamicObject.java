/*
 * Keeps property values in insertion order, with references to other rows held as Store.Ref. The
 * get methods, getDynamicObject and getDynamicObjectCollection load a reference from the store,
 * while getRaw returns it unloaded and getLong and getString give the referenced id. A dotted path
 * is read one step at a time, loading a reference at each step before the last, and gives null
 * once a step is not an object.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: a data entity held as an ordered map of property values.
 * A reference to another entity's row is kept as a {@link Store.Ref} and loaded from the store when it
 * is read as an object; read as a number it gives the referenced id. Dotted paths walk references.
 */
public class DynamicObject extends DataEntityBase {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Store.Ref ? ((Store.Ref) id).getId() : id;
    }

    /** The raw value: a reference comes back as the loaded object. */
    public Object get(String prop) {
        return resolve(getRaw(prop));
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return resolve(v);
            }
        }
        return null;
    }

    public void set(String prop, Object value) {
        values.put(prop, value instanceof StringBuffer ? value.toString() : value);
    }

    /** The stored value, the reference itself left unloaded; dotted paths walk references. */
    public Object getRaw(String prop) {
        if (values.containsKey(prop) || prop.indexOf('.') < 0) {
            return values.get(prop);
        }
        String[] parts = prop.split("\\.");
        Object cur = this;
        for (int i = 0; i < parts.length; i++) {
            DynamicObject obj = cur instanceof DynamicObject ? (DynamicObject) cur : null;
            if (obj == null) {
                cur = resolve(cur);
                obj = cur instanceof DynamicObject ? (DynamicObject) cur : null;
            }
            if (obj == null) {
                return null;
            }
            cur = obj.values.get(parts[i]);
        }
        return cur;
    }

    private static Object resolve(Object v) {
        return v instanceof Store.Ref ? ((Store.Ref) v).load() : v;
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                rows.add((DynamicObject) resolve(o));
            }
        }
        return rows;
    }

    public long getLong(String prop) {
        return toLong(getRaw(prop));
    }

    public int getInt(String prop) {
        return (int) toLong(getRaw(prop));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Store.Ref) {
            return ((Store.Ref) v).getId();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public String getString(String prop) {
        Object v = getRaw(prop);
        if (v == null) {
            return null;
        }
        if (v instanceof Store.Ref) {
            return String.valueOf(((Store.Ref) v).getId());
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public boolean getBoolean(String prop) {
        Object v = getRaw(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = getRaw(prop);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String prop) {
        Object v = getRaw(prop);
        return v instanceof Date ? (Date) v : null;
    }

    /** Copy of the value map (references kept as they are). */
    public DynamicObject copy() {
        DynamicObject o = new DynamicObject(entityName);
        o.values.putAll(values);
        return o;
    }

    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            parts.add(e.getKey() + "=" + (v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
        }
        return entityName + parts;
    }
}
