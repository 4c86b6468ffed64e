package kd.bos.report.filter;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: the report's filter panel ("reportfilterap"); search() runs the
 * host's search sequence (the host passes it in).
 */
public class ReportFilter extends Control {

    private final Runnable search;

    public ReportFilter(String key, Runnable search) {
        super(key);
        this.search = search;
    }

    public void search() {
        search.run();
    }
}
