// Stand-in for the host platform: the control of a basedata field; clicking it opens the lookup list of the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Client;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /**
     * The user clicks the field's lookup button: the listeners get beforeF7Select with the show
     * parameter of the lookup list, and the client shows which list opens with which parameters
     * (the user then sets the field with the console's set).
     */
    @Override
    public void click() {
        IDataEntityProperty prop = getView().getModel().getProperty(getKey());
        if (!(prop instanceof BasedataProp)) {
            super.click();
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(((BasedataProp) prop).getBaseEntityId());
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(e);
        }
        Client.show("lookup", "list of " + parameter.getFormId() + " for " + getKey() + " " + parameter.getCustomParams());
    }
}
