// Stand-in for the host platform: how the upload of files into an attachment panel ended.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class UploadResultEvent extends EventObject {
    private final List<Map<String, Object>> attachResultInfo;

    public UploadResultEvent(Object source, List<Map<String, Object>> attachResultInfo) {
        super(source);
        this.attachResultInfo = attachResultInfo;
    }

    /** One map per file: name, url, uid and status ("success" or "error"). */
    public List<Map<String, Object>> getAttachResultInfo() {
        return attachResultInfo;
    }
}
