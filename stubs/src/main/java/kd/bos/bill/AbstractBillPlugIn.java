// Stand-in for the host platform: the base of bill plug-ins.
package kd.bos.bill;

import kd.bos.entity.datamodel.events.AfterTogetherMoveEntryRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    /** Rows of an entry were dragged to another place together. */
    public void afterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
    }
}
