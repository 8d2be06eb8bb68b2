// Stand-in for the host platform: a field that the user edits.
package kd.bos.entity.property;

public interface IFieldHandle {
    boolean isImportable();

    boolean isMustInput();

    /** Whether the field may be exported; every field of the stand-in's metadata may. */
    default boolean isExportable() {
        return true;
    }
}
