// Stand-in for the host platform: the field holding when a record was created.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
