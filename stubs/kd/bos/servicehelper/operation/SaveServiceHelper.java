package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's save service: stores new rows in the in-memory store. A row
 * without an id gets the next id of its entity (one more than the largest id held).
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves the rows (as new rows) and returns them with their ids set. */
    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            String entity = row.getEntityName();
            if (row.getPkValue() == null || DynamicObject.toLong(row.getPkValue()) == 0L) {
                long max = 0L;
                for (DynamicObject r : Store.rows(entity)) {
                    max = Math.max(max, DynamicObject.toLong(r.getPkValue()));
                }
                row.set("id", max + 1);
            }
            Store.add(entity, row);
        }
        return rows;
    }
}
