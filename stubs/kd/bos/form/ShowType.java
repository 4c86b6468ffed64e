package kd.bos.form;

/**
 * Stand-in for the host platform: the ways a form can open.
 */
public enum ShowType {
    MainNewTabPage
}
