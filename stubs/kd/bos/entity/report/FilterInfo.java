package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: a report filter, one item per form field (filled by the host
 * before verifyQuery) plus the items plug-ins add. Typed getters read an item's value.
 */
public class FilterInfo {

    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value, String compareType) {
        items.put(key, new FilterItemInfo(key, value, compareType));
    }

    /** Every item, in the order added (host side: printing). */
    public Map<String, FilterItemInfo> getFilterItems() {
        return items;
    }

    /** The item, or null for a key the filter lacks. */
    public FilterItemInfo getFilterItem(String key) {
        return items.get(key);
    }

    public boolean containProp(String key) {
        return items.containsKey(key);
    }

    private Object value(String key) {
        FilterItemInfo item = items.get(key);
        return item == null ? null : item.getValue();
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = value(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The chosen basedata objects, or null when none is chosen. */
    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = value(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public boolean getBoolean(String key) {
        Object v = value(key);
        return v instanceof Boolean ? (Boolean) v : v != null && "true".equalsIgnoreCase(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    /** A basedata item gives its id; 0 when unset. */
    public long getLong(String key) {
        return DynamicObject.toLong(value(key));
    }

    public String getString(String key) {
        Object v = value(key);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }
}
