// Stand-in for the host platform: hears the hyperlink clicks of a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
