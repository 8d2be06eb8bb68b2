// Stand-in for the host platform: one source row of web-API data beside the data entity row it fills.
package kd.bos.form.operate.webapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RowMapper {
    private final Map<String, Object> sourceObj;
    private final DynamicObject targetObj;
    private final RowMapper parent;
    private final int rowIndex;

    public RowMapper(Map<String, Object> sourceObj, DynamicObject targetObj, RowMapper parent, int rowIndex) {
        this.sourceObj = sourceObj;
        this.targetObj = targetObj;
        this.parent = parent;
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }

    public Object getValueFromSourceObj(String propName, boolean searchTargetObj) {
        if (getSourceObj().containsKey(propName)) {
            return getSourceObj().get(propName);
        }
        if (searchTargetObj && getTargetObj() != null && getTargetObj().containsProperty(propName)) {
            return getTargetObj().get(propName);
        }
        return getParent() == null ? null : getParent().getValueFromSourceObj(propName, searchTargetObj);
    }

    public DynamicObject getTargetObj() {
        return targetObj;
    }

    public RowMapper getParent() {
        return parent;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
