// Stand-in for the host platform: hears of files before they are uploaded into an attachment panel.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent e);
}
