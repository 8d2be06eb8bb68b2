// Stand-in for the host platform: hears how uploads into an attachment panel ended.
package kd.bos.form.control.events;

public interface AttachmentResultListener {
    void uploadResult(UploadResultEvent e);
}
