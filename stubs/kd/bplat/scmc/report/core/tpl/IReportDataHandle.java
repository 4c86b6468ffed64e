package kd.bplat.scmc.report.core.tpl;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * Stand-in for the host platform's config-driven report framework: the hooks a report's data handle
 * (named by the form metadata's "dataHandle") may implement. Every hook does nothing by default.
 * {@link kd.bplat.scmc.report.core.ReportDataHandle} calls them in this order: setupCtx, modifyBlocks,
 * (query the blocks, union) transFormAfterUnion, beforeGroupData, (group) transFormAfterGroup, (sum
 * rows) transFormAfterAddSumRow, (DataSet) transformResult, and for the header buildShowColumn.
 */
public interface IReportDataHandle {

    /** Reads the query's parameters; may change the show key/qty columns and the fixed filters. */
    default void setupCtx(ReportDataCtx ctx) {
    }

    /** May change, add or remove source blocks (a fresh copy of the config's blocks per query). */
    default void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
    }

    /** Adds transforms run on the union of the blocks. */
    default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Called before grouping; {@code ctx.setGroupPlans(null)} turns the framework's grouping off. */
    default void beforeGroupData(ReportDataCtx ctx) {
    }

    /** Adds transforms run after the grouping (or after the union when no grouping is done). */
    default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Adds transforms run after the sum row was added (when the config asks for one). */
    default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /** Adds transforms run on the final DataSet. */
    default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
    }

    /** The report header: the form's columns (each a ReportColumn), changed or regrouped. */
    default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        return cols;
    }
}
