package kd.bos.form.operate.imptapi;

/**
 * The primary key chosen for a basedata value, and whether an error was reported for it.
 */
public class AssignmentIdResult {
    private final Object id;
    private final boolean containsError;

    public AssignmentIdResult(Object id, boolean containsError) {
        this.id = id;
        this.containsError = containsError;
    }

    public Object getId() {
        return id;
    }

    public boolean isContainsError() {
        return containsError;
    }
}
