package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/**
 * Stand-in for the host platform: how a report form opens; a query parameter is carried only when
 * the opener prepared one (null on a fresh open).
 */
public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }
}
