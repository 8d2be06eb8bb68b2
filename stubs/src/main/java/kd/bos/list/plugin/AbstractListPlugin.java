// Stand-in for the host platform: the base of list plug-ins: the list's toolbar clicks, and the list's events as no-ops.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** The list's plug-ins hear the item clicks of the list's toolbar (toolbarap). */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /** The list is about to query its rows. */
    public void setFilter(SetFilterEvent e) {
    }

    /** A hyperlink of the list was clicked; cancel to keep the list from opening the row's bill. */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
