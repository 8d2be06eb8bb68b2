// Stand-in for the host platform: the base of list plug-ins: the list's events as no-ops.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** The list is about to query its rows. */
    public void setFilter(SetFilterEvent e) {
    }

    /** A hyperlink of the list was clicked; cancel to keep the list from opening the row's bill. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
