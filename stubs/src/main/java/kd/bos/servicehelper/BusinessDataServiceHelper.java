// Stand-in for the host platform: loading and creating business data, over the in-memory store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The loaders return a copy of the stored record, or null when there is none. */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.load(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.load(entityName, pk);
    }

    /** The first record that passes the filters. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first record that passes the filters; the stand-in loads all its fields, not only the selected ones. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** A new, unsaved data entity of the entity; the stand-in's metadata has no default values to fill. */
    public static DynamicObject newDynamicObject(String entityName, boolean createDefaultValue, OperateOption option) {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }
}
