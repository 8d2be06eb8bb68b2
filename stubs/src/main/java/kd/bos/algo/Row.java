// Stand-in for the host platform: one row of a query's data set.
package kd.bos.algo;

import kd.bos.exception.KDBizException;

public class Row {
    private final String[] fields;
    private final Object[] values;

    public Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value of a selected field (its alias or path), matched without regard to case. */
    public Object get(String field) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equalsIgnoreCase(field)) {
                return values[i];
            }
        }
        throw new KDBizException("The row has no field " + field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (int i = 0; i < fields.length; i++) {
            text.append(i == 0 ? "" : ", ").append(fields[i]).append('=').append(values[i]);
        }
        return text.append('}').toString();
    }
}
