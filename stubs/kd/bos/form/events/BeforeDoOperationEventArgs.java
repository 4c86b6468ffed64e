package kd.bos.form.events;

/**
 * Stand-in for the host platform: the argument of beforeDoOperation (source = the FormOperate); a
 * plug-in cancels the operation with setCancel(true).
 */
public class BeforeDoOperationEventArgs {

    private final Object source;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
