package kd.bos.orm.util;

import java.util.Collection;

/**
 * Stand-in for the host platform's collection utilities.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** True for null or empty. */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
