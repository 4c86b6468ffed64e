package kd.bos.entity.report;

/**
 * Stand-in for the host platform: one item of a report filter (field key, value, compare type).
 */
public class FilterItemInfo {

    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    /** basedata: the DynamicObject; mulbasedata: the basedata objects; else the plain value; null when empty. */
    public Object getValue() {
        return value;
    }

    public String getCompareType() {
        return compareType;
    }
}
