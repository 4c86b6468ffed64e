package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Stand-in for the host platform: listens to clicks on a control (event source = the Control).
 */
public interface ClickListener {

    void click(EventObject evt);
}
