package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: the parameter of one report query: the filter (filled from the
 * form's fields before verifyQuery) and custom parameters that plug-ins hand to the row source.
 */
public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    /** Live map. */
    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
