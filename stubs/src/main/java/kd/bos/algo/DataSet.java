// Stand-in for the host platform: the rows a query returns, read once and closed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private boolean closed;

    /** The rows of a query result, with the fields of its row type in order. */
    public DataSet(DynamicObjectCollection result) {
        List<IDataEntityProperty> props = result.getDynamicObjectType().getProperties();
        String[] fields = new String[props.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = props.get(i).getName();
        }
        for (DynamicObject obj : result) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = obj.get(fields[i]);
            }
            rows.add(new Row(fields, values));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new KDBizException("The data set is closed.");
        }
        return rows.iterator();
    }

    @Override
    public void close() {
        closed = true;
    }
}
