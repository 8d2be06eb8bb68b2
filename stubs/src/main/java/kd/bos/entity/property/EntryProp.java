// Stand-in for the host platform: the property holding an entry's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return getItemType();
    }
}
