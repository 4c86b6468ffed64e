package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: a group of report columns under one caption (live child list).
 */
public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
