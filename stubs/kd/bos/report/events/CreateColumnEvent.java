package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/**
 * Stand-in for the host platform: the report's columns were created (live list; plug-ins hide,
 * rename or remove columns).
 */
public class CreateColumnEvent {

    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
