// Stand-in for the host platform: a field that the user edits.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isMustInput();
}
