// Stand-in for the host platform: the operations of an entity, from its metadata.
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSONArray;

public class Operations {
    private final JSONArray operations;

    public Operations(JSONArray operations) {
        this.operations = operations == null ? new JSONArray() : operations;
    }

    /** The key of the entity's save operation, or null. */
    public String getSave() {
        for (int i = 0; i < operations.size(); i++) {
            if ("save".equals(operations.getJSONObject(i).getString("type"))) {
                return operations.getJSONObject(i).getString("key");
            }
        }
        return null;
    }
}
