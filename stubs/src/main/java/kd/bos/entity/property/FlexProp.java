// Stand-in for the host platform: a flex (auxiliary dimension) field bound to a basedata field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private String basePropertyKey;
    private long flexTypeId;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }

    public long getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(long flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
