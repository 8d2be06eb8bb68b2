// Stand-in for the host platform: reads form parameters from the stand-in's settings.
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Settings;

public class ParameterReader {

    /** The bill parameters of the form (settings kept as "formId.name") in one data entity, or null when it has none. */
    public static DynamicObject getBillParameter(String formId) {
        Map<String, Object> params = Settings.startingWith(formId + ".");
        if (params.isEmpty()) {
            return null;
        }
        DynamicObject parameter = new DynamicObject();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            parameter.set(e.getKey(), Settings.typed(e.getValue()));
        }
        return parameter;
    }
}
