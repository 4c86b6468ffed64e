package kd.bos.algo.engine;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;

/**
 * Stand-in for the host platform's DataSet engines: value conversions and comparisons shared by
 * Row, RowX and the expression evaluator. Numbers compare numerically whatever their class; a
 * String holding a number compares numerically with a number.
 */
public final class Values {

    private Values() {
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** The number a value holds, or null when it holds none (text that is not a number). */
    static BigDecimal numberOrNull(Object v) {
        if (v instanceof Number || v instanceof Boolean) {
            return toDecimal(v);
        }
        if (v instanceof String) {
            try {
                return toDecimal(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static String toText(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The value converted to the column type when it is a number of another class; else as given. */
    public static Object coerce(Object v, DataType type) {
        if (!(v instanceof Number) || type == null) {
            return v;
        }
        switch (type) {
            case LongType:
                return v instanceof Long ? v : toLong(v);
            case IntegerType:
                return v instanceof Integer ? v : toInteger(v);
            case BigDecimalType:
                return toDecimal(v);
            case DoubleType:
                return ((Number) v).doubleValue();
            case StringType:
                return toText(v);
            default:
                return v;
        }
    }

    /** The column type of a value's class. */
    public static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DataType.DoubleType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Date) {
            return v instanceof java.sql.Timestamp ? DataType.TimestampType : DataType.DateType;
        }
        return DataType.StringType;
    }

    public static boolean isNumeric(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType
                || t == DataType.DoubleType;
    }

    /** The grouping / join key of a value: numbers by numeric value, others as they are. */
    public static Object key(Object v) {
        if (v instanceof Number) {
            return toDecimal(v).stripTrailingZeros();
        }
        return v;
    }

    /** Orders two values, nulls first: numbers numerically, else by class order or as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = numberOrNull(a);
            BigDecimal y = numberOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return toText(a).compareTo(toText(b));
    }
}
