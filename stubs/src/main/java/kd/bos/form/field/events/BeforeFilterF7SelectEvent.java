// Stand-in for the host platform: the lookup list of a field of a list's filter panel is about to open.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final Map<String, Object> customParams;

    public BeforeFilterF7SelectEvent(Object source, Map<String, Object> customParams) {
        super(source);
        this.customParams = customParams;
    }

    /** The custom parameters the lookup list opens with. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
