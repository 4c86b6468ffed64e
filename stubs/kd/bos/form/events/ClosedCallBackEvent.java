package kd.bos.form.events;

/**
 * Stand-in for the host platform: a form opened with a CloseCallBack has closed; the return data of
 * a list form is the ListSelectedRowCollection picked, or null.
 */
public class ClosedCallBackEvent {

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(String actionId, Object returnData) {
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
