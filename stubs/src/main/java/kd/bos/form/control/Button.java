// Stand-in for the host platform: a button; the user clicks it, or uploads a file with it when it is an upload button.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.standin.ConsoleControl;

public class Button extends Control implements ConsoleControl {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploads a file with the button: its listeners get upload, then afterUpload. */
    @Override
    public void upload(String url, String fileName) {
        if (uploadListeners.isEmpty()) {
            ConsoleControl.super.upload(url, fileName);
        }
        UploadEvent e = new UploadEvent(this, new Object[] {url});
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(e);
        }
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.afterUpload(e);
        }
    }
}
