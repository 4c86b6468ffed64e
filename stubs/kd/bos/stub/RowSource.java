package kd.bos.stub;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

/**
 * Stand-in for the host platform: the extension point through which a search gets the rows of a
 * config-driven report (form metadata "dataHandle" = the IReportDataHandle class). The class named
 * by {@link #IMPL} implements it; one instance serves one search: first {@link #rows}, then
 * {@link #columns}.
 */
public interface RowSource {

    /** The class that runs config-driven reports; it needs a public no-argument constructor. */
    String IMPL = "kd.bplat.scmc.report.core.ReportDataHandle";

    /** Runs the form's report config with the data handle; rows keyed by column key. */
    DynamicObjectCollection rows(String formId, String dataHandle, ReportQueryParam param);

    /** The shown columns built from the metadata columns (buildShowColumn); called after rows. */
    List<AbstractReportColumn> columns(List<AbstractReportColumn> metaColumns);

    /** A new instance of {@link #IMPL}. */
    static RowSource load() {
        try {
            return (RowSource) Class.forName(IMPL).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + IMPL, e);
        }
    }
}
