package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.algo.engine.Values;

/**
 * Stand-in for the host platform's DataSet engine: one read-only row of a {@link DataSet}. Getters
 * convert between number classes (and from text holding a number); null stays null.
 */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        return Values.toLong(get(field));
    }

    public Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    public String getString(String field) {
        return Values.toText(get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.toDecimal(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(values[index]);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
