// Stand-in for the host platform: a hyperlink of a list was clicked; a plug-in may cancel the list's own handling.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
