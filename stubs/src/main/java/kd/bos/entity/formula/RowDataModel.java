// Stand-in for the host platform: reads field values as seen from one row of an entity.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** A field not on the row is read from the row's parent, then its parent's parent. */
public class RowDataModel {
    private final String entityName;
    private final MainEntityType mainType;
    private DynamicObject row;

    public RowDataModel(String entityName, MainEntityType mainType) {
        this.entityName = entityName;
        this.mainType = mainType;
    }

    public void setRowContext(DynamicObject row) {
        this.row = row;
    }

    public Object getValue(String key) {
        Object current = row;
        while (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            if (obj.containsProperty(key)) {
                return obj.get(key);
            }
            current = obj.getParent();
        }
        return null;
    }
}
