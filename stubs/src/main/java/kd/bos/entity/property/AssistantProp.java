// Stand-in for the host platform: a field referring to assistant data of one group.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}
