package kd.macc.sca.algox.utils;

import java.math.BigDecimal;

/**
 * Null-safe BigDecimal helpers of the standard-cost calculation.
 */
public class BigDecimalUtils {

    /** The value, or zero when it is null. */
    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
