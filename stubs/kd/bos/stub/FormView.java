package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

/**
 * Stand-in for the host platform's view of a report form. Controls are made once per key from the
 * field metadata (basedata, mulbasedata, combo, text; "commonfs", "reportlistap",
 * "reportfilterap"). Tips, errors and forms shown go to the Journal ("tip: ", "error: ",
 * "show: <formId> <filters>"); the last form shown is kept for the session's pick step; visibility and
 * enabled state are recorded; updateView does nothing.
 */
public class FormView implements IReportView {

    private final FormSession session;
    private final ReportShowParameter showParameter;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private FormShowParameter lastShown;

    FormView(FormSession session, ReportShowParameter showParameter) {
        this.session = session;
        this.showParameter = showParameter;
    }

    @Override
    public FormModel getModel() {
        return session.getModel();
    }

    @Override
    public ReportShowParameter getFormShowParameter() {
        return showParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::newControl);
    }

    private Control newControl(String key) {
        FormMeta meta = session.getMeta();
        switch (key) {
            case "commonfs":
                return new FilterGrid(key, meta.filterColumns);
            case "reportlistap":
                return new ReportList(key);
            case "reportfilterap":
                return new ReportFilter(key, session::search);
            default:
                break;
        }
        switch (meta.field(key).type) {
            case "basedata":
                return new BasedataEdit(key);
            case "mulbasedata":
                return new MulBasedataEdit(key);
            case "combo":
                return new ComboEdit(key);
            case "text":
                return new TextEdit(key);
            default:
                return new Control(key);
        }
    }

    @Override
    public void showTipNotification(String text) {
        Journal.add("tip: " + text);
    }

    @Override
    public void showErrorNotification(String text) {
        Journal.add("error: " + text);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    /** The visibility last set for a control, or null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** The enabled state last set for a control, or null when never set. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    /** Records "show: <formId> <filters>" (a list's QFilters, or a report's filter items). */
    @Override
    public void showForm(FormShowParameter parameter) {
        lastShown = parameter;
        String what = "";
        if (parameter instanceof ListShowParameter) {
            what = " " + ((ListShowParameter) parameter).getListFilterParameter().getQFilters();
        } else if (parameter instanceof ReportShowParameter
                && ((ReportShowParameter) parameter).getReportQueryParam() != null) {
            StringBuilder sb = new StringBuilder();
            for (FilterItemInfo item : ((ReportShowParameter) parameter).getReportQueryParam().getFilter()
                    .getFilterItems().values()) {
                sb.append(sb.length() == 0 ? "" : ", ").append(item.getPropName()).append(' ')
                        .append(item.getCompareType()).append(' ').append(Runner.format(item.getValue()));
            }
            what = " [" + sb + "]";
        }
        Journal.add("show: " + parameter.getFormId() + what);
    }

    /** The last form shown and not yet closed, or null. */
    public FormShowParameter getLastShown() {
        return lastShown;
    }

    void clearLastShown() {
        lastShown = null;
    }

    @Override
    public String getEntityId() {
        return session.getMeta().id;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }
}
