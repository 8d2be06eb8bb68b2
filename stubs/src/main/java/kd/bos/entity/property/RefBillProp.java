// Stand-in for the host platform: a field referring to another bill.
package kd.bos.entity.property;

public class RefBillProp extends BasedataProp implements IRefBillField {
}
