// Stand-in for the host platform: how the console prints data: a basedata value by its number, a multi-basedata value by its records' numbers, an entry by its row count.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Format {

    public static String object(DynamicObject obj) {
        if (obj == null) {
            return "null";
        }
        StringJoiner text = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value != null && !"".equals(value)) {
                text.add(prop.getName() + "=" + value(value));
            }
        }
        return text.toString();
    }

    /** The value of a multi-basedata field: its rows hold the chosen records under fbasedataid. */
    private static boolean isMulBasedata(DynamicObjectCollection rows) {
        return rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("fbasedataid") != null;
    }

    static String value(Object value) {
        if (value instanceof DynamicObjectCollection && isMulBasedata((DynamicObjectCollection) value)) {
            StringJoiner records = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                records.add(value(row.get("fbasedataid")));
            }
            return records.toString();
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() + " rows";
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("number") && ref.get("number") != null ? ref.getString("number") : object(ref);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return String.valueOf(value);
    }
}
