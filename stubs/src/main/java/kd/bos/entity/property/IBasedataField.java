// Stand-in for the host platform: a field that refers to basedata.
package kd.bos.entity.property;

public interface IBasedataField {
    String getOrgProp();
}
