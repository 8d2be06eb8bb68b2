// Stand-in for the host platform: receives the polls of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
