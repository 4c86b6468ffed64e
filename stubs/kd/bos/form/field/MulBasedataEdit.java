package kd.bos.form.field;

/**
 * Stand-in for the host platform: the control of a multi-value basedata field.
 */
public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}
