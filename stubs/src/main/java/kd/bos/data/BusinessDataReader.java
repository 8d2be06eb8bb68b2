// Stand-in for the host platform: reading data entities by primary key from the in-memory store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

/** Copies of the stored records of the type's entity; primary keys with no record are left out. */
public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** The records by their primary key value. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, type, Boolean.TRUE)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }
}
