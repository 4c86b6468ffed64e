package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algox.Job;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Journal;
import kd.bplat.scmc.report.conf.ReportConf;

/**
 * Stand-in for the host platform's config-driven report framework: the state of one query that the
 * data handle's hooks and transforms share: the report config, the query's custom parameters, the
 * show key columns (the grouping keys) and show quantity columns (the summed columns), both live
 * insertion-ordered sets, the fixed filters applied to every block, the group plans (null = no
 * grouping by the framework) and the job that reads inputs into DataSetX. {@link #logInfo} records an
 * "info: " line in the Journal.
 */
public class ReportDataCtx {

    private final ReportConf reportConf;
    private final ReportQueryParam queryParam;
    private final Set<String> showKeyCols = new LinkedHashSet<>();
    private final Set<String> showQtyCols = new LinkedHashSet<>();
    private final Job currentJob = new Job();
    private List<QFilter> fixedFs;
    private List<?> groupPlans = new ArrayList<>(List.of("showKeyCols"));
    private boolean showBlockEntity = true;

    public ReportDataCtx(ReportConf reportConf, ReportQueryParam queryParam) {
        this.reportConf = reportConf;
        this.queryParam = queryParam;
    }

    /** The query's custom parameter of that key (the very instance the form plug-in put there). */
    public Object getParam(String key) {
        return queryParam.getCustomParam().get(key);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    /** Live set of the key columns: what is queried, grouped by and shown. */
    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    /** Live set of the summed columns. */
    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    /** Filters in report column names applied to every block (null until set). */
    public List<QFilter> getFixedFs() {
        return fixedFs;
    }

    public void setFixedFs(List<QFilter> fixedFs) {
        this.fixedFs = fixedFs;
    }

    public Job getCurrentJob() {
        return currentJob;
    }

    /** Null turns the framework's grouping off. */
    public void setGroupPlans(List<?> groupPlans) {
        this.groupPlans = groupPlans;
    }

    public List<?> getGroupPlans() {
        return groupPlans;
    }

    public void setShowBlockEntity(boolean showBlockEntity) {
        this.showBlockEntity = showBlockEntity;
    }

    public boolean isShowBlockEntity() {
        return showBlockEntity;
    }

    public void logInfo(String msg) {
        Journal.add("info: " + msg);
    }
}
