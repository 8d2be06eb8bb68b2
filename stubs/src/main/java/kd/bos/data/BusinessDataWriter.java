// Stand-in for the host platform: writing data entities into the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class BusinessDataWriter {

    /** Saves each data entity under the type's entity and returns them with their new primary keys. */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            Store.save(type.getName(), (DynamicObject) obj);
        }
        return dataEntities;
    }
}
