// Stand-in for the host platform: the lookup list of a basedata field is about to open; listeners adjust how it opens.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
