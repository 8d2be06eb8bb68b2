// Stand-in for the host platform: a long field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp() {
        setPropertyType(Long.class);
    }
}
