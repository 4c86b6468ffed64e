package kd.bos.form.field.events;

/**
 * Stand-in for the host platform: listens before a basedata field's F7 list opens.
 */
public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
