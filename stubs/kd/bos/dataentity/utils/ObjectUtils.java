package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform's object utilities.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null. */
    public static boolean isEmpty(Object o) {
        return o == null;
    }
}
