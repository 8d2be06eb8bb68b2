// Stand-in for the host platform: the property holding a sub-entry's rows.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
