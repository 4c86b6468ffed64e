package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's business-data service: loads whole rows of the in-memory store
 * (a copy of the row; references inside load as objects when read).
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The row with that pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return copy(Store.load(entity, pk));
    }

    /** The first row that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        for (DynamicObject row : Store.rows(entity)) {
            if (QueryServiceHelper.matches(entity, row, filters)) {
                return copy(row);
            }
        }
        return null;
    }

    /** The row with that pk, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return copy(Store.load(entity, pk));
    }

    /** A new empty row of the entity (not stored until saved). */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    private static DynamicObject copy(DynamicObject row) {
        return row == null ? null : row.copy();
    }
}
