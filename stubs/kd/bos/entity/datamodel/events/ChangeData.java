package kd.bos.entity.datamodel.events;

/**
 * Stand-in for the host platform: one change of a field value, carried by PropertyChangedArgs.
 */
public class ChangeData {

    private final Object newValue;

    public ChangeData(Object newValue) {
        this.newValue = newValue;
    }

    /** basedata: the DynamicObject or null; mulbasedata: the link-row collection; checkbox: Boolean; text: String. */
    public Object getNewValue() {
        return newValue;
    }
}
