// Stand-in for the host platform: hears which tab page became the current one.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
