// Stand-in for the host platform: an administrative division field; its value is the id of a division.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
}
