package kd.bos.algo;

/**
 * Stand-in for the host platform's DataSet engine: the columns of a DataSet in order. Names are
 * looked up exactly first, then ignoring case.
 */
public class RowMeta {

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** The named field; when missing, null or (throwIfMissing) an exception. */
    public Field getField(String name, boolean throwIfMissing) {
        int i = getFieldIndex(name, throwIfMissing);
        return i < 0 ? null : fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    /** The index of the named field; throws when missing. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The index of the named field; when missing -1 or (throwIfMissing) an exception. */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("field not found: " + name + " in " + String.join(",", getFieldNames()));
        }
        return -1;
    }

    @Override
    public String toString() {
        return String.join(",", getFieldNames());
    }
}
