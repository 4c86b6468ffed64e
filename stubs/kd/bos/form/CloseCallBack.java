package kd.bos.form;

/**
 * Stand-in for the host platform: names the plug-in whose closedCallBack the host calls, with this
 * action id, when the opened form closes.
 */
public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
