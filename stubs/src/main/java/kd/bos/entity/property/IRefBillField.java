// Stand-in for the host platform: a field that refers to another bill.
package kd.bos.entity.property;

public interface IRefBillField {
    String getOrgProp();
}
