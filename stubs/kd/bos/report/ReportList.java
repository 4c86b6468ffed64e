package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Stand-in for the host platform: the report grid ("reportlistap"); hyperlink listeners get the
 * clicked cell's column and row.
 */
public class ReportList extends Control {

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public ReportList(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** Host side: the listeners to fire on a hyperlink click. */
    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }
}
