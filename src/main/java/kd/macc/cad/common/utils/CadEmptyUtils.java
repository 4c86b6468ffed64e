package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Empty checks shared by the cost-accounting reports: an id of 0, a zero amount and a blank text all
 * count as empty.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Long value) {
        return value == null || value.longValue() == 0L;
    }

    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(DynamicObject value) {
        return value == null;
    }
}
