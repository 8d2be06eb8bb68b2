// Stand-in for the host platform: a flex (auxiliary dimension) field bound to a basedata field.
package kd.bos.entity.property;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FlexProp extends BasedataProp {
    /** The flex fields by their flex type id, to find a flex type's dimensions by the id. */
    private static final Map<Integer, FlexProp> BY_FLEX_TYPE_ID = new ConcurrentHashMap<>();

    private String basePropertyKey;
    private int flexTypeId;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(long flexTypeId) {
        this.flexTypeId = (int) flexTypeId;
        BY_FLEX_TYPE_ID.put(this.flexTypeId, this);
    }

    /** A flex field with the flex type id, or null. */
    public static FlexProp byFlexTypeId(int flexTypeId) {
        return BY_FLEX_TYPE_ID.get(flexTypeId);
    }
}
