package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Values read off query rows.
 */
public class DynamicObjectHelper {

    /** The field of each row as a Long id, in row order. */
    public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
        List<Long> ids = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(row.getLong(field));
            }
        }
        return ids;
    }
}
