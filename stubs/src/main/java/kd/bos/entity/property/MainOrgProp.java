// Stand-in for the host platform: the main org field of a bill.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {
}
