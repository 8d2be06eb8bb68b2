// Stand-in for the host platform: what the console's commands do to a control: the user's actions on it.
package kd.bos.standin;

public interface ConsoleControl {

    /** select: the user selects rows of a grid or list (0-based). */
    default void select(int[] rows) {
        throw new UnsupportedOperationException("Rows cannot be selected in " + getClass().getSimpleName());
    }

    /** click with a row: the user clicks a hyperlink of a grid or list row. */
    default void hyperLinkClick(String fieldName, int row) {
        throw new UnsupportedOperationException("No hyperlink in " + getClass().getSimpleName());
    }

    /** upload: a file is uploaded into the control; url is its temporary file-service url. */
    default void upload(String url, String fileName) {
        throw new UnsupportedOperationException("Nothing can be uploaded into " + getClass().getSimpleName());
    }

    /** wait: whether the control is polled for progress. */
    default boolean isPolling() {
        return false;
    }

    /** wait: one poll of the client. */
    default void poll() {
    }

    /** show: what the control shows beside the data, or null. */
    default String describe() {
        return null;
    }
}
