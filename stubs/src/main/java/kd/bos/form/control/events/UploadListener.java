// Stand-in for the host platform: receives the uploads into and removals from an upload control.
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }

    default void remove(UploadEvent e) {
    }

    default void afterRemove(UploadEvent e) {
    }
}
