// Stand-in for the host platform: receives clicks of buttons.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject e) {
    }
}
