// Stand-in for the host platform: a field referring to a basedata's master record.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
