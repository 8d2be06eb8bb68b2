// Stand-in for the host platform: the primary key field.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {

    public PKFieldProp() {
        setPrimaryKey(true);
    }
}
