package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform: one open report form and what a user does on it, in the host's
 * order. {@link #open} creates the model from the form metadata and the plug-ins (reflection), gives
 * them the view and fires registerListener, afterCreateNewData, beforeBindData, afterBindData. Then:
 * {@link #set} a field, {@link #f7} a field's F7 list, {@link #click} a control, {@link #pick} rows in
 * the list form last shown, {@link #search}, {@link #hyperlink} a result cell, {@link #operation}.
 * Messages, forms shown and log records are in the Journal. The store must hold the data and
 * RequestContext the login before {@code open} (Runner does both from a scenario).
 */
public class FormSession {

    /** What an F7 list shows: the filters added by the listeners and the rows that pass them. */
    public static final class F7Result {
        private final boolean cancelled;
        private final List<QFilter> filters;
        private final DynamicObjectCollection rows;

        F7Result(boolean cancelled, List<QFilter> filters, DynamicObjectCollection rows) {
            this.cancelled = cancelled;
            this.filters = filters;
            this.rows = rows;
        }

        /** True when a listener cancelled the F7 (its tip is in the Journal). */
        public boolean isCancelled() {
            return cancelled;
        }

        public List<QFilter> getFilters() {
            return filters;
        }

        /** id, number, name (those the entity has) of the rows that pass; null when cancelled. */
        public DynamicObjectCollection getRows() {
            return rows;
        }
    }

    /** The result of a search: the columns after afterCreateColumn and the rows, or the refusal. */
    public static final class SearchResult {
        private final String refused;
        private final List<AbstractReportColumn> columns;
        private final DynamicObjectCollection rows;

        SearchResult(String refused, List<AbstractReportColumn> columns, DynamicObjectCollection rows) {
            this.refused = refused;
            this.columns = columns;
            this.rows = rows;
        }

        /** The message when the search was refused (verifyQuery false or a KDBizException), else null. */
        public String getRefused() {
            return refused;
        }

        /** The column list as the plug-ins left it (groups included, hidden columns included). */
        public List<AbstractReportColumn> getColumns() {
            return columns;
        }

        /** The rows after processRowData, keyed by column key. */
        public DynamicObjectCollection getRows() {
            return rows;
        }

        /** The shown columns: leaf columns, not hidden, in order (group children in place of the group). */
        public List<ReportColumn> getVisibleColumns() {
            List<ReportColumn> out = new ArrayList<>();
            addVisible(columns, out);
            return out;
        }

        /** The field keys of {@link #getVisibleColumns()}. */
        public List<String> getKeys() {
            List<String> keys = new ArrayList<>();
            getVisibleColumns().forEach(c -> keys.add(c.getFieldKey()));
            return keys;
        }

        private static void addVisible(List<AbstractReportColumn> cols, List<ReportColumn> out) {
            for (AbstractReportColumn c : cols) {
                if (c instanceof ReportColumnGroup) {
                    addVisible(((ReportColumnGroup) c).getChildren(), out);
                } else if (!((ReportColumn) c).isHide()) {
                    out.add((ReportColumn) c);
                }
            }
        }
    }

    private final FormMeta meta;
    private final FormModel model;
    private final FormView view;
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private SearchResult lastResult;
    private int searchCount;

    private FormSession(FormMeta meta, String appId, Map<String, Object> customParams) {
        this.meta = meta;
        this.model = new FormModel(meta);
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId(meta.id);
        showParameter.setAppId(appId);
        if (customParams != null) {
            showParameter.setCustomParams(new LinkedHashMap<>(customParams));
        }
        this.view = new FormView(this, showParameter);
    }

    /** Opens the form {@code forms/<formId>.json} with the app id and the show parameter's custom params. */
    public static FormSession open(String formId, String appId, Map<String, Object> customParams) {
        FormSession s = new FormSession(FormMeta.load(formId), appId, customParams);
        for (String cls : s.meta.plugins) {
            AbstractReportFormPlugin p = (AbstractReportFormPlugin) newInstance(cls);
            p.setView(s.view);
            p.setQueryParam(s.queryParam);
            s.plugins.add(p);
            s.model.addPlugin(p);
        }
        EventObject e = new EventObject(s.view);
        s.plugins.forEach(p -> p.registerListener(e));
        s.plugins.forEach(p -> p.afterCreateNewData(e));
        s.plugins.forEach(p -> p.beforeBindData(e));
        s.plugins.forEach(p -> p.afterBindData(e));
        return s;
    }

    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    public FormMeta getMeta() {
        return meta;
    }

    public FormModel getModel() {
        return model;
    }

    public FormView getView() {
        return view;
    }

    public List<AbstractReportFormPlugin> getPlugins() {
        return plugins;
    }

    /** The one query parameter that every search fills (= each plug-in's getQueryParam()). */
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The user sets a field (the model's setValue: propertyChanged cascades). */
    public void set(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user opens a basedata field's F7 list. */
    public F7Result f7(String key) {
        String entity = meta.field(key).entity;
        BasedataEdit edit = view.getControl(key);
        ListShowParameter list = ShowFormHelper.createShowListForm(entity, "mulbasedata".equals(meta.field(key).type), 0);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(() -> key, list);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return new F7Result(true, new ArrayList<>(list.getListFilterParameter().getQFilters()), null);
            }
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        StringBuilder select = new StringBuilder("id");
        for (String f : new String[] {"number", "name"}) {
            if (Store.rows(entity).stream().anyMatch(r -> r.containsProperty(f))) {
                select.append(',').append(f);
            }
        }
        DynamicObjectCollection rows = Store.meta(entity) == null ? new DynamicObjectCollection()
                : QueryServiceHelper.query(entity, select.toString(), filters.toArray(new QFilter[0]));
        return new F7Result(false, filters, rows);
    }

    /** The user clicks a control: its click listeners get an event whose source is the control. */
    public void click(String key) {
        Control c = view.getControl(key);
        EventObject evt = new EventObject(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(evt);
        }
    }

    /** The user closes the list form last shown with these rows picked (closedCallBack). */
    public void pick(Object... pks) {
        FormShowParameter shown = view.getLastShown();
        if (shown == null || shown.getCloseCallBack() == null) {
            throw new IllegalStateException("no list form with a close callback is open");
        }
        view.clearLastShown();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk instanceof Number ? (Object) ((Number) pk).longValue() : pk));
        }
        CloseCallBack cb = shown.getCloseCallBack();
        ((AbstractReportFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(cb.getActionId(), rows));
    }

    /**
     * Search: fill a fresh filter from every field → verifyQuery (false or a KDBizException stops)
     * → beforeQuery → rows (list-data plug-in "query", or the RowSource for "dataHandle", or none) →
     * afterCreateColumn → processRowData("reportlistap") → afterQuery. Also run by ReportFilter.search().
     */
    public SearchResult search() {
        searchCount++;
        FilterInfo filter = new FilterInfo();
        for (FormMeta.Field f : meta.fields.values()) {
            filter.addFilterItem(f.key, filterValue(f), "=");
        }
        queryParam.setFilter(filter);
        int mark = Journal.lines().size();
        try {
            for (AbstractReportFormPlugin p : plugins) {
                if (!p.verifyQuery(queryParam)) {
                    return lastResult = new SearchResult(refusal(mark), null, null);
                }
            }
            plugins.forEach(p -> p.beforeQuery(queryParam));
            List<AbstractReportColumn> columns = meta.newColumns();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            if (meta.query != null) {
                rows = toRows(runQuery());
                fillRefColumns(rows);
            } else if (meta.dataHandle != null) {
                RowSource source = RowSource.load();
                rows = source.rows(meta.id, meta.dataHandle, queryParam);
                columns = source.columns(columns);
            }
            CreateColumnEvent evt = new CreateColumnEvent(columns);
            plugins.forEach(p -> p.afterCreateColumn(evt));
            for (AbstractReportFormPlugin p : plugins) {
                p.processRowData("reportlistap", rows, queryParam);
            }
            plugins.forEach(p -> p.afterQuery(queryParam));
            return lastResult = new SearchResult(null, evt.getColumns(), rows);
        } catch (KDBizException e) {
            view.showErrorNotification(e.getMessage());
            return lastResult = new SearchResult(e.getMessage(), null, null);
        }
    }

    private String refusal(int mark) {
        List<String> lines = Journal.lines();
        StringBuilder sb = new StringBuilder();
        for (String line : lines.subList(mark, lines.size())) {
            if (line.startsWith("tip: ") || line.startsWith("error: ")) {
                sb.append(sb.length() == 0 ? "" : "; ").append(line.substring(line.indexOf(' ') + 1));
            }
        }
        return sb.length() == 0 ? "verifyQuery returned false" : sb.toString();
    }

    private DataSet runQuery() {
        AbstractReportListDataPlugin q = (AbstractReportListDataPlugin) newInstance(meta.query);
        q.setQueryParam(queryParam);
        try {
            return q.query(queryParam, null);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    private DynamicObjectCollection toRows(DataSet ds) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (ds == null) {
            return rows;
        }
        String[] names = ds.getRowMeta().getFieldNames();
        while (ds.hasNext()) {
            Row r = ds.next();
            DynamicObject o = new DynamicObject(meta.id);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }

    /**
     * Fills the basedata property columns of the metadata (FormMeta.refColumns): each row's cell is
     * the property of the basedata row that the row's "ref" column points to, as the host shows it.
     */
    private void fillRefColumns(DynamicObjectCollection rows) {
        for (Map.Entry<String, com.alibaba.fastjson.JSONObject> e : meta.refColumns().entrySet()) {
            String ref = e.getValue().getString("ref");
            String entity = e.getValue().getString("entity");
            Map<Long, Object> values = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                long id = DynamicObject.toLong(row.get(ref));
                if (id != 0L && !values.containsKey(id)) {
                    DynamicObject found = QueryServiceHelper.queryOne(entity, e.getValue().getString("prop") + " v",
                            new QFilter[] {new QFilter("id", "=", id)});
                    values.put(id, found == null ? null : found.get("v"));
                }
            }
            for (DynamicObject row : rows) {
                row.set(e.getKey(), values.get(DynamicObject.toLong(row.get(ref))));
            }
        }
    }

    /** A field's filter value: mulbasedata gives the basedata objects (null when none), others the model value. */
    private Object filterValue(FormMeta.Field f) {
        Object v = model.getValue(f.key);
        if (!"mulbasedata".equals(f.type)) {
            return v;
        }
        DynamicObjectCollection objs = new DynamicObjectCollection();
        ((DynamicObjectCollection) v).forEach(r -> objs.add(r.getDynamicObject("fbasedataid")));
        return objs.isEmpty() ? null : objs;
    }

    /** The last search's result, or null. */
    public SearchResult getLastResult() {
        return lastResult;
    }

    /** How many searches ran (plug-ins may search by themselves, e.g. on open). */
    public int getSearchCount() {
        return searchCount;
    }

    /** The user clicks a hyperlink cell of a row of the last search's result. */
    public void hyperlink(String fieldName, int row) {
        if (lastResult == null || lastResult.rows == null) {
            throw new IllegalStateException("no search result to click in");
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(fieldName, lastResult.rows.get(row));
        ReportList list = view.getControl("reportlistap");
        for (HyperLinkClickListener l : new ArrayList<>(list.getHyperClickListeners())) {
            l.hyperLinkClick(evt);
        }
    }

    /** The user runs a toolbar operation; true when a plug-in cancelled it in beforeDoOperation. */
    public boolean operation(String operateKey) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        plugins.forEach(p -> p.beforeDoOperation(args));
        return args.isCancel();
    }
}
