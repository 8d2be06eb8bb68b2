// Stand-in for the host platform: copies of data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Store;

public class OrmUtils {

    /**
     * A deep copy of the data entity (entry rows copied row by row, referenced records kept); the
     * stand-in keeps every property in the database, so onlyDbProperty changes nothing. With
     * clearPrimaryKeyValue the copy and its entry rows have no primary key.
     */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(dataEntity);
        if (clearPrimaryKeyValue) {
            clearPrimaryKeys(copy);
        }
        return copy;
    }

    private static void clearPrimaryKeys(DynamicObject obj) {
        if (obj.getDynamicObjectType() == null) {
            return;
        }
        if (obj.getDynamicObjectType().getPrimaryKey() != null) {
            obj.set(obj.getDynamicObjectType().getPrimaryKey().getName(), null);
        }
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            Object value = obj.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearPrimaryKeys(row);
                }
            }
        }
    }
}
