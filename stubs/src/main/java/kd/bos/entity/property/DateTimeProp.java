// Stand-in for the host platform: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
