// Stand-in for the host platform: the pop-up combo form bos_popcombo: the user picks values among the items it is opened with ("items", "values", "maxselect"); OK returns the picked values.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;

public class PopComboPlugin extends AbstractFormPlugin {
    private static final String COMBO = "combovalue";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<ComboItem> items = getView().getFormShowParameter().getCustomParam("items");
        MulComboEdit combo = getView().getControl(COMBO);
        combo.setComboItems(items == null ? new ArrayList<>() : items);
        List<String> values = getView().getFormShowParameter().getCustomParam("values");
        if (values != null && !values.isEmpty()) {
            getModel().setValue(COMBO, String.join(",", values));
        }
    }

    @Override
    public void click(EventObject e) {
        if ("btncancel".equals(((Control) e.getSource()).getKey())) {
            getView().close();
            return;
        }
        List<String> picked = new ArrayList<>();
        for (String value : String.valueOf(getModel().getValue(COMBO)).split(",")) {
            if (!value.trim().isEmpty()) {
                picked.add(value.trim());
            }
        }
        MulComboEdit combo = getView().getControl(COMBO);
        for (String value : picked) {
            if (combo.getComboItems().stream().noneMatch(item -> value.equals(item.getValue()))) {
                getView().showErrorNotification("“" + value + "” is not one of the items.");
                return;
            }
        }
        Object max = getView().getFormShowParameter().getCustomParam("maxselect");
        if (max != null && picked.size() > Integer.parseInt(max.toString())) {
            getView().showErrorNotification("Pick at most " + max + " items.");
            return;
        }
        getView().returnDataToParent(picked);
        getView().close();
    }
}
