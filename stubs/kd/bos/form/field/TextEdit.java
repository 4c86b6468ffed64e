package kd.bos.form.field;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform: the control of a text field (click listeners via Control).
 */
public class TextEdit extends Control {

    public TextEdit(String key) {
        super(key);
    }
}
