package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: the control of a combo field (click listeners via Control).
 */
public class ComboEdit extends Control {

    public ComboEdit(String key) {
        super(key);
    }
}
