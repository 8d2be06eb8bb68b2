// Stand-in for the host platform: the plug-in list editor ide_plugins: it shows the plug-ins it is opened with ("value": [{ClassName, Enabled}]) as rows of "plugins"; OK returns {"value": the rows}.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IdePluginsPlugin extends AbstractFormPlugin {
    private static final String ENTRY = "plugins";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> plugins = getView().getFormShowParameter().getCustomParam("value");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("classname", plugins.get(i).get("ClassName"), row);
            getModel().setValue("enabled", plugins.get(i).get("Enabled"), row);
        }
    }

    @Override
    public void click(EventObject e) {
        List<Map<String, Object>> plugins = new ArrayList<>();
        for (DynamicObject row : getModel().getEntryEntity(ENTRY)) {
            if (!row.getString("classname").trim().isEmpty()) {
                Map<String, Object> plugin = new HashMap<>();
                plugin.put("ClassName", row.getString("classname").trim());
                plugin.put("Enabled", row.getBoolean("enabled"));
                plugins.add(plugin);
            }
        }
        Map<String, Object> value = new HashMap<>();
        value.put("value", plugins);
        getView().returnDataToParent(value);
        getView().close();
    }
}
