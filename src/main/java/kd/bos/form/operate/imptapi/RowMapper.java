/*
 * Wraps one source row of imported JSON data together with the data object it fills. It keeps a
 * link to the parent row, so nested entry rows can read values from their enclosing row. The Excel
 * row number comes from the source's "rowNum" entry and is used to attach errors to the right row.
 */
package kd.bos.form.operate.imptapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

@SdkPublic(scriptName = "导入流程JSON数据转换动态对象类")
public class RowMapper
        extends kd.bos.form.operate.webapi.RowMapper {
    private final Map<String, Object> sourceObj;
    private Map<String, String> sourceKeys;
    private final DynamicObject targetObj;
    private final RowMapper parent;
    private final int rowIndex;
    private int excelRowIndex;

    public RowMapper(Map<String, Object> sourceObj, DynamicObject targetObj, RowMapper parent, int rowIndex) {
        super(sourceObj, targetObj, null, rowIndex);
        if (sourceObj.containsKey("rowNum")) {
            // The "rowNum" entry must be an Integer; when it is absent, the Excel index stays 0.
            this.excelRowIndex = ((Integer) sourceObj.get("rowNum")).intValue();
        }
        this.sourceObj = sourceObj;
        this.targetObj = targetObj;

        this.parent = parent;
        this.rowIndex = rowIndex;
    }

    public Map<String, Object> getSourceObj() {
        return this.sourceObj;
    }

    /**
     * Looks up the name in this order: the exact key, then a key that differs only in case, then a
     * property of the target object. The target property is returned only when searchTargetObj is
     * true. If the target has the property but searchTargetObj is false, the result is null and
     * the parent is not asked. Names unknown to the target go up to the parent row. Example: a
     * source key "Number" answers a request for "number".
     */
    public Object getValueFromSourceObj(String propName, boolean searchTargetObj) {
        boolean exist = getSourceObj().containsKey(propName);
        if (exist) {
            return getSourceObj().get(propName);
        }


        // fall back to a case-insensitive key lookup
        if ((this.sourceKeys == null) || (this.sourceKeys.size() != getSourceObj().size())) {
            this.sourceKeys = new CaseInsensitiveMap(getSourceObj().size());
            for (String key : getSourceObj().keySet()) {
                this.sourceKeys.put(key, key);
            }
        }
        exist = this.sourceKeys.containsKey(propName);
        if (exist) {
            String sourceKey = this.sourceKeys.get(propName);
            return getSourceObj().get(sourceKey);
        }


        exist = (getTargetObj() != null) && (getTargetObj().getDataEntityType().getProperties().containsKey(propName));
        if (exist) {
            if (searchTargetObj) {
                return getTargetObj().get(propName);
            }
        } else if (getParent() != null) {
            return getParent().getValueFromSourceObj(propName, searchTargetObj);
        }
        return null;
    }

    public DynamicObject getTargetObj() {
        return this.targetObj;
    }

    public RowMapper getParent() {
        return this.parent;
    }

    @ScriptDeprecated
    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getExcelRowIndex() {
        return this.excelRowIndex;
    }
}
