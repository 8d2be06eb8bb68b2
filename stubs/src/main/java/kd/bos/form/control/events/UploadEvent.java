// Stand-in for the host platform: files were uploaded into, or removed from, an upload control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** The file-service urls of the files. */
    public Object[] getUrls() {
        return urls;
    }
}
