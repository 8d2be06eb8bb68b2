// Stand-in for the host platform: an org field.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
