package kd.bos.entity.datamodel;

/**
 * Stand-in for the host platform: one row picked in a list form (its primary key).
 */
public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
