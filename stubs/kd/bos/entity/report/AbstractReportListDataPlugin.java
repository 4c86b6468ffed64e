package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform: base of a report's list-data plug-in. The host sets the query
 * parameter (the same object that the form plug-ins saw) and then calls {@link #query}; the rows of
 * the DataSet it returns are the report's rows.
 */
public abstract class AbstractReportListDataPlugin {

    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam param, Object selectedObj) throws Throwable;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Host side: set before {@link #query}. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
