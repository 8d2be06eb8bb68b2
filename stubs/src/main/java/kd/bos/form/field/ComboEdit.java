// Stand-in for the host platform: the control of a combo field, with the items the user can pick.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    /** Takes the items of these values off the list the user picks from. */
    public void deleteComboItems(List<String> values) {
        comboItems.removeIf(item -> values.contains(item.getValue()));
    }
}
