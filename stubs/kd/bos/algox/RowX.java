package kd.bos.algox;

import java.math.BigDecimal;

import kd.bos.algo.engine.Values;

/**
 * Stand-in for the host platform's DataSetX engine: one mutable row given to map and reduce
 * functions (always a copy of the stored row). Getters convert between number classes; getBoolean
 * reads "1"/"0" (and "true"/"false") text; values are stored as given.
 */
public class RowX {

    private final Object[] values;

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public String getString(int index) {
        return Values.toText(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toDecimal(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
