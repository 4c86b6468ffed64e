package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: a column of a {@link RowMeta}, its name and
 * value type.
 */
public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType type) {
        this.name = name;
        this.dataType = type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
