// Stand-in for the host platform: the design metadata of an attachment panel control.
package kd.bos.metadata.form.control;

public class AttachmentPanelAp {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
