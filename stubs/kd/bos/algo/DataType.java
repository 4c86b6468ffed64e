package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: the value type of a column ({@link Field}).
 */
public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DoubleType, TimestampType, DateType
}
