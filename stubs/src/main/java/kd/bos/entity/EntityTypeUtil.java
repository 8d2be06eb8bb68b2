// Stand-in for the host platform: finds properties of entity types.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityTypeUtil {

    /**
     * The property of the type by name, or null. A dotted name steps into an entry's row type
     * ("entryentity.qty") or a referenced type ("org.number"). The stand-in does not use the flag.
     */
    public static IDataEntityProperty getDataEntityProperty(String name, EntityType type, boolean flag) {
        DynamicObjectType current = type;
        IDataEntityProperty prop = null;
        for (String step : name.split("\\.")) {
            if (current == null) {
                return null;
            }
            prop = current.getProperty(step);
            if (prop instanceof DynamicCollectionProperty) {
                current = ((DynamicCollectionProperty) prop).getItemType();
            } else if (prop instanceof IComplexProperty) {
                current = ((IComplexProperty) prop).getComplexType();
            } else {
                current = null;
            }
        }
        return prop;
    }
}
