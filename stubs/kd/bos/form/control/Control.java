package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/**
 * Stand-in for the host platform: a control of a form, named by its key. Click listeners get an
 * event whose source is the control.
 */
public class Control {

    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Host side: the listeners to fire on a click. */
    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }
}
