// Stand-in for the host platform: the type field of a multi-class basedata field.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends ComboProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public Map<String, DynamicObjectType> getItemTypes() {
        return itemTypes;
    }
}
