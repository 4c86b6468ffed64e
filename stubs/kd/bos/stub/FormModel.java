package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stand-in for the host platform's data model of a report form, built from the form metadata's
 * fields. Values: basedata = the store's object or null; mulbasedata = link rows (pkid, fbasedataid
 * = the store's object, fbasedataid_id = its id), never null; checkbox = Boolean; integer = Integer;
 * text/combo = String; date = Date; decimal = BigDecimal. {@link #setValue} converts what it is given
 * (ids are loaded from the store) and, when the value changes, calls every plug-in's propertyChanged
 * at once, nested calls included, except between beginInit and endInit. A basedata default
 * "$currentaccountorg" is the login org when it is an accounting org (org function 10), else empty.
 */
public class FormModel implements IDataModel {

    private final FormMeta meta;
    private final DynamicObject data;
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private boolean initializing;
    private long nextLinkPk = 1;

    public FormModel(FormMeta meta) {
        this.meta = meta;
        this.data = new DynamicObject(meta.id);
        for (FormMeta.Field f : meta.fields.values()) {
            data.set(f.key, convert(f, defaultValue(f)));
        }
    }

    /** The metadata default; "$currentaccountorg" is the login org when it is an accounting org (function 10). */
    private static Object defaultValue(FormMeta.Field f) {
        if (!"$currentaccountorg".equals(f.defaultValue)) {
            return f.defaultValue;
        }
        long org = RequestContext.getOrCreate().getOrgId();
        return OrgUnitServiceHelper.checkOrgFunction(org, "10") ? (Object) org : null;
    }

    /** Host side: the plug-ins told of changes. */
    void addPlugin(AbstractReportFormPlugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key) {
        meta.field(key);
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        FormMeta.Field f = meta.field(key);
        Object newValue = convert(f, value);
        Object old = data.get(key);
        if (same(f, old, newValue)) {
            return;
        }
        data.set(key, newValue);
        if (initializing) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] {new ChangeData(newValue)});
        for (AbstractReportFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return new MainEntityType(meta.id);
    }

    private boolean same(FormMeta.Field f, Object a, Object b) {
        switch (f.type) {
            case "basedata":
                return Objects.equals(pk(a), pk(b));
            case "mulbasedata":
                return ids((DynamicObjectCollection) a).equals(ids((DynamicObjectCollection) b));
            default:
                return Objects.equals(a, b);
        }
    }

    private static Object pk(Object o) {
        return o == null ? null : DynamicObject.toLong(o);
    }

    /** The basedata ids of mulbasedata link rows. */
    static List<Long> ids(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getLong("fbasedataid_id")));
        return ids;
    }

    /** Converts a value given to setValue (or a metadata default) to the field's model value. */
    private Object convert(FormMeta.Field f, Object v) {
        switch (f.type) {
            case "basedata":
                return basedata(f.entity, v);
            case "mulbasedata":
                return linkRows(f.entity, v);
            case "checkbox":
                if (v instanceof Boolean || v == null) {
                    return v != null && (Boolean) v;
                }
                return v instanceof Number ? ((Number) v).intValue() != 0
                        : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
            case "integer":
                return v == null || "".equals(v) ? null : (int) DynamicObject.toLong(v);
            case "decimal":
                return v == null || "".equals(v) ? null : new BigDecimal(v.toString());
            case "date":
                if (v instanceof Number) {
                    return new Date(((Number) v).longValue());
                }
                return v == null || v instanceof Date ? v : "".equals(v.toString()) ? null : Store.parseDate(v.toString());
            case "text":
            case "combo":
                return v == null ? null : v.toString();
            default:
                throw new IllegalArgumentException("form " + meta.id + ": field " + f.key + " has unknown type " + f.type);
        }
    }

    /** The store's object for an id or an object (an object the store lacks is kept as given). */
    private static DynamicObject basedata(String entity, Object v) {
        if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
            v = ((DynamicObject) v).get("fbasedataid");
        }
        if (v == null || "".equals(v) || DynamicObject.toLong(v) == 0L) {
            return null;
        }
        DynamicObject loaded = Store.load(entity, v);
        return loaded == null && v instanceof DynamicObject ? (DynamicObject) v : loaded;
    }

    private DynamicObjectCollection linkRows(String entity, Object v) {
        Collection<?> items;
        if (v == null) {
            items = List.of();
        } else if (v instanceof Object[]) {
            items = Arrays.asList((Object[]) v);
        } else if (v instanceof long[]) {
            items = Arrays.stream((long[]) v).boxed().toList();
        } else if (v instanceof Collection) {
            items = (Collection<?>) v;
        } else {
            items = List.of(v);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object item : items) {
            DynamicObject obj = basedata(entity, item);
            if (obj != null) {
                DynamicObject row = new DynamicObject(meta.id + "." + entity);
                row.set("pkid", nextLinkPk++);
                row.set("fbasedataid", obj);
                row.set("fbasedataid_id", DynamicObject.toLong(obj.getPkValue()));
                rows.add(row);
            }
        }
        return rows;
    }
}
