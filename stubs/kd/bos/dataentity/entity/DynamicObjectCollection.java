package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host platform: a list of data entities (query rows, entry rows, the link rows of
 * a multi-basedata field, or the basedata objects of a filter item).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }
}
