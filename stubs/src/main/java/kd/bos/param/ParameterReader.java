// Stand-in for the host platform: reads form parameters from the stand-in's settings.
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ParameterReader {
    private static final Map<String, DynamicObject> BILL_PARAMETERS = new HashMap<>();

    public static DynamicObject getBillParameter(String formId) {
        return BILL_PARAMETERS.get(formId);
    }

    public static void setBillParameter(String formId, DynamicObject parameter) {
        BILL_PARAMETERS.put(formId, parameter);
    }
}
