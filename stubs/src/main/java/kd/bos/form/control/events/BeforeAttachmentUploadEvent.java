// Stand-in for the host platform: files are about to be uploaded into an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeAttachmentUploadEvent extends EventObject {
    private final List<Map<String, Object>> sourceAttachments;

    public BeforeAttachmentUploadEvent(Object source, List<Map<String, Object>> sourceAttachments) {
        super(source);
        this.sourceAttachments = sourceAttachments;
    }

    /** The files as the client picked them: name, size (bytes), type. */
    public List<Map<String, Object>> getSourceAttachments() {
        return sourceAttachments;
    }
}
